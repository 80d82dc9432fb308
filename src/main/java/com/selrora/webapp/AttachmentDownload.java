/*
 * Lets the user save an allowed attachment link into a document they pick, in two steps. choose
 * checks the URL, picks a MIME type and file name, opens the create-document screen under REQUEST
 * and remembers the URL in pendingUrl. The activity must then pass that screen's answer to result.
 * result takes and clears pendingUrl, reads the cookie for the URL on the calling thread and hands
 * the copy to the executor. save streams the HTTP body into the chosen document, and the outcome
 * is shown as a toast back on the UI thread. A second choose before result overwrites pendingUrl,
 * so only one save waits at a time.
 */
package com.selrora.webapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Saves a note attachment from the app page where the user chooses: the system's create-document
 * screen (request code 11), then a download on the executor with the site's session cookie.
 */
final class AttachmentDownload {
    static final int REQUEST = 11;
    private final Activity activity;
    private final ExecutorService io;
    /**
     * URL waiting for the create-document answer; set only after the screen has started, and
     * cleared by the next result call whatever that call's outcome.
     */
    private String pendingUrl;

    AttachmentDownload(Activity activity, ExecutorService io) {
        this.activity = activity;
        this.io = io;
    }

    /** Only file paths on the app's own https origin, never .apk (NavigationPolicy.internal). */
    static boolean allowed(String url) {
        // A URL that parse returns null for is refused before its path is read. The path test
        // folds case and allows one trailing slash, so /notes/files/report.pdf and /x/a.JPG/ pass
        // while /notes/files/app.apk fails.
        URI uri = NavigationPolicy.parse(url);
        return uri != null && NavigationPolicy.selroraPage(url) && NavigationPolicy.internal(url)
            && !NavigationPolicy.authentication(url)
            && uri.getPath().toLowerCase(Locale.ROOT)
                .matches(".*\\.(?:md|json|txt|xml|pdf|png|jpe?g|gif|webp|svg|zip|cpp|js|css)/?$");
    }

    void choose(String url, String contentDisposition, String mimeType) {
        // A refused link is dropped without feedback: no screen opens and pendingUrl keeps any
        // earlier value.
        if (!allowed(url)) return;
        // A generic type would replace the link's own extension, so the extension's type is used.
        String type = mimeType == null || mimeType.isEmpty() || "application/octet-stream".equals(mimeType)
            ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)) : mimeType;
        // If the extension gives no type either, the generic type goes to the screen. The
        // suggested title is guessed from the URL, the Content-Disposition header and the type,
        // e.g. report.pdf from attachment; filename="report.pdf".
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type == null ? "application/octet-stream" : type)
            .putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, contentDisposition, type));
        try {
            activity.startActivityForResult(intent, REQUEST);
            // Set only after the start call returns, so a start that throws does not record this
            // URL.
            pendingUrl = url;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "파일을 저장할 앱을 찾지 못했어요.", Toast.LENGTH_SHORT).show();
        }
    }

    void result(int resultCode, Intent data) {
        // Read and cleared first, so a cancelled or repeated result can never start the same
        // download twice.
        String url = pendingUrl;
        pendingUrl = null;
        Uri target = data == null ? null : data.getData();
        if (url == null || resultCode != Activity.RESULT_OK || target == null) return;
        String cookie = CookieManager.getInstance().getCookie(url);
        try {
            // save blocks on the network, so it runs on io, and the toast is posted back to the UI
            // thread. If io has been shut down, the save is skipped and no toast appears.
            io.execute(() -> {
                boolean saved = save(url, cookie, target);
                activity.runOnUiThread(() -> Toast.makeText(activity,
                    saved ? "첨부 파일을 저장했어요." : "첨부 파일을 저장하지 못했어요. 다시 시도해 주세요.",
                    Toast.LENGTH_LONG).show());
            });
        } catch (RejectedExecutionException closed) {
        }
    }

    private boolean save(String url, String cookie, Uri target) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the cookie never leaves the app host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // Any status other than 200, including a redirect that was not followed, fails before
            // the target document is opened, so the document is left untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = activity.getContentResolver().openOutputStream(target, "w")) {
                // A null stream from the content resolver counts as a failure.
                if (output == null) return false;
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1; both streams close when the try
                // block ends.
                for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            }
            return true;
        } catch (Exception e) {
            // Every exception becomes false, whether a connect timeout after 10 s, a read timeout
            // after 30 s, a malformed URL or a write error, so the caller only learns saved or not
            // saved.
            return false;
        } finally {
            // disconnect runs on every path, including the early returns.
            if (connection != null) connection.disconnect();
        }
    }
}
