/*
 * STAND-IN, for tests and tries under Robolectric only: the system's documents provider for shared
 * storage (authority com.android.externalstorage.documents), which picked and granted document uris
 * point at. Robolectric has none. This one serves the primary volume ("primary:" document ids) from
 * Robolectric's external storage folder: document rows for DocumentFile and the files' contents.
 * Register it with Robolectric.setupContentProvider(SharedStorageDocumentsProvider.class,
 * "com.android.externalstorage.documents").
 */
package storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class SharedStorageDocumentsProvider extends ContentProvider {
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file a document uri (plain or under a tree) names, or null outside the primary volume. */
    private static File fileOf(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        if (!id.startsWith("primary:")) {
            return null;
        }
        return new File(Environment.getExternalStorageDirectory(), id.substring("primary:".length()));
    }

    /**
     * Every uri gets at most the single row of the document it names. The system's
     * DocumentsProvider, by contrast, answers a tree's children uri with one row per child.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        if (file == null || !file.exists()) {
            return cursor;
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, getType(uri));
        // Every document, directories included, gets the same fixed flags. The system provider
        // derives flags from the file, such as FLAG_DIR_SUPPORTS_CREATE for writable directories.
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileOf(uri);
        if (file != null && file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String extension = file == null ? "" : MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
