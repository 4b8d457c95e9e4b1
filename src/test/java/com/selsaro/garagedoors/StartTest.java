package com.selsaro.garagedoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The start: MainActivity as the launcher opens it on a phone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchLoadsLocalPageAndStartsPolling() throws Exception {
        MainActivity activity = Host.launch().get();

        WebView web = activity.findViewById(R.id.mainWebView);
        assertEquals("file:///android_asset/local_test.html", shadowOf(web).getLastLoadedUrl());
        MainActivity.JsInterface app = (MainActivity.JsInterface) shadowOf(web).getJavascriptInterface("app");
        assertNotNull(app);
        assertTrue(app.GetUID(), app.GetUID().matches("[0-9a-f]+-[0-9a-f]+-[0-9a-f]+"));

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ServiceClassName.class.getName(), service.getComponent().getClassName());

        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("PUSH_NOTIFICATION").get();
        assertEquals(1, work.size());
    }
}
