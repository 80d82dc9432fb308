/*
 * Copies files chosen in a picker from content URIs into a private cache folder and serves them
 * back to the WebView as responses under a fixed URL prefix. Each capture goes into its own random
 * folder, and at most one capture is pending at a time: publishing a new one deletes the older
 * folder. acknowledge() and close() also delete folders, and close() makes later captures fail.
 * The pending and closed fields are shared across threads through this object's lock. The copy
 * runs outside the lock, which is taken only to publish the result.
 */
package com.selrora.webapp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class InboxPickerFiles {
    /**
     * 25 MiB, which is 26,214,400 bytes, per file.
     */
    static final long FILE_LIMIT = 25L * 1024 * 1024;
    private static final String PREFIX = "/api/selrora-app-picker/";
    private final Context context;
    final File root;
    private JSONObject pending;
    private boolean closed;

    InboxPickerFiles(Context context) {
        this.context = context.getApplicationContext();
        // The constructor clears leftover files from earlier runs before recreating the folder.
        root = new File(context.getCacheDir(), "selrora-inbox-picker");
        IncomingShares.delete(root);
        root.mkdirs();
    }

    synchronized JSONObject pending() { return pending; }

    JSONObject capture(List<Uri> uris) throws Exception { return capture(uris, UUID.randomUUID().toString()); }

    JSONObject capture(List<Uri> uris, String pickerId) throws Exception {
        if (!NotificationTargets.uuid(pickerId)) throw new IOException("picker-request-id");
        // Between 1 and 20 URIs are accepted.
        if (uris.isEmpty() || uris.size() > 20) throw new IOException("picker-file-count");
        String id = UUID.randomUUID().toString();
        File directory = new File(root, id);
        if (!directory.mkdirs()) throw new IOException("picker-storage-unavailable");
        JSONArray files = new JSONArray();
        long total = 0;
        try {
            for (Uri uri : uris) {
                if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("picker-uri");
                // A fixed fallback name, and -1 for an unknown size, are used when the provider
                // gives no name or size.
                String reported = "첨부파일";
                long declared = -1;
                try (Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int size = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (name >= 0 && !cursor.isNull(name)) reported = cursor.getString(name);
                        if (size >= 0 && !cursor.isNull(size)) declared = cursor.getLong(size);
                    }
                }
                if (declared > FILE_LIMIT) throw new IOException("picker-size-limit");
                // Free space must cover the declared size plus 32 MiB of headroom, so a 10 MiB
                // file needs 42 MiB free; an unknown size counts as 0.
                if (directory.getUsableSpace() < Math.max(0, declared) + (32L * 1024 * 1024)) throw new IOException("picker-size-limit");
                // The name is only for display, since the stored file is named by a random UUID;
                // control characters and slashes become "_", and the name is cut to 180
                // characters.
                String basename = reported.replaceAll("[\\p{Cntrl}/\\\\]", "_");
                if (basename.isEmpty()) basename = "첨부파일";
                if (basename.length() > 180) basename = basename.substring(0, 180);
                String mime = context.getContentResolver().getType(uri);
                // MIME types that are not a plain type/subtype token pair fall back to
                // application/octet-stream.
                if (mime == null || !mime.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+"))
                    mime = "application/octet-stream";
                String child = UUID.randomUUID().toString();
                File target = new File(directory, child);
                long copied = 0;
                try (InputStream input = context.getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new IOException("picker-read-failed");
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        copied += read;
                        total += read;
                        // Limits are checked again while copying because the declared size may be
                        // missing or wrong: 25 MiB per file, 50 MiB across all files,
                        // interruption, or free space under 32 MiB ends the copy.
                        if (copied > FILE_LIMIT || total > 50L * 1024 * 1024 ||
                                Thread.currentThread().isInterrupted() ||
                                directory.getUsableSpace() < 32L * 1024 * 1024) {
                            throw new IOException("picker-size-limit");
                        }
                        output.write(buffer, 0, read);
                    }
                    // Flushes the copy to storage before it is reported.
                    output.getFD().sync();
                }
                // An empty copy, or one whose length differs from the declared size, means the
                // source changed or could not be read fully.
                if (copied == 0 || (declared >= 0 && copied != declared)) throw new IOException("picker-file-changed");
                files.put(new JSONObject()
                        .put("id", child)
                        .put("name", basename)
                        .put("type", mime)
                        .put("size", copied)
                        .put("url", PREFIX + id + "/" + child));
            }
            synchronized (this) {
                // A capture that finishes after close() is not published and its folder is removed
                // below.
                if (closed) throw new IOException("picker-closed");
                if (pending != null) IncomingShares.delete(new File(root, pending.getString("id")));
                return pending = new JSONObject()
                        .put("pickerId", pickerId)
                        .put("id", id)
                        .put("files", files);
            }
        } catch (Exception failure) {
            // Any failure, including picker-closed, deletes this capture's partial folder before
            // the exception is rethrown.
            IncomingShares.delete(directory);
            throw failure;
        }
    }

    synchronized void acknowledge(String id) {
        // An id that does not match the pending capture does nothing, so a late acknowledgement
        // cannot delete a newer capture.
        if (pending != null && id.equals(pending.optString("id"))) {
            IncomingShares.delete(new File(root, id));
            pending = null;
        }
    }

    synchronized WebResourceResponse resource(Uri uri) {
        // Only a bare https URL on the fixed host, with no port, user info, query or fragment, is
        // served, and only while a capture is pending.
        if (!"https".equals(uri.getScheme()) || !"www.lumina.example".equals(uri.getHost()) ||
                uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null ||
                pending == null) return null;
        String base = PREFIX + pending.optString("id") + "/";
        String path = uri.getPath();
        // Comparing the full string with the rebuilt URL rejects percent-encoded forms, because
        // getPath returns the decoded path.
        if (path == null || !path.startsWith(base) || !uri.toString().equals("https://www.lumina.example" + path)) return null;
        String id = path.substring(base.length());
        // The remainder must be a UUID, so no extra path segments reach the file lookup.
        if (!NotificationTargets.uuid(id)) return null;
        JSONArray files = pending.optJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            if (id.equals(file.optString("id"))) {
                try {
                    // The file stream is opened while holding the lock, and no-store keeps the
                    // response out of the cache; a missing file gives null.
                    return new WebResourceResponse(
                            file.optString("type"), null, 200, "OK",
                            Collections.singletonMap("Cache-Control", "no-store"),
                            new FileInputStream(new File(new File(root, pending.optString("id")), id)));
                } catch (IOException ignored) { return null; }
            }
        }
        return null;
    }

    synchronized void close() {
        // Setting closed stops any capture still copying from publishing its result.
        closed = true;
        pending = null;
        IncomingShares.delete(root);
    }
}
