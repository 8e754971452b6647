/*
 * Keeps user-chosen storage trees in private preferences, one tree uri string per grant name. The
 * access intents open the system tree picker at the wanted root. The activity result then goes to
 * storeGrant, which persists the permission and records the tree, and getGrant reads it back for
 * DocumentLocator.
 */
package shared.plugin.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

/**
 * Storage-access grants kept by name ("defroot" for primary storage, "defsdcard" for the SD
 * card): the screens that ask the user for a storage root, and the tree uris the user chose.
 */
public final class GrantManager {
    /**
     * The system's documents provider for shared storage.
     */
    public static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String PREFERENCES = "storage_grants";

    private final SharedPreferences preferences;

    public GrantManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The grant stored under the name, or null when none is.
     */
    public GrantRecord getGrant(String name) {
        String uri = preferences.getString(name, null);
        // Only the uri is stored, so a record does not say whether the permission is still held;
        // GrantRecord.isGranted checks that.
        return null == uri ? null : new GrantRecord(Uri.parse(uri));
    }

    public Intent createPrimaryAccessIntent(Activity activity) {
        return createAccessIntent("primary");
    }

    /**
     * The access screen for the first mounted removable volume, or null when there is no SD card.
     */
    public Intent createSdCardAccessIntent(Activity activity) {
        StorageManager storageManager = activity.getSystemService(StorageManager.class);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            // Takes the first volume that is removable, has a uuid and is mounted; the uuid serves
            // as the root id of its document uris.
            if (volume.isRemovable() && null != volume.getUuid()
                    && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                return createAccessIntent(volume.getUuid());
            }
        }
        return null;
    }

    private static Intent createAccessIntent(String rootId) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The initial uri opens the picker at the storage root, but the user may still choose
        // another tree.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildRootUri(EXTERNAL_STORAGE_AUTHORITY, rootId));
        return intent;
    }

    /**
     * Keeps the read/write permission on the tree the user chose and records it under the name.
     */
    public void storeGrant(Activity activity, String name, Intent resultIntent) {
        Uri tree = null == resultIntent ? null : resultIntent.getData();
        if (null == tree) {
            // A cancelled picker returns no data, and then nothing changes.
            return;
        }
        // The permission is taken before the record is written, so if taking it throws, no grant
        // is recorded.
        activity.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        preferences.edit().putString(name, tree.toString()).apply();
    }
}
