/*
 * Fetches release metadata from a fixed update endpoint, downloads the matching APK into a cache
 * directory, verifies it and hands it to PackageInstaller, keeping progress in the app-updates
 * preferences. A release JSON must pass valid, and newer compares its version code with the
 * installed one. download and install both re-run verified, which checks size, SHA-256, signers
 * and version against the release. install saves the session id before commit so AppUpdateReceiver
 * can match the result broadcast, and cleanup and the failure paths reset the same keys.
 */
package com.selrora.webapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * AppUpdateReceiver ignores any broadcast whose action differs from this one.
     */
    static final String INSTALL_ACTION = "com.selrora.app.INSTALL_RESULT";
    static final String KEY_SESSION = "update-session";
    static final String KEY_CONFIRM = "update-confirm";
    static final String KEY_CONFIRM_LAUNCHED = "update-confirm-launched-session";
    static final String KEY_DEFERRED_VERSION = "deferred-version";
    static final String KEY_DEFERRED_UNTIL = "deferred-until";
    static final String KEY_STATUS = "update-status";
    private static final String KEY_NOTIFIED = "update-notified";
    /**
     * Byte cap on the metadata body read by check.
     */
    private static final int METADATA_LIMIT = 4096;
    /**
     * 16 MiB, or 16,777,216 bytes, is the ceiling for the declared release size in valid, and the
     * download loop then stops at that declared size.
     */
    private static final int APK_LIMIT = 16 * 1024 * 1024;
    /**
     * 60 seconds in nanoseconds is the total budget for reading the APK body.
     */
    private static final long DOWNLOAD_NANOS = 60_000_000_000L;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * Any failure returns Long.MAX_VALUE, so no release counts as newer and download and install
     * refuse to proceed.
     */
    static long installed(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // API 28 and later use the long version code, while older releases read the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Accepts only a JSON integer value, so a string "12" or a double 12.0 fails even though
     * optLong would coerce it.
     */
    static boolean integer(JSONObject release, String key) {
        Object value = release.opt(key);
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * The version code must be 1..2147483647. The versionName must be three dot-separated groups
     * of 1 to 5 digits, such as 1.4.12. The sha256 must be 64 lowercase hex digits, the same form
     * the sha256 helper emits. The size must be 1..APK_LIMIT.
     */
    static boolean valid(JSONObject release) {
        return integer(release, "versionCode") && integer(release, "size")
            && "com.selrora.app".equals(release.optString("packageName", ""))
            && release.optLong("versionCode") > 0 && release.optLong("versionCode") <= Integer.MAX_VALUE
            && release.optString("versionName", "").matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
            && release.optString("sha256", "").matches("[a-f0-9]{64}")
            && release.optLong("size") > 0 && release.optLong("size") <= APK_LIMIT;
    }

    static boolean newer(Context context, JSONObject release) {
        return valid(release) && release.optLong("versionCode") > installed(context);
    }

    /**
     * True while the stored session id is still known to PackageInstaller or cannot be looked up.
     * A stored id the installer returns null for is cleared, and the status becomes stale.
     */
    static boolean hasActiveSession(Context context) {
        int active = prefs(context).getInt(KEY_SESSION, -1);
        if (active < 0) return false;
        PackageInstaller.SessionInfo session;
        try {
            session = context.getPackageManager().getPackageInstaller().getSessionInfo(active);
        } catch (RuntimeException e) {
            // A lookup failure counts as active, so install creates no second session in that
            // case.
            return true;
        }
        if (session != null) return true;
        prefs(context).edit()
            .remove(KEY_SESSION)
            .remove(KEY_CONFIRM)
            .remove(KEY_CONFIRM_LAUNCHED)
            .putString(KEY_STATUS, "stale")
            .apply();
        return false;
    }

    /**
     * Redirects are not followed, so a 3xx reply is a non-200 code and callers fail. Timeouts are
     * 4 s to connect and 8 s per read.
     */
    static HttpURLConnection connection(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.lumina.example/app/updates/" + path).openConnection();
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(8000);
        return connection;
    }

    static JSONObject check(Context context) throws Exception {
        HttpURLConnection connection = connection("app-version");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("release-unavailable");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // A 20-second overall budget sits on top of the per-read timeout. With full
                // 1024-byte reads, the fifth read would take the body to 5120 bytes, over 4096,
                // and abort. Interruption and the deadline reuse the same message.
                long deadline = System.nanoTime() + 20_000_000_000L;
                for (int read; (read = stream.read(buffer)) != -1;) {
                    if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline || body.size() + read > METADATA_LIMIT) {
                        throw new IOException("release-too-large");
                    }
                    body.write(buffer, 0, read);
                }
            }
            JSONObject release = new JSONObject(body.toString("UTF-8"));
            if (!valid(release)) throw new IOException("invalid-release");
            // An up-to-date release is still returned, but cached files are deleted and the status
            // is reset to current first.
            if (!newer(context, release)) cleanup(context);
            return release;
        } finally {
            connection.disconnect();
        }
    }

    static File directory(Context context) {
        File directory = new File(context.getCacheDir(), "app-updates");
        directory.mkdirs();
        return directory;
    }

    /**
     * For example, versionCode 42 maps to update-42.apk in the cache directory.
     */
    static File file(Context context, JSONObject release) {
        return new File(directory(context), "update-" + release.optLong("versionCode") + ".apk");
    }

    /**
     * Requires the expected package name and at least one signer on each side. Signers are
     * compared as sets, so order and duplicates do not matter.
     */
    static boolean sameSigners(PackageInfo candidate, PackageInfo installed) {
        if (candidate == null || installed == null || !"com.selrora.app".equals(candidate.packageName)) return false;
        // On API 28 and later, when signingInfo is present, the current APK content signers are
        // used. Otherwise the legacy signatures array is used.
        Signature[] candidateSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && candidate.signingInfo != null
            ? candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && installed.signingInfo != null
            ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        return candidateSigners != null && installedSigners != null && candidateSigners.length > 0 && installedSigners.length > 0
            && new HashSet<>(Arrays.asList(candidateSigners)).equals(new HashSet<>(Arrays.asList(installedSigners)));
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder output = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking widens the byte to 0..255, so -1 prints as ff and the result is always two
            // characters per byte, 64 in all.
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }

    /**
     * Checks run in order of cost: the release is still newer, the file exists with exactly the
     * declared size, the digest matches, the signers match the installed app, and then the
     * archive's version code and name equal the release's.
     */
    static boolean verified(Context context, JSONObject release, File file) throws Exception {
        if (!newer(context, release) || !file.isFile() || file.length() != release.optLong("size")) return false;
        if (!sha256(file).equals(release.optString("sha256"))) return false;
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        // getPackageArchiveInfo may return null for an unparsable APK. sameSigners rejects null
        // before candidate is dereferenced below.
        PackageInfo candidate = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        if (!sameSigners(candidate, installed)) return false;
        long candidateCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode;
        return candidateCode == release.optLong("versionCode")
            && release.optString("versionName").equals(candidate.versionName);
    }

    /**
     * Static synchronized shares the class lock with install, so a download and an install never
     * overlap.
     */
    static synchronized File download(Context context, JSONObject release) throws Exception {
        if (!newer(context, release)) throw new IOException("not-newer");
        File file = file(context, release);
        File[] files = directory(context).listFiles();
        // Deletes every other file in the cache directory, including a leftover download.tmp and
        // older APKs, before checking the target.
        if (files != null) for (File item : files) if (!item.equals(file)) item.delete();
        // A cached copy that still verifies is returned without any network request.
        if (verified(context, release, file)) return file;
        // valid limits versionName to digits and dots and sha256 to hex, so both go into the query
        // string unescaped.
        HttpURLConnection connection = connection("app.apk?version=" + release.optString("versionName") + "&sha256="
            + release.optString("sha256"));
        File temporary = new File(directory(context), "download.tmp");
        try {
            if (connection.getResponseCode() != 200) {
                // 401 gives login-required, and any other non-200 code gives download-failed.
                throw new IOException(connection.getResponseCode() == 401 ? "login-required" : "download-failed");
            }
            long deadline = System.nanoTime() + DOWNLOAD_NANOS;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                long received = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    // received is increased before the comparison, so a chunk that would pass the
                    // declared size aborts before it is written. A body that is too short is
                    // caught by the size check in verified.
                    if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline
                        || (received += read) > release.optLong("size")) throw new IOException("download-size");
                    output.write(buffer, 0, read);
                }
            }
            // The final name is given only to a temporary file that passed verification here.
            if (!verified(context, release, temporary)) throw new IOException("verification-failed");
            if (!temporary.renameTo(file)) throw new IOException("save-failed");
        } finally {
            // Runs on every path. After a successful rename the temp file is already gone, and
            // after a failure the partial body is removed.
            temporary.delete();
            connection.disconnect();
        }
        return file;
    }

    static PackageInstaller.SessionParams parameters(Context context, long size) {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(size);
        // On API 31 and later, user confirmation is requested for every session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        return params;
    }

    static synchronized void install(Context context, JSONObject release) throws Exception {
        // On API 26 and later, the app must be allowed to request package installs before anything
        // else runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            throw new IOException("install-permission");
        }
        File file = file(context, release);
        // Re-verifies the cached file right before installing, so a file that changed since
        // download is rejected.
        if (!verified(context, release, file)) throw new IOException("verification-failed");
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // An existing session makes this call return without creating a new one.
        if (hasActiveSession(context)) return;
        int sessionId = installer.createSession(parameters(context, file.length()));
        try (PackageInstaller.Session session = installer.openSession(sessionId);
            InputStream input = new FileInputStream(file)) {
            // The write stream must be closed before the session is committed.
            try (OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                session.fsync(output);
            }
            // commit() writes the session id synchronously before the installer can broadcast a
            // result. A failed write aborts the session through the catch below.
            if (!prefs(context).edit()
                .putInt(KEY_SESSION, sessionId)
                .remove(KEY_CONFIRM)
                .remove(KEY_CONFIRM_LAUNCHED)
                .putString(KEY_STATUS, "installing")
                .commit()) {
                throw new IOException("session-save-failed");
            }
            // The request code and data URI both carry the session id, so each session gets its
            // own PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite another session's.
            // FLAG_MUTABLE on API 31 and later lets the installer add its status extras.
            PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                new Intent(context, AppUpdateReceiver.class).setAction(INSTALL_ACTION).setData(Uri.parse(
                    "com.selrora.app://update-session/" + sessionId)),
                PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(result.getIntentSender());
        } catch (Exception e) {
            // Any failure after createSession abandons the session, resets the keys with status
            // failed, and rethrows. Earlier failures leave the preferences untouched.
            installer.abandonSession(sessionId);
            prefs(context).edit()
                .remove(KEY_SESSION)
                .remove(KEY_CONFIRM)
                .remove(KEY_CONFIRM_LAUNCHED)
                .putString(KEY_STATUS, "failed")
                .apply();
            throw e;
        }
    }

    /**
     * Deletes all cached files and removes the session, confirmation and notified keys, marking
     * the status current. The deferral keys are kept.
     */
    static void cleanup(Context context) {
        File[] files = directory(context).listFiles();
        if (files != null) for (File file : files) file.delete();
        prefs(context).edit()
            .remove(KEY_SESSION)
            .remove(KEY_CONFIRM)
            .remove(KEY_CONFIRM_LAUNCHED)
            .remove(KEY_NOTIFIED)
            .putString(KEY_STATUS, "current")
            .apply();
    }
}
