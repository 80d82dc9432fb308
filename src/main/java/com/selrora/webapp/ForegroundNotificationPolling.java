/*
 * Repeatedly runs the foreground notification refresh while started. A self-rescheduling tick on
 * the handler launches a refresh on the executor every 30 seconds, and a network callback asks for
 * an immediate run when a new validated network appears. The refresh result is posted back to the
 * handler, which clears the running flag, schedules the next ongoing refresh and calls updated.
 * Requests that arrive during a refresh are folded into one rerun afterwards; start registers the
 * callback and runs at once, and stop cancels the tick and unregisters the callback.
 */
package com.selrora.webapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.Executor;

/**
 * Foreground scheduler for notification refresh.
 */
final class ForegroundNotificationPolling {
    static final long INTERVAL_MS = 30_000L;
    /**
     * Spacing between ongoing refreshes after a success; after a failure they are retried in 60
     * seconds instead.
     */
    static final long ONGOING_INTERVAL_MS = 300_000L;
    private final Context context;
    private final Handler handler;
    private final Executor executor;
    private final Runnable updated;
    private final ConnectivityManager connectivity;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            // Cancelling its own pending copy first keeps at most one tick queued. The tick
            // reschedules itself even when a refresh is already running or notifications are off.
            handler.removeCallbacks(this);
            if (!running && SelroraNotifications.enabled(context)) {
                running = true;
                // nextOngoingAt starts at 0, so the first tick after construction always requests
                // the ongoing refresh.
                boolean ongoingDue = SystemClock.elapsedRealtime() >= nextOngoingAt
                        || SelroraNotifications.ongoingRefreshDue(context, System.currentTimeMillis());
                executor.execute(() -> {
                    boolean healthy = false;
                    try {
                        healthy = SelroraNotifications.refreshForeground(context, ongoingDue);
                    } finally {
                        // A failed refresh still finishes the cycle and retries ongoing work sooner.
                        boolean succeeded = healthy;
                        // Results are applied on the handler, so running and nextOngoingAt change
                        // on the same thread as the tick. Example: a success at elapsed time T
                        // sets the next ongoing refresh to T+300000, and a failure sets it to
                        // T+60000.
                        handler.post(() -> {
                            if (ongoingDue) {
                                nextOngoingAt = SystemClock.elapsedRealtime() + (succeeded
                                        ? ONGOING_INTERVAL_MS : 60_000L);
                            }
                            // running is cleared even after stop, so a later start can launch a
                            // refresh; updated and the rerun are skipped while stopped.
                            running = false;
                            if (active) {
                                updated.run();
                                if (repeatAfterCurrent) {
                                    repeatAfterCurrent = false;
                                    requestNow();
                                }
                            }
                        });
                    }
                });
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };
    private ConnectivityManager.NetworkCallback callback;
    private Network validatedNetwork;
    private boolean running;
    private boolean active;
    private boolean repeatAfterCurrent;
    private long nextOngoingAt;

    ForegroundNotificationPolling(Context context, Handler handler, Executor executor, Runnable updated) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.executor = executor;
        this.updated = updated;
        // This may be null, in which case registerNetwork skips callback registration and polling
        // runs on the timer alone.
        connectivity = context.getSystemService(ConnectivityManager.class);
    }

    void start() {
        // A second start while active does nothing. Otherwise the network callback is registered
        // before the first tick is posted.
        if (active) return;
        active = true;
        registerNetwork();
        requestNow();
    }

    void stop() {
        active = false;
        repeatAfterCurrent = false;
        handler.removeCallbacks(tick);
        // The field is cleared before unregistering, so callback runnables already posted see a
        // different callback and return. An exception from unregistering is ignored. A refresh
        // already on the executor still completes, but it only resets running.
        ConnectivityManager.NetworkCallback previous = callback;
        callback = null;
        validatedNetwork = null;
        if (previous != null) {
            try {
                connectivity.unregisterNetworkCallback(previous);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void requestNow() {
        if (!active) return;
        // While a refresh is in flight, the request is remembered and replayed once the refresh
        // finishes. Otherwise any queued tick is replaced by one posted now, which restarts the
        // 30-second spacing.
        if (running) {
            repeatAfterCurrent = true;
            return;
        }
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Requires both the internet capability and validation.
     */
    private static boolean usable(NetworkCapabilities capabilities) {
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void registerNetwork() {
        if (connectivity == null) return;
        try {
            Network active = connectivity.getActiveNetwork();
            // Seeding with the current network, when it is usable, stops that network's first
            // capability callback from causing a second immediate refresh after start.
            validatedNetwork = usable(connectivity.getNetworkCapabilities(active)) ? active : null;
            // The one-element array lets the callback compare itself with the callback field, so
            // callbacks left over from an earlier start/stop cycle are ignored.
            final ConnectivityManager.NetworkCallback[] self = new ConnectivityManager.NetworkCallback[1];
            ConnectivityManager.NetworkCallback next = new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    boolean nowUsable = usable(capabilities);
                    handler.post(() -> {
                        if (!ForegroundNotificationPolling.this.active || callback != self[0]) return;
                        // Only a change to a different usable network triggers a refresh. Repeated
                        // capability updates for the same network do not, and losing usability
                        // just forgets the network.
                        if (nowUsable && !network.equals(validatedNetwork)) {
                            validatedNetwork = network;
                            requestNow();
                        } else if (!nowUsable && network.equals(validatedNetwork)) {
                            validatedNetwork = null;
                        }
                    });
                }

                @Override public void onLost(Network lost) {
                    handler.post(() -> {
                        if (callback == self[0] && lost.equals(validatedNetwork)) validatedNetwork = null;
                    });
                }
            };
            self[0] = next;
            callback = next;
            // From N onward the default network is tracked; before that, any network with the
            // internet capability is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivity.registerDefaultNetworkCallback(next);
            } else {
                connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), next);
            }
        } catch (RuntimeException ignored) {
            // On failure no callback is kept, and polling relies on the timer alone.
            callback = null;
        }
    }
}
