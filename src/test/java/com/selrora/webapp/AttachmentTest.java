/*
 * Drives the attachment flow end to end under Robolectric. A download from a notes page must open
 * the create-document screen with the suggested name and, once a document comes back, fill it with
 * the stubbed body. The second half checks three things: an .apk path is refused, tapping a .zip
 * link also opens the screen with application/zip, and cancelling leaves the chosen document
 * empty.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    @After public void close() {
        Site.close();
    }

    @Test public void anAttachmentIsSavedWhereTheUserChooses() throws Exception {
        Site.signIn();
        Site.stub("www/notes/files/report.pdf", "%PDF report body");
        MainActivity activity = Site.launch();
        Site.open(activity, "https://www.lumina.example/notepad/app/?tab=notes");
        // The download listener is the entry point for the first attachment, and its declared PDF
        // type is kept.
        shadowOf(activity.web).getDownloadListener().onDownloadStart("https://www.lumina.example/notes/files/report.pdf",
            "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 16);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("report.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Files.put("chosen.pdf", new byte[0]);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        // The save runs on the executor, so the test waits for the success toast before reading
        // the file.
        Site.await(() -> "첨부 파일을 저장했어요.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("%PDF report body", new String(Files.read("chosen.pdf"), StandardCharsets.UTF_8));

        assertFalse(AttachmentDownload.allowed("https://www.lumina.example/notes/files/app.apk"));
        // A tap on a .zip link reaches the same save screen through the WebView client.
        Site.client(activity).shouldOverrideUrlLoading(activity.web, Site.tap("https://www.lumina.example/notes/files/plan-v2.zip"));
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("plan-v2.zip", again.getStringExtra(Intent.EXTRA_TITLE));
        // application/zip is the type MimeTypeMap gives for the zip extension.
        assertEquals("application/zip", again.getType());
        Uri untouched = Files.put("untouched.pdf", new byte[0]);
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, new Intent().setData(untouched));
        // A cancelled result starts no download; the pause gives any stray save time to appear
        // before the length check.
        Thread.sleep(300);
        assertEquals(0, Files.read("untouched.pdf").length);
    }
}
