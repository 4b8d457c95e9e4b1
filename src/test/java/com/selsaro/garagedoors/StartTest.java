/*
 * Launches MainActivity under Robolectric and checks what start-up does: the WebView loads the
 * bundled local page with a JavaScript bridge whose UID is three dash-joined hex groups, a service
 * is started, and one job is queued under each of two unique work names.
 */
package com.selsaro.garagedoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity as the launcher opens it on a phone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchLoadsLocalPageAndStartsPolling() throws Exception {
        MainActivity activity = Host.launch().get();

        WebView web = activity.findViewById(R.id.mainWebView);
        assertEquals("file:///android_asset/local_test.html", shadowOf(web).getLastLoadedUrl());
        MainActivity.JsInterface app = Host.bridge(web);
        assertNotNull(app);
        // The UID doubles as the failure message, so a mismatch such as "3f-a0" shows the value.
        assertTrue(app.GetUID(), app.GetUID().matches("[0-9a-f]+-[0-9a-f]+-[0-9a-f]+"));

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ServiceClassName.class.getName(), service.getComponent().getClassName());

        WorkManager workManager = WorkManager.getInstance(activity);
        // get() waits on the future; a size other than one fails.
        assertEquals(1, workManager.getWorkInfosForUniqueWork("PUSH_NOTIFICATION").get().size());
        assertEquals(1, workManager.getWorkInfosForUniqueWork("PW_PUSH_NOTIFICATION").get().size());
    }
}
