/*
 * Wraps a stored tree uri and checks it against the app's persisted uri permissions, so a revoked
 * or released tree reads as not granted.
 */
package shared.plugin.storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

/**
 * A stored storage-access grant: the tree uri the user chose for a storage root.
 */
public final class GrantRecord {
    private final Uri uri;

    GrantRecord(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * True while the app still holds the persisted read permission on the tree.
     */
    public boolean isGranted(Context context) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // The match needs the exact uri; a grant on a parent tree does not count.
            if (permission.getUri().equals(uri) && permission.isReadPermission()) {
                return true;
            }
        }
        return false;
    }
}
