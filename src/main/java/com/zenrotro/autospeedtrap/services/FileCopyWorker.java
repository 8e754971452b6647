/*
 * Copies documents named in the work input into a "files" folder under the app cache and hands the
 * copies to com.zenrotro.speedtrappro. doWork first checks the read-storage permission. For each
 * path string it then resolves a DocumentFile, streams its bytes into a cache file named after the
 * document, turns the copy into a FileProvider content URI and grants the receiving package access
 * to it. A path that fails to resolve, read or copy is skipped, so one bad path does not stop the
 * rest. A single UPDATE broadcast carrying all the URIs, plus the category and file-type ints from
 * the input, is sent only if at least one copy succeeds.
 */
package com.zenrotro.autospeedtrap.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import lib.core.plugin.permission.PermissionHelper;
import lib.core.storage.DocumentLocator;
import lib.core.storage.UriResolver;

import com.zenrotro.autospeedtrap.R;
import com.zenrotro.autospeedtrap.misc.ExportFormat;
import com.zenrotro.autospeedtrap.misc.TrapType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Copies each document listed in the PATHS input into the cache "files" folder, shares the copies
 * with com.zenrotro.speedtrappro through FileProvider, and broadcasts one UPDATE intent that lists
 * them.
 */
public class FileCopyWorker extends Worker
{
    /**
     * Built once in the constructor and reused for every path; its resolved URI is passed to
     * DocumentLocator.locate together with the raw path string.
     */
    private UriResolver resolver;

    public FileCopyWorker(@NonNull Context context,
                          @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
        resolver = new UriResolver(context);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Data inputData = getInputData();
        // Without read-storage permission the job fails before any path is examined, and no
        // broadcast is sent.
        if(!PermissionHelper.hasPermissions(getApplicationContext(),
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, R.string.tap_here)) {
            return ListenableWorker.Result.failure();
        }
        Intent intent = new Intent();
        intent.setAction("com.zenrotro.speedtrappro.action.UPDATE");
        ArrayList<Uri> uris = new ArrayList<>();
        // A missing array makes the job fail, while an empty array skips the loop and ends in
        // success with nothing sent.
        String[] folderPaths = inputData.getStringArray("com.zenrotro.speedtrappro.PATHS");
        if(folderPaths == null) {
            return ListenableWorker.Result.failure();
        }
        for (String folderPath : folderPaths) {
            // A null result from the locator, or a document that cannot be read, skips this path
            // without any error.
            DocumentFile tree = DocumentLocator.locate(getApplicationContext(), folderPath,
                    resolver.resolve(getApplicationContext(), Uri.parse(folderPath)));
            if (tree != null) {
                if (tree.canRead()) {
                    File copied = null;
                    // Try-with-resources closes the input stream even when the path is left by
                    // continue or by an exception.
                    try (InputStream in = getApplicationContext().getContentResolver().openInputStream(tree.getUri())) {
                        if (in != null) {
                            // Uses external cache storage when getExternalCacheDir returns a
                            // folder, and internal cache otherwise; the FileProvider authority
                            // used below must cover whichever folder is chosen.
                            File cacheDir = getApplicationContext().getExternalCacheDir();
                            if (cacheDir == null) {
                                cacheDir = getApplicationContext().getCacheDir();
                            }
                            File filesDir = new File(cacheDir, "files");
                            // The result of mkdirs is not checked; if the folder cannot be
                            // created, opening the output stream throws and the catch skips the
                            // path.
                            filesDir.mkdirs();
                            DocumentFile doc = DocumentFile.fromSingleUri(getApplicationContext(), tree.getUri());
                            if (doc != null && doc.canRead()) {
                                // The copy keeps the document's display name, so two inputs with
                                // the same name write to one cache file and add the same content
                                // URI twice.
                                String filename = doc.getName();
                                if (filename != null) {
                                    File file = new File(filesDir, filename);
                                    String basePath = filesDir.getCanonicalPath() + File.separator;
                                    // Skips names that resolve outside the files folder. For
                                    // example, "../x" resolves into the cache folder itself, which
                                    // lacks the basePath prefix. The trailing separator also stops
                                    // a sibling folder such as "files2" from matching.
                                    if (!file.getCanonicalPath().startsWith(basePath)) {
                                        continue;
                                    }
                                    try (FileOutputStream out = new FileOutputStream(file)) {
                                        // Copies in 4096-byte chunks until read returns -1; an
                                        // empty document yields an empty file that is still
                                        // shared.
                                        byte[] buf = new byte[4096];
                                        int len = in.read(buf);
                                        while (len != -1) {
                                            out.write(buf, 0, len);
                                            len = in.read(buf);
                                        }
                                    }
                                    // Set only after the write loop finishes and the output stream
                                    // closes without throwing.
                                    copied = file;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Skip this path if it cannot be copied
                        continue;
                    }
                    if (copied != null) {
                        // This call sits outside the try/catch, so an exception from it is not
                        // turned into a skipped path.
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.zenrotro.autospeedtrap.fileprovider", copied);
                        uris.add(contentUri);
                        // Grants read and write on each URI directly to the receiving package, in
                        // addition to the grant flags set on the broadcast.
                        getApplicationContext().grantUriPermission("com.zenrotro.speedtrappro", contentUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
        }
        // With no successful copy, no broadcast is sent, yet the work still reports success.
        if(uris.isEmpty()) {
            return ListenableWorker.Result.success();
        }
        intent.putParcelableArrayListExtra("com.zenrotro.speedtrappro.PATHS", uris);
        // Category and file type pass through from the input as enum ordinals and default to
        // AUTOVELOX_FIXED and CSV when absent.
        intent.putExtra("com.zenrotro.speedtrappro.CATEGORY",
                inputData.getInt("com.zenrotro.speedtrappro.CATEGORY",
                        TrapType.AUTOVELOX_FIXED.ordinal()));
        intent.putExtra("com.zenrotro.speedtrappro.FILE_TYPE",
                inputData.getInt("com.zenrotro.speedtrappro.FILE_TYPE",
                        ExportFormat.CSV.ordinal()));
        // The package restriction delivers the broadcast only to com.zenrotro.speedtrappro.
        intent.setPackage("com.zenrotro.speedtrappro");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Sent once, after the loop, so the receiver gets every copied file in a single broadcast.
        getApplicationContext().sendBroadcast(intent);
        return ListenableWorker.Result.success();
    }
}
