package com.selrora.webapp;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

final class NotesInputConnection extends InputConnectionWrapper {
    /**
     * receive returns true to take the URI, and it must then run release once it no longer needs
     * read access.
     */
    interface Receiver { boolean receive(Uri uri, Runnable release); }
    private final Receiver receiver;

    /**
     * Passing false fixes the wrapped target, so setTarget cannot replace it later.
     */
    NotesInputConnection(InputConnection target, Receiver receiver) { super(target, false); this.receiver = receiver; }

    @Override public boolean commitContent(InputContentInfo info, int flags, Bundle options) {
        if (info == null || !info.getDescription().hasMimeType("image/*") || !"content".equals(info.getContentUri().getScheme())) return false;
        boolean granted = false;
        try {
            // Permission is requested only when the IME set the grant flag. If the request throws,
            // the content is refused before the receiver sees it.
            if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) { info.requestPermission(); granted = true; }
        } catch (Exception ignored) { return false; }
        // The lambda needs an effectively final copy of the flag.
        boolean finalGranted = granted;
        try {
            // On acceptance, releasing becomes the receiver's job. A false result or an exception
            // falls through to the release below.
            if (receiver.receive(info.getContentUri(), () -> { if (finalGranted) info.releasePermission(); })) return true;
        } catch (Exception ignored) {}
        if (granted) info.releasePermission();
        return false;
    }

    @Override public boolean performPrivateCommand(String action, Bundle data) {
        // Any other private command passes straight to the wrapped connection. Both the AndroidX
        // and the older support-library command names are handled.
        if (!"androidx.core.view.inputmethod.InputConnectionCompat.COMMIT_CONTENT".equals(action) && !"android.support.v13.view.inputmethod.InputConnectionCompat.COMMIT_CONTENT".equals(action)) return super.performPrivateCommand(action, data);
        if (data == null) return false;
        // Bundle keys use the same namespace as the action that arrived.
        String prefix = action.startsWith("android.support.") ? "android.support.v13.view.inputmethod.InputConnectionCompat." : "androidx.core.view.inputmethod.InputConnectionCompat.";
        ResultReceiver result = data.getParcelable(prefix + "CONTENT_RESULT_RECEIVER");
        boolean success = false;
        try {
            Uri uri = data.getParcelable(prefix + "CONTENT_URI");
            ClipDescription description = data.getParcelable(prefix + "CONTENT_DESCRIPTION");
            // This path grants no URI permission here, so the release callback does nothing.
            if (uri != null && "content".equals(uri.getScheme()) && description != null && description.hasMimeType("image/*")) success = receiver.receive(uri, () -> {});
        } catch (Exception ignored) { success = false; } finally { if (result != null) result.send(success ? 1 : 0, null); }
        return success;
    }
}
