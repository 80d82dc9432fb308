/*
 * Runs a bounded polling loop on the main looper for one workbench context, sending probes through
 * the host until a ready answer arrives or the limit passes. refresh starts a fresh wait when the
 * context changes, tick re-checks eligibility, probes and reschedules itself, result consumes
 * matching answers, and stop clears everything. These calls share the tracked context, pending
 * request id, status and start times. The status is shown only after the grace period.
 */
package com.selrora.webapp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.UUID;

/**
 * Bounded recovery wait for the code workbench: probes the page periodically, shows a status after
 * a grace period and stops polling once the limit is reached.
 */
final class CodeResumeMonitor {
    static final long GRACE_MS = 15_000;
    static final long LIMIT_MS = 60_000;
    static final long POLL_MS = 2_000;

    interface Host {
        boolean foreground();
        String topUrl();
        BrowserNavigation.Snapshot snapshot();
        boolean probe(String contextId, String requestId);
        void show(String contextId, String state);
        void hide();
    }

    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private String contextId;
    private String requestId;
    private String state = "waiting";
    private long startedAt;
    private long requestStartedAt;
    private boolean complete;

    CodeResumeMonitor(Host host) {
        this.host = host;
    }

    /**
     * A new wait starts only when the snapshot's context differs from the tracked one, so repeated
     * calls for the same context leave the running loop alone. A null tracked context always
     * counts as different.
     */
    void refresh() {
        BrowserNavigation.Snapshot snapshot = host.snapshot();
        boolean eligible = host.foreground()
                && NavigationPolicy.selroraPage(host.topUrl())
                && !NavigationPolicy.authentication(host.topUrl())
                && ServiceFrameAccess.codeWorkbenchCandidate(snapshot);
        if (!eligible) {
            stop();
            return;
        }
        if ((!snapshot.contextId.equals(contextId) || !complete) && !snapshot.contextId.equals(contextId)) {
            begin(snapshot.contextId);
        }
    }

    private void begin(String nextContextId) {
        // Removing any queued tick first keeps a single loop running when a context switch cuts
        // off an earlier wait.
        handler.removeCallbacks(tick);
        contextId = nextContextId;
        requestId = null;
        state = "waiting";
        startedAt = SystemClock.elapsedRealtime();
        requestStartedAt = 0;
        complete = false;
        host.hide();
        handler.post(tick);
    }

    private void tick() {
        BrowserNavigation.Snapshot snapshot = host.snapshot();
        boolean eligible = host.foreground()
                && ServiceFrameAccess.codeWorkbenchCandidate(snapshot)
                && contextId.equals(snapshot.contextId)
                && NavigationPolicy.selroraPage(host.topUrl())
                && !NavigationPolicy.authentication(host.topUrl());
        if (!eligible) {
            stop();
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        // Past the limit the status stays visible, no further tick is queued and the wait is
        // marked complete.
        if (elapsed >= LIMIT_MS) {
            if (elapsed >= GRACE_MS) host.show(contextId, state);
            handler.removeCallbacks(tick);
            requestId = null;
            complete = true;
            return;
        }
        // A probe without an answer for six seconds is abandoned so a new one can be sent.
        if (requestId != null && SystemClock.elapsedRealtime() - requestStartedAt >= 6_000) requestId = null;
        if (requestId == null && ServiceFrameAccess.codeWorkbench(snapshot)) {
            requestId = UUID.randomUUID().toString();
            requestStartedAt = SystemClock.elapsedRealtime();
            // A probe the host could not send is cleared, so the next tick retries at once instead
            // of waiting out the six seconds.
            if (!host.probe(contextId, requestId)) requestId = null;
        }
        if (elapsed >= GRACE_MS) host.show(contextId, state);
        long remaining = Math.min(POLL_MS, LIMIT_MS - elapsed);
        // Before the grace period the delay is also capped to land on it. At 14 000 ms elapsed the
        // next tick comes after 1 000 ms, not 2 000. At 59 000 ms it comes after 1 000 ms, so the
        // last tick meets the limit.
        long nextDelay = elapsed < GRACE_MS ? Math.min(remaining, GRACE_MS - elapsed) : remaining;
        handler.postDelayed(tick, nextDelay);
    }

    /**
     * Answers that do not match the pending request and context return false, so stale or repeated
     * replies are ignored. Losing the foreground or the workbench stops the whole wait.
     */
    boolean result(String resultContextId, String resultRequestId, String status, boolean ready) {
        if (requestId == null || !requestId.equals(resultRequestId) || !contextId.equals(resultContextId)) return false;
        BrowserNavigation.Snapshot snapshot = host.snapshot();
        if (!host.foreground() || !ServiceFrameAccess.codeWorkbench(snapshot) || !contextId.equals(snapshot.contextId)) {
            stop();
            return false;
        }
        // Clearing the id lets the next tick send a new probe immediately.
        requestId = null;
        // Only an "ok" with a ready editor ends the wait; the same status without one maps to
        // "blank".
        if ("ok".equals(status) && ready) {
            handler.removeCallbacks(tick);
            complete = true;
            host.hide();
            return true;
        }
        state = switch (status) {
            case "auth" -> "auth";
            case "http" -> "http";
            case "offline" -> "offline";
            default -> ready ? "waiting" : "blank";
        };
        if (SystemClock.elapsedRealtime() - startedAt >= GRACE_MS) host.show(contextId, state);
        return true;
    }

    void stop() {
        handler.removeCallbacks(tick);
        contextId = null;
        requestId = null;
        startedAt = 0;
        requestStartedAt = 0;
        state = "waiting";
        complete = false;
        host.hide();
    }
}
