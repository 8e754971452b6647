/*
 * Tests the update editor, which builds a list of trap files, and the worker that hands them to
 * the companion. The select button runs a fixed flow tracked by request codes: the storage
 * permission (2), then access to the primary storage tree (4), then the document picker (1), and
 * each step is skipped once it has been settled. Setup backs external storage with a documents
 * provider and real files, so saved paths can later be fired, copied by FileCopyWorker and read
 * back through the shared URIs. WorkManager runs synchronously, so fired work is finished before
 * the assertions run.
 */
package com.zenrotro.autospeedtrap.ui;

import static com.zenrotro.autospeedtrap.Hosts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenrotro.autospeedtrap.R;
import com.zenrotro.autospeedtrap.misc.ActionType;
import com.zenrotro.autospeedtrap.misc.ExportFormat;
import com.zenrotro.autospeedtrap.misc.TrapType;
import com.zenrotro.autospeedtrap.services.FileCopyWorker;
import com.zenrotro.autospeedtrap.ui.edit.EditListAdapter;
import com.zenrotro.autospeedtrap.ui.edit.SwipeDeleteCallback;

import lib.core.plugin.bundle.PluginBundleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import storage.SharedStorageDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class ImportFilesTest {
    /**
     * Authority of the documents provider registered in setUp; both URIs below are built under it.
     */
    private static final String STORAGE = "com.android.externalstorage.documents";
    /**
     * Tree URI of the primary volume, returned as the result of the tree request.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:");
    /**
     * A document inside that tree, returned by the picker; it names the fixed.csv written in
     * setUp.
     */
    private static final Uri PICKED = DocumentsContract.buildDocumentUri(STORAGE, "primary:Download/fixed.csv");
    private final Intent edit = new Intent(LOCALE + "action.EDIT_SETTING");
    /**
     * A file whose name has a space and a percent sign, so saving must encode its path and reading
     * must decode it.
     */
    private File typed;

    @Before
    public void setUp() throws Exception {
        // A synchronous executor runs enqueued work on the calling thread, so work queued by a
        // fire is done when send returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Registers the provider under the external storage authority, so the picked URIs resolve
        // to files in this test's storage directory.
        Robolectric.setupContentProvider(SharedStorageDocumentsProvider.class, STORAGE);
        // FileProvider keeps its parsed roots in a static map that outlives a single test;
        // clearing it makes the roots be read again against this test's storage directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        // Two files with different contents, so the copied output shows which file each URI came
        // from.
        Files.write(new File(download, "fixed.csv").toPath(), "45.5,9.25,50".getBytes(StandardCharsets.UTF_8));
        typed = new File(download, "mobile traps 50%.csv");
        Files.write(typed.toPath(), "44.1,8.7,70".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // Closes the test work database so the next test can initialize a fresh one.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    private static RecyclerView list(Activity editor) {
        RecyclerView list = editor.findViewById(R.id.fileList);
        idle();
        // Measured and laid out by hand so that view holders exist; without a layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void permit() {
        // Granting through the shadow makes permission checks pass; onRequestPermissionsResult is
        // still called by hand where a test needs it.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void select(Activity editor) {
        editor.findViewById(R.id.imageButtonSelectFile).performClick();
    }

    /** The screen the editor opened last (the permission request counts), forgetting the others. */
    private static ShadowActivity.IntentForResult lastStarted(Activity editor) {
        // Takes the first entry, then drains the rest so later checks see only what is started
        // afterwards; null when nothing was started.
        ShadowActivity.IntentForResult last = shadowOf(editor).getNextStartedActivityForResult();
        while (shadowOf(editor).getNextStartedActivityForResult() != null) {
            continue;
        }
        return last;
    }

    private static int nextRequest(Activity editor) {
        ShadowActivity.IntentForResult last = lastStarted(editor);
        // -1 marks that nothing was started since the last check.
        return last == null ? -1 : last.requestCode;
    }

    @Test
    public void editorEditsTheFileListAndSavesIt() {
        EditUpdateActivity editor = open(EditUpdateActivity.class, new Intent(edit).putExtra(CAPABILITIES, 8));
        Spinner category = editor.findViewById(R.id.spinnerCategory);
        Spinner fileType = editor.findViewById(R.id.spinnerFileType);
        assertEquals(TrapType.values().length, category.getCount());
        assertEquals("CSV", fileType.getItemAtPosition(ExportFormat.CSV.ordinal()));
        category.setSelection(TrapType.BOX.ordinal());
        fileType.setSelection(ExportFormat.CSV.ordinal());

        // With an empty list the save is refused: no result is set, the screen stays open and a
        // toast gives the reason.
        assertNull(save(editor));
        assertFalse(editor.isFinishing());
        assertEquals("Add at least one file", ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.imageButtonAddFile).performClick();
        editor.findViewById(R.id.imageButtonAddFile).performClick();
        RecyclerView list = list(editor);
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) list.findViewHolderForAdapterPosition(0).itemView).setText(typed.getPath());
        // The callback is invoked directly, without a touch gesture, and removes the swiped row
        // from the adapter.
        new SwipeDeleteCallback((EditListAdapter) list.getAdapter())
                .onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals(1, list.getAdapter().getItemCount());

        Intent result = save(editor);
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertEquals(ActionType.UPDATE.ordinal(), bundle.getInt(EXTRA + "INT_ACTION"));
        assertEquals(TrapType.BOX.ordinal(), bundle.getInt(EXTRA + "INT_CATEGORYT"));
        assertEquals(ExportFormat.CSV.ordinal(), bundle.getInt(EXTRA + "INT_FILE_TYPE"));
        // The path is stored URI-encoded, so the space and the percent sign are kept as escapes.
        assertEquals(List.of(Uri.encode(typed.getPath())), bundle.getStringArrayList(EXTRA + "STRING_FILE"));
        // Capabilities 8 lists the file list key for variable replacement.
        assertEquals(EXTRA + "STRING_FILE", bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));
        assertEquals("Import Speed box files", result.getStringExtra(BLURB));
    }

    @Test
    public void selectAsksPermissionThenStorageAccessThenPicksADocument() {
        EditUpdateActivity editor = open(EditUpdateActivity.class, edit);
        ((Spinner) editor.findViewById(R.id.spinnerFileType)).setSelection(ExportFormat.CSV.ordinal());
        select(editor);
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        // The first select asks for the storage permission under request code 2.
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);

        permit();
        // The grant is reported by hand, as the system would report it after the dialog.
        editor.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult primary = lastStarted(editor);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, primary.intent.getAction());
        assertEquals(4, primary.requestCode);

        // Granted; there is no SD card to ask for, so the picker opens for the chosen file type.
        editor.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(TREE));
        ShadowActivity.IntentForResult picker = lastStarted(editor);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("text/comma-separated-values", picker.intent.getType());
        assertEquals(1, picker.requestCode);
        editor.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(PICKED));
        // The picked document becomes one row of the list.
        assertEquals(1, list(editor).getAdapter().getItemCount());

        select(editor);
        // With permission and tree settled, select goes straight to the picker.
        assertEquals(1, nextRequest(editor));
    }

    @Test
    public void aDeniedPermissionEndsTheFlowAndARefusedGrantIsNotAskedAgain() {
        EditUpdateActivity editor = open(EditUpdateActivity.class, edit);
        select(editor);
        editor.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial nothing else is started, so the last request is still the permission
        // request.
        assertEquals(2, nextRequest(editor));

        permit();
        select(editor);
        // Once permitted, select skips the permission request and asks for the tree.
        assertEquals(4, nextRequest(editor));
        editor.onActivityResult(4, Activity.RESULT_CANCELED, null);
        // A refused tree still opens the picker.
        assertEquals(1, nextRequest(editor));
        select(editor);
        // The refused tree is not asked for again, so select goes straight to the picker.
        assertEquals(1, nextRequest(editor));
    }

    @Test
    public void recreationKeepsTheListAndTheFlowsPlace() {
        permit();
        ActivityController<EditUpdateActivity> controller = Robolectric.buildActivity(EditUpdateActivity.class, edit).setup();
        // A picked document is added before the tree was ever asked for; select then asks for the
        // tree.
        controller.get().onActivityResult(1, Activity.RESULT_OK, new Intent().setData(PICKED));
        select(controller.get());
        assertEquals(4, nextRequest(controller.get()));

        // Recreation must restore both the list and the pending tree step: the recreated screen
        // takes request 4 and moves on to the picker.
        EditUpdateActivity recreated = controller.recreate().get();
        assertEquals(1, list(recreated).getAdapter().getItemCount());
        recreated.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(TREE));
        assertEquals(1, nextRequest(recreated));
    }

    @Test
    public void aSavedActionReopensAndItsFilesReachTheCompanion() throws Exception {
        permit();
        EditUpdateActivity editor = open(EditUpdateActivity.class, edit);
        // Tree and document results are fed in directly, in the order the flow would deliver them.
        editor.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(TREE));
        editor.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(PICKED));
        editor.findViewById(R.id.imageButtonAddFile).performClick();
        ((EditText) list(editor).findViewHolderForAdapterPosition(1).itemView).setText(typed.getPath());
        ((Spinner) editor.findViewById(R.id.spinnerCategory)).setSelection(TrapType.AUTOVELOX_MOBILE.ordinal());
        // The file type spinner is left at its initial selection, which the fire below expects to
        // arrive as ASC.
        Bundle saved = save(editor).getBundleExtra(BUNDLE);

        EditUpdateActivity reopened = open(EditUpdateActivity.class, new Intent(edit).putExtra(BUNDLE, saved));
        RecyclerView list = list(reopened);
        assertEquals(2, list.getAdapter().getItemCount());
        // The stored escaped path is decoded back to the typed path on reopen.
        assertEquals(typed.getPath(), ((EditText) list.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        assertEquals(TrapType.AUTOVELOX_MOBILE.ordinal(),
                ((Spinner) reopened.findViewById(R.id.spinnerCategory)).getSelectedItemPosition());
        Bundle savedAgain = save(reopened).getBundleExtra(BUNDLE);
        // Saving the reopened list gives the same encoded paths, so a round trip does not encode
        // them twice.
        assertEquals(saved.getStringArrayList(EXTRA + "STRING_FILE"), savedAgain.getStringArrayList(EXTRA + "STRING_FILE"));

        List<Intent> sent = send(new Intent(LOCALE + "action.FIRE_SETTING").putExtra(BUNDLE, savedAgain));
        assertEquals(1, sent.size());
        Intent update = sent.get(0);
        // One broadcast reaches the companion, sent after the synchronous worker copied the files.
        assertEquals("com.zenrotro.speedtrappro.action.UPDATE", update.getAction());
        assertEquals("com.zenrotro.speedtrappro", update.getPackage());
        assertEquals(TrapType.AUTOVELOX_MOBILE.ordinal(), update.getIntExtra("com.zenrotro.speedtrappro.CATEGORY", -1));
        assertEquals(ExportFormat.ASC.ordinal(), update.getIntExtra("com.zenrotro.speedtrappro.FILE_TYPE", -1));
        List<String> contents = new ArrayList<>();
        // The companion gets content URIs; reading them through the resolver shows each file's
        // bytes are reachable, in list order.
        for (Uri shared : update.<Uri>getParcelableArrayListExtra("com.zenrotro.speedtrappro.PATHS")) {
            try (InputStream in = app().getContentResolver().openInputStream(shared)) {
                contents.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(List.of("45.5,9.25,50", "44.1,8.7,70"), contents);
    }

    @Test
    public void fireQueuesNoWorkWithoutAPathList() throws Exception {
        // An update bundle with no path list.
        Bundle update = PluginBundleManager.createUpdateBundle(app(), 0, 0, null);
        send(new Intent(LOCALE + "action.FIRE_SETTING").putExtra(BUNDLE, update));
        // Work is tagged with the worker's class name, so an empty result for that tag means
        // nothing was queued.
        assertTrue(WorkManager.getInstance(app()).getWorkInfosByTag(FileCopyWorker.class.getName()).get().isEmpty());
    }

    /**
     * Runs the worker directly on the calling thread; null paths leave the key out of the input
     * data.
     */
    private static ListenableWorker.Result copy(String... paths) {
        Data.Builder input = new Data.Builder();
        if (paths != null) {
            input.putStringArray("com.zenrotro.speedtrappro.PATHS", paths);
        }
        return TestWorkerBuilder.from(app(), FileCopyWorker.class, Runnable::run)
                .setInputData(input.build()).build().doWork();
    }

    @Test
    public void workerFailsWithoutPermissionOrPathsAndSendsNothingWhenNothingIsReachable() {
        // Without the storage permission the worker fails and posts a notification asking the user
        // to grant it.
        assertEquals(ListenableWorker.Result.failure(), copy(Uri.encode(typed.getPath())));
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertEquals("Storage permission missing: tap here to grant it", shadowOf(notifications)
                .getAllNotifications().get(0).extras.getString("android.text"));

        permit();
        // With permission but no path list the worker also fails.
        assertEquals(ListenableWorker.Result.failure(), copy((String[]) null));
        // Cleared so the last check sees only broadcasts from the next run.
        shadowOf(app()).clearBroadcastIntents();
        // A path outside storage and a missing file are both skipped: the work still succeeds, but
        // with nothing to share no broadcast is sent.
        assertEquals(ListenableWorker.Result.success(),
                copy(Uri.encode("/elsewhere/traps.csv"), Uri.encode(typed.getPath() + ".missing")));
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
    }
}
