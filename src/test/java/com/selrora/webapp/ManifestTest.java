/*
 * Checks against the packaged manifest that a text share and an https share link resolve to
 * MainActivity, and that the widget update broadcast for the app's package reaches InvestWidget.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();

    /**
     * Adds the default category, as an implicit start does, so only filters that declare it can
     * match; with no match the null result fails the test.
     */
    private String activityFor(Intent intent) {
        return packages.resolveActivity(intent.addCategory(Intent.CATEGORY_DEFAULT), 0).activityInfo.name;
    }

    @Test public void sharesDeepLinksAndTheWidgetReachTheApp() {
        assertEquals(MainActivity.class.getName(), activityFor(new Intent(Intent.ACTION_SEND).setType("text/plain")));
        assertEquals(MainActivity.class.getName(), activityFor(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://memo.lumina.example/share?text=%EB%A9%94%EB%AA%A8")).addCategory(Intent.CATEGORY_BROWSABLE)));
        // Takes the first receiver in package com.selrora.app that answers the widget update
        // action.
        assertEquals(InvestWidget.class.getName(), packages.queryBroadcastReceivers(
            new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage("com.selrora.app"), 0).get(0).activityInfo.name);
    }
}
