/*
 * Content provider that plays a sharing app for tests. put() registers it once under the
 * test.files authority with its own package and uid, writes the bytes to a temp file and maps the
 * name to that file. The returned content URI is later served by openFile and query through its
 * last path segment, and read() hands a test the stored bytes back.
 */
package com.selrora.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Stands in for the app that shares files: content://test.files/NAME serves the bytes put in. */
public final class Files extends ContentProvider {
    /**
     * Name to temp file, shared by every instance and every test in the JVM; putting the same name
     * again replaces the earlier file.
     */
    static final Map<String, File> CONTENT = new HashMap<>();

    static Uri put(String name, byte[] bytes) {
        // Registration runs only while the package manager cannot resolve the authority, so
        // repeated put() calls reuse the one provider.
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider("test.files", 0) == null) {
            ProviderInfo info = new ProviderInfo();
            info.authority = "test.files";
            info.name = Files.class.getName();
            info.packageName = "com.example.sharer";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.uid = 20001;
            Robolectric.buildContentProvider(Files.class).create(info);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        }
        try {
            // The name becomes the temp file's suffix, so an extension such as .png survives in
            // the file name.
            File file = File.createTempFile("share", name);
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
            CONTENT.put(name, file);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return Uri.parse("content://test.files/" + name);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    static byte[] read(String name) throws java.io.IOException {
        return java.nio.file.Files.readAllBytes(CONTENT.get(name).toPath());
    }

    /**
     * The mode string, e.g. r, is turned into descriptor flags, and the file is looked up by the
     * URI's last segment.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(CONTENT.get(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Every file reports text/plain, images included; inserts, deletes and updates change nothing.
     */
    @Override public String getType(Uri uri) { return "text/plain"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
