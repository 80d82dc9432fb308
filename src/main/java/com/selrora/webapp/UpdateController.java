/*
 * Runs in-app updates for one Activity: on resume it checks for a newer release on one background
 * thread, downloads it, and offers it in a dialog. It then stages the install and launches a
 * stored confirmation intent. Worker results are posted back through a main-looper handler, so the
 * fields are read and written on the main thread; busy blocks overlapping jobs and ready holds a
 * downloaded release awaiting the user. The activity is expected to call onResume, onPause and
 * finally close, and a static weak reference to the resumed controller lets refreshVisible reach
 * it.
 */
package com.selrora.webapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class UpdateController {
    final Activity activity;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    /**
     * Weak, so the static field does not keep a finished Activity alive.
     */
    private static WeakReference<UpdateController> visible =
            new WeakReference<>(null);
    AlertDialog dialog;
    JSONObject ready;
    boolean busy;
    boolean resumed;
    boolean closed;
    boolean waitingPermission;

    /**
     * Deferral keys are cleared on every construction; when the recorded installed value differs
     * from AppUpdates.installed, cleanup runs and the new value is stored.
     */
    UpdateController(Activity activity) {
        this.activity = activity;
        AppUpdates.prefs(activity).edit().remove("checked").remove("deferred")
                .remove("deferred-version").remove("deferred-until").apply();
        long installed = AppUpdates.installed(activity);
        if (AppUpdates.prefs(activity).getLong("installed", -1) != installed) {
            AppUpdates.cleanup(activity);
            AppUpdates.prefs(activity).edit().putLong("installed", installed)
                    .remove("deferred-version").remove("deferred-until").apply();
        }
    }

    void onResume() {
        // resumed blocks a second onResume without an onPause in between.
        if (closed || resumed) return;
        resumed = true;
        visible = new WeakReference<>(this);
        if (openConfirmation()) return;
        if (AppUpdates.hasActiveSession(activity)) return;
        // Coming back from the install-permission settings: the flag is cleared and a held release
        // is offered again, now with the install button if permission was granted.
        if (waitingPermission) {
            waitingPermission = false;
            if (ready != null) {
                installReady();
            } else {
                check();
            }
            return;
        }
        if (ready != null) installReady();
        else check();
    }

    void onPause() {
        resumed = false;
        // Cleared only when it still points at this controller, so another resumed controller
        // stays reachable.
        if (visible.get() == this) visible.clear();
        dismiss();
    }

    void check() {
        if (!resumed || closed || busy || ready != null
                || AppUpdates.hasActiveSession(activity)) return;
        busy = true;
        execute(() -> {
            JSONObject release = null;
            try {
                // The session is checked again on the worker and before downloading, because it
                // can start after check was posted.
                if (!AppUpdates.hasActiveSession(activity)) {
                    release = checkRelease();
                    if (AppUpdates.newer(activity, release)
                            && !AppUpdates.hasActiveSession(activity)) {
                        download(release);
                    } else {
                        release = null;
                    }
                }
            } catch (Exception ignored) {
                // Any failure leaves no release; the next onResume checks again.
                release = null;
            }
            JSONObject finalRelease = release;
            handler.post(() -> {
                busy = false;
                if (closed) return;
                // If the activity paused meanwhile, ready is kept and the next onResume offers it
                // through installReady.
                ready = finalRelease;
                if (AppUpdates.hasActiveSession(activity)) {
                    ready = null;
                    return;
                }
                if (resumed && ready != null) installReady();
            });
        });
    }

    void execute(Runnable runnable) {
        worker.execute(runnable);
    }

    JSONObject checkRelease() throws Exception {
        return AppUpdates.check(activity);
    }

    void download(JSONObject release) throws Exception {
        AppUpdates.download(activity, release);
    }

    boolean canInstall() {
        // Before Android O, unknown-source installs are not a per-app permission, so only O and
        // later ask the package manager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    void installReady() {
        if (!resumed || closed || ready == null || busy || dialog != null
                || AppUpdates.hasActiveSession(activity)) return;
        boolean permission = canInstall();
        String action = permission ? "설치" : "설정 열기";
        String message = permission
                ? "새 버전 " + ready.optString("versionName")
                + "을 설치할 수 있습니다."
                : "새 버전 " + ready.optString("versionName")
                + "을 받았습니다. 설정에서 이 앱의 설치를 허용한 뒤 돌아와 설치를 눌러 주세요.";
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Portal 업데이트")
                .setMessage(message)
                .setPositiveButton(action, (d, which) -> {
                    // Cleared first because beginInstall refuses to run while dialog is set.
                    dialog = null;
                    if (permission) {
                        beginInstall();
                    } else {
                        // Set before leaving so onResume re-offers the release when the user
                        // returns.
                        waitingPermission = true;
                        try {
                            activity.startActivity(new Intent(Settings
                                    .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:"
                                            + activity.getPackageName())));
                        } catch (Exception ignored) {
                            // If the settings screen cannot be opened, the release is dropped as
                            // if deferred.
                            waitingPermission = false;
                            defer();
                        }
                    }
                })
                .setNegativeButton("나중에", (d, w) -> defer())
                .setOnCancelListener(d -> defer())
                .create();
        dialog.show();
    }

    void beginInstall() {
        if (!resumed || closed || ready == null || busy || dialog != null
                || AppUpdates.hasActiveSession(activity)) return;
        // Permission may have changed since the dialog; the dialog is shown again and offers the
        // settings button instead.
        if (!canInstall()) {
            installReady();
            return;
        }
        JSONObject selected = ready;
        // Cleared before staging, so a failed install is not offered again until a new check finds
        // it.
        ready = null;
        busy = true;
        execute(() -> {
            boolean failed = true;
            try {
                stageInstall(selected);
                failed = false;
            } catch (Exception ignored) {
                // Reported through the toast below.
            }
            boolean installFailed = failed;
            handler.post(() -> {
                busy = false;
                if (closed || !resumed) return;
                if (installFailed) {
                    Toast.makeText(activity,
                            "업데이트 설치를 준비하지 못했습니다. 다음에 다시 확인합니다.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                openConfirmation();
            });
        });
    }

    void stageInstall(JSONObject release) throws Exception {
        AppUpdates.install(activity, release);
    }

    void defer() {
        ready = null;
        dismiss();
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    boolean openConfirmation() {
        if (!resumed || closed) return false;
        // Launches the stored intent at most once per session id. Example: session 7, a stored
        // intent and launched-session 6 launch and record 7; a second call sees an empty intent
        // and returns false.
        int session = AppUpdates.prefs(activity).getInt("update-session", -1);
        String confirmation =
                AppUpdates.prefs(activity).getString("update-confirm", "");
        if (confirmation.isEmpty()) return false;
        if (session < 0 || AppUpdates.prefs(activity)
                .getInt("update-confirm-launched-session", -1) == session) {
            return false;
        }
        if (!AppUpdates.hasActiveSession(activity)) return false;
        try {
            // A parse error or a missing activity returns false with the prefs unchanged, so a
            // later call can retry.
            activity.startActivity(Intent.parseUri(confirmation, 0));
            AppUpdates.prefs(activity).edit().remove("update-confirm")
                    .putInt("update-confirm-launched-session", session).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void refreshVisible() {
        UpdateController controller = visible.get();
        if (controller != null) controller.handler.post(
                controller::openConfirmation);
    }

    /**
     * closed is set first so queued work sees it; shutdownNow interrupts a running job, and
     * removing callbacks drops results already posted.
     */
    void close() {
        closed = true;
        onPause();
        worker.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }
}
