package com.selrora.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensTheStartPageUnderTheBar() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity activity = controller.get();
        assertEquals("https://www.lumina.example/", shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(NavigationPolicy.internal(activity.web.getUrl()));
    }
}
