/*
 * Builds the document-picker intent for a WebView file input and filters the picker's result down
 * to content URIs that are handed back to the page. createIntent turns the page's accept types
 * into MIME filters and rejects capture and other modes. selectedUris gathers the returned URIs,
 * drops those that fail the scheme, provider-owner and read-grant checks, and passes the rest to
 * limited for de-duplication and the count cap.
 */
package com.selrora.webapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

final class WebFileChooser {
    /**
     * Caps both the clip items read and the URIs returned for multiple selection.
     */
    static final int MAX_FILES = 20;

    private WebFileChooser() {
    }

    /** Capture requests and modes other than open and open-multiple are rejected. */
    static Intent createIntent(WebChromeClient.FileChooserParams params) {
        // A null return means no picker intent is built.
        if (params == null || params.isCaptureEnabled()) return null;
        int mode = params.getMode();
        if (mode != WebChromeClient.FileChooserParams.MODE_OPEN
                && mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) return null;
        String[] requested = params.getAcceptTypes();
        LinkedHashSet<String> valid = new LinkedHashSet<>();
        if (requested != null) {
            for (String group : requested) {
                if (group == null) continue;
                // One accept entry may hold several comma-separated types; the set drops
                // duplicates and keeps first-seen order.
                for (String value : group.split(",")) {
                    String type = value.trim().toLowerCase(Locale.ROOT);
                    if (type.matches("[a-z0-9!#$&^_.+-]+/(?:[a-z0-9!#$&^_.+-]+|\\*)")) valid.add(type);
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (valid.size() == 1) intent.setType(valid.iterator().next());
        else {
            intent.setType("*/*");
            if (!valid.isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, valid.toArray(new String[0]));
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        return intent;
    }

    static Uri[] selectedUris(Context context, int result, Intent data, boolean multiple) {
        if (result != Activity.RESULT_OK || data == null) return null;
        ArrayList<Uri> selected = new ArrayList<>();
        // Both the single result URI and the clip items are collected; a URI present in both is
        // de-duplicated later in limited.
        if (data.getData() != null) selected.add(data.getData());
        ClipData clip = data.getClipData();
        if (clip != null) {
            // At most MAX_FILES clip items are read, so selected can hold MAX_FILES + 1 entries
            // before limiting.
            for (int i = 0; i < Math.min(clip.getItemCount(), MAX_FILES); i++) selected.add(clip.getItemAt(i).getUri());
        }
        ArrayList<Uri> safe = new ArrayList<>();
        for (Uri uri : selected) {
            if (uri == null || !"content".equals(uri.getScheme()) || uri.getUserInfo() != null) continue;
            String authority = uri.getAuthority();
            if (authority == null) continue;
            ProviderInfo provider;
            try {
                // A lookup that throws skips only this URI.
                provider = context.getPackageManager().resolveContentProvider(authority, 0);
            } catch (RuntimeException ignored) {
                continue;
            }
            // Only URIs this process has actually been granted read access to are accepted.
            boolean readGranted = context.checkUriPermission(uri, android.os.Process.myPid(),
                    android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
            if (provider == null || provider.applicationInfo == null) continue;
            // Rejects URIs served by a provider running under this app's own uid, and URIs without
            // a read grant for this process.
            if (isSafeUri(uri, context.getApplicationInfo().uid, provider.applicationInfo.uid, readGranted)) safe.add(uri);
        }
        return limited(safe, multiple);
    }

    /** Keeps structurally safe URIs, capped at MAX_FILES or at one for single selection. */
    static Uri[] limited(Iterable<Uri> candidates, boolean multiple) {
        // The LinkedHashSet removes repeated URIs while keeping the picked order.
        LinkedHashSet<Uri> values = new LinkedHashSet<>();
        if (candidates == null) return null;
        for (Uri uri : candidates) {
            if (!isStructurallySafe(uri)) continue;
            values.add(uri);
            // With single selection the loop stops at the first accepted URI.
            if (values.size() == (multiple ? MAX_FILES : 1)) break;
        }
        // An empty result comes back as null, not as an empty array.
        return values.isEmpty() ? null : values.toArray(new Uri[0]);
    }

    static boolean isStructurallySafe(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && uri.getUserInfo() == null;
    }

    static boolean isSafeUri(Uri uri, int ownerUid, int providerUid, boolean readGranted) {
        return isStructurallySafe(uri) && providerUid != ownerUid && readGranted;
    }
}
