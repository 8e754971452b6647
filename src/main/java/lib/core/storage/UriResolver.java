/*
 * Normalizes a saved entry in two steps. It first strips extra layers of percent-encoding. It then
 * passes any non-file uri through unchanged and maps a file path onto the storage provider's
 * document uri, trying primary storage first and then each volume that has a uuid; documentUri
 * matches by prefix, so the first root that contains the path wins.
 */
package lib.core.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;

import shared.plugin.storage.GrantManager;

/**
 * Turns an entry of the saved file list into the document uri it names.
 */
public final class UriResolver {
    private final StorageManager storageManager;

    public UriResolver(Context context) {
        storageManager = context.getSystemService(StorageManager.class);
    }

    /**
     * The entry is a document uri or a typed path, which the file list editor saves encoded once;
     * one encoded more often is decoded as far. A path under primary storage or a mounted volume
     * becomes that storage's document uri. Returns null for a path outside them.
     */
    public Uri resolve(Context context, Uri entry) {
        String text = entry.toString();
        // An encoded entry has no scheme and is no absolute path: decode until a scheme shows, the
        // text starts with "/" (a typed path, whose name may hold a '%'), or nothing changes.
        while (null == Uri.parse(text).getScheme() && !text.startsWith("/")) {
            String decoded = Uri.decode(text);
            if (decoded.equals(text)) {
                break;
            }
            text = decoded;
        }
        Uri uri = Uri.parse(text);
        if (null != uri.getScheme() && !"file".equals(uri.getScheme())) {
            return uri;
        }
        String path = null == uri.getScheme() ? text : uri.getPath();
        Uri document = documentUri("primary", Environment.getExternalStorageDirectory(), path);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (null == document && null != volume.getUuid()) {
                // On platforms before R, the mount point is taken as /storage followed by the
                // uuid.
                File root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? volume.getDirectory() : new File("/storage", volume.getUuid());
                document = documentUri(volume.getUuid(), root, path);
            }
        }
        return document;
    }

    private static Uri documentUri(String rootId, File root, String path) {
        // Requiring the separator after the root keeps the root itself, and sibling folders that
        // share its prefix, from matching.
        if (null == root || null == path || !path.startsWith(root.getPath() + File.separator)) {
            return null;
        }
        // For example, root /storage/emulated/0 and path /storage/emulated/0/Download/a.gpx give
        // the document id "primary:Download/a.gpx".
        return DocumentsContract.buildDocumentUri(GrantManager.EXTERNAL_STORAGE_AUTHORITY,
                rootId + ":" + path.substring(root.getPath().length() + 1));
    }
}
