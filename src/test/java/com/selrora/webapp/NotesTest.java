/*
 * Exercises how content reaches the notepad page. Shared files and deep links land in the
 * IncomingShares inbox, the page is asked about each share, and its answer removes it. Files are
 * served back through the WebView client's request interception, sealed memo links are opened or
 * refused, keyboard images attach to the open note, and a page's file input is fed by the system
 * pickers. Site launches the activity in each test and closes it afterwards.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    @After public void close() {
        Site.close();
    }

    /**
     * Notepad app on its notes tab; a launch with a share loads this URL.
     */
    private static final String APP = "https://www.lumina.example/notepad/app/?tab=notes";

    /**
     * Builds a new IncomingShares each call, so polling sees whatever the activity has stored
     * since.
     */
    private static List<JSONObject> inbox(Activity activity) {
        return new IncomingShares(activity).pending();
    }

    @Test public void sharedFilesLandInTheInboxAreServedAndLeaveWhenSaved() throws Exception {
        // Two provider files in one SEND_MULTIPLE with a wildcard type; they become a single inbox
        // entry, not two.
        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(
            Files.put("a.txt", "first".getBytes(StandardCharsets.UTF_8)),
            Files.put("b.txt", "second".getBytes(StandardCharsets.UTF_8))));
        MainActivity activity = Site.launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        Site.await(() -> inbox(activity).size() == 1);
        assertEquals(APP, shadowOf(activity.web).getLastLoadedUrl());
        Site.open(activity, APP);
        JSONObject share = inbox(activity).get(0);
        // Each file of an entry carries a site-relative url, and intercepting a request for it on
        // the main host serves that file's bytes, here the second file's.
        String url = share.getJSONArray("files").getJSONObject(1).getString("url");
        WebResourceResponse served = Site.client(activity).shouldInterceptRequest(activity.web,
            Site.tap("https://www.lumina.example" + url));
        assertEquals("second", new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
        // The app then evaluates a script naming the share id; answering its callback with the
        // JSON string saved removes the entry.
        Site.await(() -> String.valueOf(shadowOf(activity.web).getLastEvaluatedJavascript()).contains(share.optString("id")));
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"saved\"");
        Site.await(() -> inbox(activity).isEmpty());

        // A zero-byte file is refused: a toast says the shared file could not be read, and nothing
        // is added.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Files.put("empty.txt", new byte[0])));
        Site.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("공유 파일을 읽지 못했어요"));
        assertTrue(inbox(activity).isEmpty());
    }

    @Test public void deepLinksAreCapturedOnceAndOutgoingLinksOpenTheChooser() throws Exception {
        // Custom-scheme link with its text in the query; the inbox entry's text is that parameter
        // decoded.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sample-notepad://share?text=%EC%95%88%EB%85%95"));
        MainActivity activity = Site.launch(link);
        Site.await(() -> inbox(activity).size() == 1);
        assertEquals("안녕", inbox(activity).get(0).getString("text"));
        // The same link delivered again adds nothing, while an https link with its text in the
        // fragment adds a second entry, so the count goes 1, 1, 2.
        activity.onNewIntent(new Intent(link));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://memo.lumina.example/share#text=memo")));
        Site.await(() -> inbox(activity).size() == 2);

        Site.open(activity, APP);
        // An outgoing link wraps the URL to share in its url parameter; the client consumes the
        // load and opens a chooser around a send intent with that URL as its text.
        String outgoing = "sample-notepad://outgoing?url=" + Uri.encode("https://memo.lumina.example/share#text=hi");
        assertTrue(Site.client(activity).shouldOverrideUrlLoading(activity.web, Site.tap(outgoing)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://memo.lumina.example/share#text=hi", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Seals text for a memo link. The key is read from NoteLinkCrypto's private hex KEY field, two
     * hex digits per byte for 32 bytes. AES-GCM runs with a random 12-byte nonce, a 128-bit tag
     * and fixed associated data, and the result is v1. followed by unpadded URL-safe Base64 of the
     * nonce and then the ciphertext with its tag.
     */
    private static String encrypt(String text) throws Exception {
        Field field = NoteLinkCrypto.class.getDeclaredField("KEY");
        field.setAccessible(true);
        String hex = (String) field.get(null);
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) key[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD("selrora-memo-link:v1".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[12 + sealed.length];
        System.arraycopy(nonce, 0, all, 0, 12);
        System.arraycopy(sealed, 0, all, 12, sealed.length);
        return "v1." + Base64.encodeToString(all, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Test public void anEncryptedLinkOpensAndATamperedOneIsRefused() throws Exception {
        String sealed = encrypt("비밀 메모");
        MainActivity activity = Site.launch(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://memo.lumina.example/share#" + sealed)));
        Site.await(() -> inbox(activity).size() == 1);
        assertEquals("비밀 메모", inbox(activity).get(0).getString("text"));
        // In unpadded Base64 the second-to-last character always holds six data bits, while the
        // last may hold unused low bits, so swapping A and B there is sure to change a sealed byte
        // and fail the tag check.
        char last = sealed.charAt(sealed.length() - 2);
        String tampered = sealed.substring(0, sealed.length() - 2) + (last == 'A' ? 'B' : 'A') + sealed.charAt(sealed.length() - 1);
        // The tampered copy arrives through the custom scheme's m parameter; a toast says the memo
        // link could not be read, and the inbox keeps only the first entry.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sample-notepad://share?m=" + tampered)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("메모 링크를 읽지 못했어요"));
        assertEquals(1, inbox(activity).size());
    }

    @Test public void aKeyboardImageIsCapturedForTheOpenNote() throws Exception {
        MainActivity activity = Site.launch();
        String note = "0b6f8f4e-1d2c-4a5b-9c8d-7e6f5a4b3c2d";
        Site.open(activity, APP + "#" + note);
        // notesInputConnection wraps a plain connection; committing a PNG through it is accepted,
        // and the image lands in the inbox tagged with the note id taken from the open URL's
        // fragment.
        EditorInfo editor = new EditorInfo();
        InputConnection connection = activity.notesInputConnection(new BaseInputConnection(activity.web, true), editor);
        Uri image = Files.put("photo.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        assertTrue(connection.commitContent(new InputContentInfo(image,
            new ClipDescription("image", new String[] {"image/png"})), 0, null));
        Site.await(() -> inbox(activity).size() == 1);
        assertEquals(note, inbox(activity).get(0).getString("noteId"));
    }

    @Test public void aPagesFileInputGetsThePickedDocuments() throws Exception {
        MainActivity activity = Site.launch();
        Site.open(activity, "https://www.lumina.example/account/");
        // A one-slot array, so the callback lambda can store what it is handed.
        Uri[][] handed = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> handed[0] = value;
        // Single-file image picking; createIntent returns null, so the picker intent the test
        // later reads is not built from these params.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // On an ordinary page the chooser is accepted at once, a picker starts for a result, and
        // an OK result with one URI reaches the callback as a one-element array.
        assertTrue(shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, callback, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Files.put("picked.png", new byte[] {1});
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, handed[0]);

        // On the inbox tab the app first asks the page by script; answering true lets it start the
        // document picker with ACTION_OPEN_DOCUMENT.
        Site.open(activity, "https://www.lumina.example/notepad/app/?tab=inbox");
        assertTrue(shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, callback, params));
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Intent documents = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
        shadowOf(activity).receiveResult(documents, Activity.RESULT_OK,
            new Intent().setData(Files.put("inbox.txt", "받은 파일".getBytes(StandardCharsets.UTF_8))));
        // After the pick, a script asks for inboxFilesStatus; answering unknown leads to a
        // delivery script that carries the file's url.
        Site.await(() -> String.valueOf(shadowOf(activity.web).getLastEvaluatedJavascript()).contains("inboxFilesStatus"));
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"unknown\"");
        String delivered = shadowOf(activity.web).getLastEvaluatedJavascript();
        // The greedy lead-in captures the last url value in the script, and JSON-escaped slashes
        // are undone, so "url":"\/api\/selrora-app-picker\/x" gives /api/selrora-app-picker/x.
        String url = delivered.replaceAll("(?s).*\"url\":\"([^\"]+)\".*", "$1").replace("\\/", "/");
        assertTrue(url, url.startsWith("/api/selrora-app-picker/"));
        WebResourceResponse served = Site.client(activity).shouldInterceptRequest(activity.web,
            Site.tap("https://www.lumina.example" + url));
        assertEquals("받은 파일", new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
    }
}
