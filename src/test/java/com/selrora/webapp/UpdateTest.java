/*
 * Tests the app's self-update flow against the stub server. A version file and an APK are written
 * as stub inputs, the activity is launched, and the update worker's result is read back from
 * dialogs, update preferences and the update directory. hostReadsTheApk makes the package manager
 * report the downloaded file as the same package, at a newer version, signed like the installed
 * app. The first test follows a good download through the install session to user confirmation;
 * the second shows that a hash mismatch leaves no dialog and no file.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final byte[] APK = "a newer build of the app".getBytes(StandardCharsets.UTF_8);

    @After public void close() {
        Site.close();
    }

    /** The host's part: the package manager reads the downloaded APK's package, version and signer. */
    private void hostReadsTheApk() {
        // The same Signature is given to the archive and to the installed package, so their
        // signers compare equal.
        Signature signer = new Signature("0a0b0c0d");
        PackageInfo candidate = new PackageInfo();
        candidate.packageName = "com.selrora.app";
        candidate.setLongVersionCode(60);
        candidate.versionName = "0.2.51";
        candidate.signatures = new Signature[] {signer};
        File updates = new File(app.getCacheDir(), "app-updates");
        // Both the temporary download name and the update-60 name are registered, so the archive
        // info is found whichever path is read. 60 matches the versionCode the stub announces.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updates, "download.tmp").getAbsolutePath(), candidate);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updates, "update-60.apk").getAbsolutePath(), candidate);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signer};
        // Makes canRequestPackageInstalls report true for the app.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex with two digits per byte, 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test public void aNewerReleaseIsDownloadedVerifiedInstalledAndConfirmed() throws Exception {
        hostReadsTheApk();
        Site.stub("app.apk", new String(APK, StandardCharsets.UTF_8));
        // Unlike the version file in the refusal test, this one carries no sha256 field.
        Site.stub("app-version.json", "{\"versionCode\":60,\"versionName\":\"0.2.51\"}");
        MainActivity activity = Site.launch();
        // Waits for the install offer to show. Its positive button is expected to carry the
        // install label.
        Site.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("설치", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After install is chosen, the stored session id stays at the default -1 until an install
        // session has been recorded. The status is then expected to read installing.
        Site.await(() -> AppUpdates.prefs(app).getInt(AppUpdates.KEY_SESSION, -1) >= 0);
        int session = AppUpdates.prefs(app).getInt(AppUpdates.KEY_SESSION, -1);
        assertEquals("installing", AppUpdates.prefs(app).getString(AppUpdates.KEY_STATUS, ""));

        // The receiver gets the broadcast an installer sends when the user must confirm. The
        // confirm intent it carries is expected to be started from the activity.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new AppUpdateReceiver().onReceive(app, new Intent(AppUpdates.INSTALL_ACTION)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        Site.await(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && confirm.getAction().equals(started.getAction());
        });
    }

    @Test public void aDownloadThatDoesNotMatchItsSha256IsRefused() throws Exception {
        hostReadsTheApk();
        Site.stub("app.apk", new String(APK, StandardCharsets.UTF_8));
        // The pinned hash is of different bytes, so the downloaded APK cannot match it.
        Site.stub("app-version.json", "{\"versionCode\":60,\"versionName\":\"0.2.51\",\"sha256\":\""
            + sha256("another build".getBytes(StandardCharsets.UTF_8)) + "\"}");
        Site.launch();
        // The check and download run on the update worker; the matching release above is offered
        // well within this time.
        Thread.sleep(2000);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        // The update directory is expected to be empty after the refusal. list() would return null
        // if the directory did not exist, and the length check would then throw.
        assertTrue(AppUpdates.directory(app).list().length == 0);
    }
}
