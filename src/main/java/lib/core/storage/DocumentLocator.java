/*
 * Maps a document uri onto a stored tree grant that covers it, so the document can be opened
 * through the persisted tree permission. The lookup tries the defroot grant, then defsdcard,
 * skipping grants no longer held, and falls back to the plain uri.
 */
package lib.core.storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.util.List;

import shared.plugin.storage.GrantManager;
import shared.plugin.storage.GrantRecord;

/**
 * Finds the readable document for an entry of the saved file list.
 */
public final class DocumentLocator {
    private static final String TAG = "DocumentLocator";

    private DocumentLocator() {
    }

    /**
     * Reaches a shared-storage document through the stored grant whose tree holds it, since the
     * picker's own grant does not outlive the edit screen; any other document through its uri.
     * Returns null when the entry named no document.
     *
     * @param entry    the entry as saved, named in the log when it cannot be reached
     * @param document the document uri that UriResolver made of it
     */
    public static DocumentFile locate(Context context, String entry, Uri document) {
        if (null == document) {
            Log.w(TAG, "No document for " + entry);
            return null;
        }
        List<String> segments = document.getPathSegments();
        // Only plain document uris of the storage provider qualify; a path such as
        // /document/primary:Download/a.gpx gives the segments "document" and
        // "primary:Download/a.gpx".
        if (GrantManager.EXTERNAL_STORAGE_AUTHORITY.equals(document.getAuthority())
                && segments.size() == 2 && "document".equals(segments.get(0))) {
            String documentId = segments.get(1);
            GrantManager grants = new GrantManager(context);
            for (String name : new String[]{"defroot", "defsdcard"}) {
                GrantRecord grant = grants.getGrant(name);
                if (null != grant && grant.isGranted(context)) {
                    String treeId = DocumentsContract.getTreeDocumentId(grant.getUri());
                    // A tree id such as "primary:Download" becomes "primary:Download/", so
                    // "primary:Downloads/x" is not taken as inside it; a root tree id such as
                    // "primary:" already ends the prefix.
                    String folder = treeId.endsWith(":") ? treeId : treeId + "/";
                    if (documentId.startsWith(folder)) {
                        // Rebuilding the uri under the tree is what ties the read to the tree's
                        // persisted permission.
                        return DocumentFile.fromSingleUri(context,
                                DocumentsContract.buildDocumentUriUsingTree(grant.getUri(), documentId));
                    }
                }
            }
        }
        return DocumentFile.fromSingleUri(context, document);
    }
}
