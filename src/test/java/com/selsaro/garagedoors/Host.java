package com.selsaro.garagedoors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import push.PushServer;

/** Does the phone's part: its ANDROID_ID, the start-up that the manifest's provider runs, the launcher. */
final class Host {
    static final String ANDROID_ID = "9774d56d682e549c";

    private Host() {
    }

    /** A new process: the app's provider starts WorkManager afresh. */
    static void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Robolectric keeps static fields from an earlier test, a phone's new process does not.
        clear(AppInitializer.class, "sInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Boots and starts MainActivity as the launcher does. */
    static ActivityController<MainActivity> launch() throws Exception {
        boot();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The bridge `app` that MainActivity gives the page in web. */
    static MainActivity.JsInterface bridge(WebView web) {
        return (MainActivity.JsInterface) shadowOf(web).getJavascriptInterface("app");
    }

    /** The push stand-in on iot.example's port, with the key that the build made. */
    static PushServer pushServer() throws Exception {
        return new PushServer(System.getProperty("push.keystore"), 443);
    }
}
