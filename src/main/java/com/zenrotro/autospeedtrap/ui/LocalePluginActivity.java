/*
 * Base screen for the plug-in's edit activities: it titles itself from the calling app, adds a
 * save and don't-save menu, and closes only through finish, so each subclass builds its result
 * there. Save and up navigation call the subclass's isValid first and keep the screen open when it
 * fails; don't-save sets a flag that subclasses read through isDontSave to skip the result. It
 * also gathers variable names from the intent plus a global list, and lets subclasses pair insert
 * buttons with text fields so a chosen variable is inserted at the cursor.
 */
package com.zenrotro.autospeedtrap.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import lib.ui.breadcrumb.BreadcrumbHelper;

import com.zenrotro.autospeedtrap.R;
import com.zenrotro.autospeedtrap.misc.BundleHelper;
import com.zenrotro.autospeedtrap.ui.variable.Variable;
import com.zenrotro.autospeedtrap.ui.variable.VariableDialogFragment;

import java.util.ArrayList;

public abstract class LocalePluginActivity extends Activity
        implements VariableDialogFragment.OnVariableSelectedListener {

    /**
     * Filled once in onCreate and handed to every variable picker; stays empty when the intent
     * lists no variables.
     */
    private ArrayList<Variable> variables = new ArrayList<>();
    /**
     * Maps an insert button id to its text field id; fieldsById then maps that id to the field
     * itself.
     */
    private SparseIntArray buttonToFieldIds = new SparseIntArray();
    private SparseArray<EditText> fieldsById = new SparseArray<>();
    /**
     * Set only by the don't-save menu item.
     */
    private boolean dontSave = false;

    /**
     * Shows the plug-in title for the calling intent as the action bar subtitle
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setSubtitleFromLabel() {
        Intent intent = getIntent();
        getActionBar().setSubtitle(
                BreadcrumbHelper.generateBreadcrumb(getApplicationContext(), intent, getString(R.string.plugin_name)));
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setHomeIcon() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Shows the caller's app icon; when that package is not found, the default icon stays.
            Drawable d = getPackageManager().getApplicationIcon(getCallingPackage());
            getActionBar().setIcon(d);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Use the calling activity label as the activity title
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setTitleFromCaller() {
        CharSequence label = null;
        try {
            label = getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // When the caller's label cannot be found, the existing title is kept.
        if (null != label) setTitle(label);
    }

    protected void addSaveMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
    }

    protected boolean isDontSave() {
        return dontSave;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Versions before Honeycomb show the breadcrumb as the title instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setTitleFromCaller();
        else
            setTitle(BreadcrumbHelper.generateBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.plugin_name)));

        // Global variables are added only when the intent lists variables of its own, after them;
        // each Variable is built with the same string twice.
        if (BundleHelper.hasVariables(getIntent().getExtras())) {
            String[] vars = BundleHelper.getVariables(getIntent().getExtras());
            if (vars != null)
                for (String var : vars) {
                    variables.add(new Variable(var, var));
                }
            vars = getResources().getStringArray(R.array.global_variables);
            for (String var : vars) {
                variables.add(new Variable(var, var));
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        addSaveMenu(menu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setSubtitleFromLabel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            setHomeIcon();
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final int menuItem = item.getItemId();
        if (android.R.id.home == menuItem) {
            // Up and save both validate; when invalid, the menu event is consumed and the screen
            // stays open.
            if (!isValid()) return true;
            finish();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_dontsave == menuItem) {
            // The flag is set before finish so an overriding finish skips its result.
            dontSave = true;
            finish();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_save == menuItem) {
            if (!isValid()) return true;
            finish();
            return true;
        }

        // Any other item falls back to the platform's option handling.
        return handleDefaultMenuItem(item);
    }

    protected boolean handleDefaultMenuItem(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Truncates the {@code message} to the length required for Locale's blurb.
     *
     * @param context Application context.
     * @param message Message to be truncated, which may not be null.
     * @return message truncated to the blurb size, which will not be null.
     */
    /* package */
    static String truncateBlurb(Context context, String message) {
        // Example: with a limit of 10, "abcdefghijkl" becomes "abcdefghij"; a message at or under
        // the limit is returned unchanged.
        final int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        if (message.length() > maxBlurbLength) {
            return message.substring(0, maxBlurbLength);
        }

        return message;
    }

    public abstract boolean isValid();

    protected void registerInsertButton(final ImageButton buttonInsertField, final EditText editTextField) {
        buttonToFieldIds.put(buttonInsertField.getId(), editTextField.getId());
        fieldsById.put(editTextField.getId(), editTextField);
    }

    protected void showVariablePicker(final int buttonId) {
        // SparseIntArray.get gives 0 for an unregistered button, so no picker opens.
        final int textFieldId = buttonToFieldIds.get(buttonId);
        if (0 != textFieldId) {
            VariableDialogFragment.newInstance(textFieldId, variables).show(this.getFragmentManager(), VariableDialogFragment.TAG);
        }
    }

    @Override
    public void onVariableSelected(final int textFieldId, final String value) {
        EditText textField = fieldsById.get(textFieldId);
        if (textField != null) {
            // getSelectionStart is -1 when the field has no cursor, so the value then goes at the
            // start of the text.
            textField.getText().insert(Math.max(textField.getSelectionStart(), 0), value);
        }
    }
}
