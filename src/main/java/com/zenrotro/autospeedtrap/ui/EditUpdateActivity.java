/*
 * Edits the settings of a plug-in action: a category, a file type and a list of file rows,
 * returned to the host app as a result bundle when the screen closes. Rows come from the host's
 * saved bundle, from the add button as an empty row, or from the system document picker. Picking a
 * file first walks a chain of states: runtime read permission, then primary storage access, then
 * SD card access, then the picker. Each state's on-enter callback either advances at once or waits
 * for a result callback to trigger the next event. The row list and the flow's position survive
 * recreation through the saved instance state.
 */
package com.zenrotro.autospeedtrap.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.data.model.uri.UriItem;
import lib.core.plugin.bundle.BundleScrubber;
import lib.core.plugin.bundle.PluginBundleManager;
import shared.flow.engine.core.FlowController;
import shared.flow.engine.core.Flows;
import shared.flow.engine.core.Request;
import shared.flow.engine.core.Transition;
import shared.plugin.locale.permission.PermissionChecker;
import shared.plugin.locale.permission.PermissionHost;
import shared.plugin.storage.GrantManager;
import shared.plugin.storage.GrantRecord;

import com.zenrotro.autospeedtrap.R;
import com.zenrotro.autospeedtrap.misc.BundleHelper;
import com.zenrotro.autospeedtrap.ui.edit.EditListAdapter;
import com.zenrotro.autospeedtrap.ui.edit.SwipeDeleteCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public final class EditUpdateActivity extends LocalePluginActivity
        implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, PermissionHost {

    private NestedScrollView scrollView;
    private RecyclerView fileList;
    private EditListAdapter fileListAdapter;
    /**
     * Set just before a row is added, so the next global layout scrolls to the bottom and shows
     * the new row; onGlobalLayout clears it after one scroll.
     */
    private boolean scrollPending = false;
    private PermissionChecker permissionChecker;
    private GrantManager storageAccessHelper;
    private FlowController flowController;

    /**
     * States of the file-pick flow; each gets an on-enter callback in setUpPermissionFlow.
     */
    private Request permissionRequest = Flows.state("ASK_PERMISSION");
    private Request primaryStorageRequest = Flows.state("ASK_PRIMARY_STORAGE");
    private Request sdCardRequest = Flows.state("ASK_SD_STORAGE");
    private Request filePickRequest = Flows.state("SHOW_FILE_PICK");
    private Request abortRequest = Flows.state("ABORT");
    /**
     * Events that move the flow between the states above; the result callbacks trigger them with
     * the controller's context.
     */
    private Transition grantedAction = Flows.event();
    private Transition deniedAction = Flows.event();
    private Transition primaryGrantedAction = Flows.event();
    private Transition sdCardGrantedAction = Flows.event();
    private Spinner spinnerCategory;
    private Spinner spinnerFileType;

    private void setUpPermissionFlow() {
        // build the flow sequence and components
        Flows flows = Flows.from(permissionRequest, "main");
        // From the permission state a denial finishes at ABORT, while a grant leads to primary
        // storage, then SD card, and finally finishes at the file picker.
        flows.transit(deniedAction.finish(abortRequest),
                grantedAction.to(primaryStorageRequest).then(primaryGrantedAction.to(sdCardRequest)
                        .then(sdCardGrantedAction.finish(filePickRequest))));

        // Built before the callbacks are attached; onCreate needs flowController to exist before
        // restoreFlowState, and onClick before start.
        flowController = flows.build();
        permissionRequest.whenEnter((owner, next) -> {
            Map<String, Integer> map = new HashMap<>();
            map.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, R.string.read_ext_reason);
            // When checkPermissions returns true the flow advances now; otherwise it stays in this
            // state until onRequestPermissionsResult triggers grantedAction or deniedAction.
            if (permissionChecker.checkPermissions(map, 2)) grantedAction.trigger(next);
        });

        primaryStorageRequest.whenEnter((owner, next) -> {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(EditUpdateActivity.this);
            // A stored refusal skips the prompt, so a cancelled prompt is not shown again on every
            // pick; when requestPrimaryAccess returns false a prompt is showing, and
            // onActivityResult with code 4 advances the flow instead.
            boolean nogrant = p.getBoolean("primary_no_grant", false);
            if (nogrant) primaryGrantedAction.trigger(next);
            else if (requestPrimaryAccess()) primaryGrantedAction.trigger(next);
        });

        sdCardRequest.whenEnter((owner, next) -> {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(EditUpdateActivity.this);
            // Same pattern for the SD card step, with its own refusal flag and request code 5.
            boolean nogrant = p.getBoolean("sdcard_no_grant", false);
            if (nogrant) sdCardGrantedAction.trigger(next);
            else if (requestSdCardAccess()) sdCardGrantedAction.trigger(next);
        });

        filePickRequest.whenEnter((owner, next) -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only local documents are offered, filtered by the MIME type of the current file-type
            // selection; the pick returns to onActivityResult with request code 1, and a launch
            // failure is swallowed, so no row is added.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.setType(getMimeType());
            try {
                startActivityForResult(intent, 1);
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public void finish() {
        // When the user chose not to save, no result is set and the activity closes with the
        // platform's default cancelled result.
        if (!isDontSave()) {
            String text = getResources().getString(R.string.blurb, spinnerCategory.getSelectedItem());
            int fileTypePosition = spinnerFileType.getSelectedItemPosition();
            int categoryTypePosition = spinnerCategory.getSelectedItemPosition();

            Intent resultIntent = new Intent();

            // The bundle holds spinner positions, not their labels, plus the row texts, which
            // onCreate reads back under the same extra keys.
            Bundle resultBundle = PluginBundleManager.createUpdateBundle(getApplicationContext(), categoryTypePosition, fileTypePosition, fileListAdapter.getTexts());
            // When the host can substitute variables, the file-list extra is named as a key whose
            // values the host may replace.
            if (BundleHelper.TaskerVariables.supportsVariableReplacement(this)) {
                BundleHelper.TaskerVariables.setReplaceKeys(resultBundle,
                        new String[]{"com.zenrotro.autospeedtrap.extra.STRING_FILE"});
            }
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
            // The blurb is the summary text shown by the host, cut to its maximum length by
            // truncateBlurb.
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncateBlurb(getApplicationContext(), text));
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri uri = resultData.getData();
            if (null != uri) {
                scrollPending = true;
                // Stored encoded, as the rows store what is typed.
                fileListAdapter.addItem(new UriItem(Uri.parse(Uri.encode(uri.toString()))));
            }
        } else if (requestCode == 4) {
            // Only RESULT_OK stores the grant under defroot, and a cancel records a lasting
            // refusal; whatever the result, primaryGrantedAction then moves the flow to the SD
            // card step.
            if (resultCode == Activity.RESULT_OK)
                storageAccessHelper.storeGrant(this, "defroot", resultData);
            if (resultCode == Activity.RESULT_CANCELED) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(EditUpdateActivity.this);
                p.edit().putBoolean("primary_no_grant", true).apply();
            }
            primaryGrantedAction.trigger(flowController.getContext());
        } else if (requestCode == 5) {
            // Same handling for the SD card prompt, stored under defsdcard, after which the flow
            // reaches the file picker.
            if (resultCode == Activity.RESULT_OK)
                storageAccessHelper.storeGrant(this, "defsdcard", resultData);
            if (resultCode == Activity.RESULT_CANCELED) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(EditUpdateActivity.this);
                p.edit().putBoolean("sdcard_no_grant", true).apply();
            }
            sdCardGrantedAction.trigger(flowController.getContext());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonAddFile:
                // Adds an empty row for typing a path; the flag scrolls to it after layout.
                scrollPending = true;
                fileListAdapter.addItem(new UriItem());
                break;
            case R.id.imageButtonSelectFile:
                // Each tap restarts the flow at the permission state.
                flowController.start();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because the permission state's callback uses it.
        permissionChecker = new PermissionChecker(this);
        // Both the intent and its inner bundle are scrubbed before any extra is read from them.
        BundleScrubber.scrub(getIntent());
        Bundle b = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(b);
        setContentView(R.layout.edit_update_settings);
        fileList = findViewById(R.id.fileList);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        spinnerFileType = findViewById(R.id.spinnerFileType);
        scrollView = findViewById(R.id.scrollView);
        ImageButton addFileButton = findViewById(R.id.imageButtonAddFile);
        addFileButton.setOnClickListener(this);
        ImageButton selectFileButton = findViewById(R.id.imageButtonSelectFile);
        selectFileButton.setOnClickListener(this);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        fileList.setLayoutManager(llm);
        fileList.setHasFixedSize(false);
        // The list sits inside the NestedScrollView with its own scrolling off, which is why
        // onGlobalLayout scrolls scrollView and not the list.
        fileList.setNestedScrollingEnabled(false);
        fileListAdapter = new EditListAdapter(this);
        fileList.setAdapter(fileListAdapter);
        // Swiping a row removes it through the adapter.
        ItemTouchHelper.Callback callback = new SwipeDeleteCallback(fileListAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(fileList);
        fileList.getViewTreeObserver().addOnGlobalLayoutListener(this);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(fileList.getContext(), llm.getOrientation());
        fileList.addItemDecoration(dividerItemDecoration);
        // The flow must exist before the saved state below is restored into it.
        setUpPermissionFlow();
        storageAccessHelper = new GrantManager(this);

        // A fresh start loads the host's bundle; a recreation ignores it and restores rows and
        // flow position from saved state, so unsaved edits are kept.
        if (savedInstanceState == null) {
            if (PluginBundleManager.isBundleValid(b)) {
                ArrayList<String> filesList = b.getStringArrayList("com.zenrotro.autospeedtrap.extra.STRING_FILE");
                int type = b.getInt("com.zenrotro.autospeedtrap.extra.INT_FILE_TYPE");
                int category = b.getInt("com.zenrotro.autospeedtrap.extra.INT_CATEGORYT");
                // Positions index into the spinner entries, as stored by finish.
                spinnerCategory.setSelection(category);
                spinnerFileType.setSelection(type);
                if (filesList != null) {
                    ArrayList<UriItem> fileItems = new ArrayList<>();
                    for (String s : filesList) {
                        // Stored strings are parsed as they are, with no extra encoding step.
                        fileItems.add(new UriItem(Uri.parse(s)));
                    }
                    fileListAdapter.addAll(fileItems);
                }
            }
        } else {
            fileListAdapter.restoreState(savedInstanceState);
            flowController.restoreFlowState(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            fileList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onGlobalLayout() {
        if (scrollPending) {
            scrollPending = false;
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // One denied entry is enough to abort the flow; an empty results array skips the loop and
        // counts as granted, and requestCode is not checked.
        for (final int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                //denied
                deniedAction.trigger(flowController.getContext());
                return;
            }
        }
        // granted
        grantedAction.trigger(flowController.getContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the rows and the flow's current state after recreation.
        fileListAdapter.saveState(outState);
        flowController.saveFlowState(outState);
    }

    @Override
    public PermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    /**
     * MIME type for the selected file type, any type when nothing matches.
     */
    private String getMimeType() {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Example: a selected entry "TXT" matches "txt" case-insensitively and yields the system
        // type for txt; any other entry, or no selection, lets the picker offer every type.
        String extension = (String) spinnerFileType.getSelectedItem();
        if (null == extension) return "*/*";
        else if (extension.equalsIgnoreCase("csv")) return mime.getMimeTypeFromExtension("csv");
        else if (extension.equalsIgnoreCase("txt")) return mime.getMimeTypeFromExtension("txt");
        else if (extension.equalsIgnoreCase("asc")) return mime.getMimeTypeFromExtension("asc");
        else if (extension.equalsIgnoreCase("kml")) return mime.getMimeTypeFromExtension("kml");
        else if (extension.equalsIgnoreCase("tsv")) return mime.getMimeTypeFromExtension("tsv");

        return "*/*";
    }

    private boolean requestPrimaryAccess() {
        boolean access = false;
        GrantRecord gr = storageAccessHelper.getGrant("defroot");
        if (null != gr) access = gr.isGranted(this);
        // Returns true when access already exists or the prompt cannot be launched, so the flow
        // goes on without waiting; false means the prompt is showing and its result arrives with
        // code 4.
        if (access) return true;
        try {
            startActivityForResult(storageAccessHelper.createPrimaryAccessIntent(this), 4);
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    private boolean requestSdCardAccess() {
        // Below Android 10 this step counts as granted without a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        boolean access = false;
        GrantRecord gr = storageAccessHelper.getGrant("defsdcard");
        if (null != gr) access = gr.isGranted(this);
        if (access) return true;
        Intent intent = storageAccessHelper.createSdCardAccessIntent(this);
        // No intent from the helper also counts as granted, as does a launch failure; false means
        // the result arrives with code 5.
        if (null == intent) return true;
        try {
            startActivityForResult(intent, 5);
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isValid() {
        // Called by the base class before save or up navigation; an empty list keeps the screen
        // open and shows a toast.
        if (fileListAdapter.getTexts().size() == 0) {
            Toast.makeText(this, R.string.no_file_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
