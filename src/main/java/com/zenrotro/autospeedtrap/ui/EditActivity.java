/*
 * Shows the three plug-in actions as a list and forwards to the editor for the chosen one.
 * onCreate sets the title, scrubs the incoming intent and its Bundle extra, and fills the list
 * with labels placed at each ActionType ordinal. When a valid saved Bundle arrives on first
 * creation, it skips the list and opens the editor for the stored action straight away. A tap on a
 * row does the same, using the row position. Each editor receives all of this activity's extras
 * and the FORWARD_RESULT flag, and this activity then finishes, so the editor's result goes back
 * to whoever started this screen.
 */
package com.zenrotro.autospeedtrap.ui;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import lib.core.plugin.bundle.BundleScrubber;
import lib.core.plugin.bundle.PluginBundleManager;
import lib.ui.breadcrumb.BreadcrumbHelper;

import com.zenrotro.autospeedtrap.R;
import com.zenrotro.autospeedtrap.misc.ActionType;

/**
 * This is the "Edit" activity for a Locale Plug-in. It lists the available actions and opens
 * the editor of the chosen one.
 */
public final class EditActivity extends ListActivity implements AdapterView.OnItemClickListener {
    /**
     * Called from onCreateOptionsMenu on HONEYCOMB and later; the breadcrumb is built from the
     * launching intent and the plug-in name.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateSubtitle() {
        if(getActionBar() != null) {
            getActionBar().setSubtitle(BreadcrumbHelper.generateBreadcrumb(getApplicationContext(),
                    getIntent(), getString(R.string.plugin_name)));
        }
    }

    /**
     * Shows the calling app's icon; if that package cannot be found, the exception is swallowed
     * and the default icon stays.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateIcon() {
        try {
            if(getActionBar() != null) {
                getActionBar().setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            //Ignore
        }
    }

    /**
     * Titles the screen with the calling app's label; if the lookup fails, name stays null and the
     * current title is kept.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateTitle() {
        CharSequence name = null;
        try {
            name = getPackageManager().getApplicationLabel(getPackageManager()
                    .getApplicationInfo(getCallingPackage(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            //Ignore
        }
        if(name != null) {
            setTitle(name);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Older platform versions have no action bar, so the breadcrumb becomes the window title
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            updateTitle();
        } else {
            setTitle(BreadcrumbHelper.generateBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.plugin_name)));
        }

        // The intent and its nested Bundle are both scrubbed before any value is read from them.
        BundleScrubber.scrub(getIntent());
        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        BundleScrubber.scrub(localeBundle);
        // Each label is stored at its ActionType ordinal, so a list position equals an ordinal and
        // onItemClick can map a tap back with ActionType.values()[position].
        String[] entries = new String[3];
        entries[ActionType.START_STOP.ordinal()] = getResources().getString(R.string.start_stop);
        entries[ActionType.UPDATE.ordinal()] = getResources().getString(R.string.update);
        entries[ActionType.ADD_POINT.ordinal()] = getResources().getString(R.string.insert);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, entries);
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);
        // Runs only on first creation, so after a restore the list is shown rather than the editor
        // reopening. The stored int indexes ActionType.values(): a saved value equal to
        // UPDATE.ordinal() opens EditUpdateActivity.
        if (savedInstanceState == null && PluginBundleManager.isBundleValid(localeBundle)) {
            final ActionType action = ActionType.values()[localeBundle.getInt("com.zenrotro.autospeedtrap.extra.INT_ACTION")];
            launchEditor(action);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Subtitle and icon are set here rather than in onCreate, each guarded by the API level
        // its helper targets.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            updateSubtitle();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            updateIcon();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ActionType action = ActionType.values()[position];
        launchEditor(action);
    }

    /**
     * Every branch copies this activity's extras, including the saved Bundle, into the new intent.
     * It adds FLAG_ACTIVITY_FORWARD_RESULT so the editor's result reaches the original caller, and
     * finish() removes this list from the back stack.
     */
    private void launchEditor(ActionType action) {
        switch(action) {
            case START_STOP:
                final Intent intentStartStop = new Intent(this, EditStartStopActivity.class);
                intentStartStop.putExtras(getIntent());
                intentStartStop.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intentStartStop);
                finish();
                break;
            case UPDATE:
                final Intent intentUpdate = new Intent(this, EditUpdateActivity.class);
                intentUpdate.putExtras(getIntent());
                intentUpdate.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intentUpdate);
                finish();
                break;
            case ADD_POINT:
                final Intent intentAddPoint = new Intent(this, EditAddPointActivity.class);
                intentAddPoint.putExtras(getIntent());
                intentAddPoint.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intentAddPoint);
                finish();
                break;
        }
    }
}
