package com.selsaro.garagedoors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import push.PushServer;

/** What MainActivity offers the user and the page through the bridge `app`, on a phone that Robolectric stands in for. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Kept so qrScannerCoversThePageAndHandsTheCodeOn can pause the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private MainActivity.JsInterface app;

    @Before
    public void setUp() throws Exception {
        controller = Host.launch();
        activity = controller.get();
        web = activity.findViewById(R.id.mainWebView);
        app = Host.bridge(web);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksCarryTheAppHeadersAndErrorsBringBackTheLocalPage() {
        // Returning true means the app loads the link itself, adding its own headers.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://iot.example/doors"));
        assertEquals("https://iot.example/doors", shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals("Android", headers.get("APK-OS"));
        assertEquals("0.0.0.0", headers.get("APK-LocalIPv4"));
        assertEquals("", headers.get("APK-WiFiSSID"));
        assertEquals(app.GetUID(), headers.get("APK-UID"));
        assertEquals(app.GetAppVer(), headers.get("APK-VER"));
        // The header values are the same ones the bridge hands the page, and the version is the
        // build's version name.
        assertEquals(BuildConfig.VERSION_NAME, app.GetAppVer());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "another phone");
        // A second activity started after ANDROID_ID changed reports a different UID, so the UID
        // depends on that setting.
        WebView other = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.mainWebView);
        assertNotEquals(app.GetUID(), Host.bridge(other).GetUID());

        // Error code -2, WebViewClient.ERROR_HOST_LOOKUP, swaps the page for the local asset.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://iot.example/doors");
        assertEquals("file:///android_asset/local_test.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sslErrorAsks() {
        // Slot 0 records proceed and slot 1 records cancel.
        boolean[] answer = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = true;
            }

            @Override
            public void cancel() {
                answer[1] = true;
            }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Each SSL error opens its own dialog: the positive button proceeds, and the negative one,
        // on a second error, cancels.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the clicks' posted work before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer[0] && answer[1]);
    }

    /** The history depth and the focus that a phone's WebView answers and Robolectric's does not. */
    @Implements(WebView.class)
    public static class ShadowPhoneWebView extends ShadowWebView {
        /**
         * The WebView this shadow stands behind.
         */
        @RealObject
        private WebView real;

        @ForType(ViewGroup.class)
        interface ViewGroupReflector {
            @Direct
            boolean requestFocus(int direction, Rect previouslyFocusedRect);
        }

        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            return reflector(ViewGroupReflector.class, real).requestFocus(direction, previouslyFocusedRect);
        }

        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // Judged from the shadow's history. With four entries and the current at index 3,
            // steps -1 gives 2, which is true; at index 0, steps -1 gives -1, which is false.
            WebBackForwardList history = copyBackForwardList();
            int index = history.getCurrentIndex() + steps;
            return index >= 0 && index < history.getSize();
        }
    }

    @Test
    @Config(shadows = ShadowPhoneWebView.class)
    public void backKeyGoesBackOrExitsOnTheSecondPress() {
        // Robolectric's WebView takes no size, and so no focus, until it is given one
        web.setRight(320);
        // 320 by 470 is enough for requestFocusFromTouch to take focus.
        web.setBottom(470);
        web.requestFocusFromTouch();
        // Four entries, with "d" current.
        for (String page : new String[] {"a", "b", "c", "d"}) {
            shadowOf(web).pushEntryToHistory("https://iot.example/" + page);
        }
        activity.onBackPressed();
        // While the focused WebView can go back, the back key goes back once in history.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        activity.onBackPressed();
        // The next press only shows the toast and does not finish.
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // A press right after the toast finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifi() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Off at first, so that wifi_scan can be seen switching it on.
        wifi.setWifiEnabled(false);
        assertFalse(app.wifi_isEnabled());
        ScanResult door = new ScanResult();
        door.SSID = "Door-AP";
        door.frequency = 2412;
        door.capabilities = "[WPA2-PSK]";
        door.level = -50;
        shadowOf(wifi).setScanResults(List.of(door));
        // wifi_scan returns 1 and turns Wi-Fi on, but its results are not there yet.
        assertEquals(1, app.wifi_scan());
        assertTrue(app.wifi_isEnabled());
        assertEquals("", app.wifi_get_ssid());
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the results come as a JSON object keyed by index, with every
        // field as a string.
        assertEquals("{\"0\":{\"ssid\":\"Door-AP\",\"freq\":\"2412\",\"cap\":\"[WPA2-PSK]\",\"rssi\":\"-50\"}}", app.wifi_get_ssid());

        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        // An empty DhcpInfo and no connection give empty SSID, IP and gateway.
        assertEquals("", app.wifi_get_conssid());
        assertEquals("", app.wifi_get_connetip());
        assertEquals("", app.wifi_get_connetgw());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.23"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100000a; // 10.0.0.1
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counted before the getters, so that only the callbacks the bridge adds are measured.
        int callbacks = shadowOf(connectivity).getNetworkCallbacks().size();
        // The SSID comes back wrapped in double quotes.
        assertEquals("\"Home\"", app.wifi_get_conssid());
        assertEquals("10.0.0.23", app.wifi_get_connetip());
        assertEquals("10.0.0.1", app.wifi_get_connetgw());
        // one callback makes the Wi-Fi the process's network, however often the page asks
        assertEquals(callbacks + 1, shadowOf(connectivity).getNetworkCallbacks().size());

        // -10 here both with a password and for an open network; each call registers one more
        // network callback, which makes three with the getters' one.
        assertEquals(-10, app.wifi_conect2ssid("Door-AP", "secret123"));
        assertEquals(-10, app.wifi_conect2ssid("Door-AP", ""));
        assertEquals(callbacks + 3, shadowOf(connectivity).getNetworkCallbacks().size());

        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Garage\"";
        int garage = wifi.addNetwork(saved);
        saved.SSID = "\"Office\"";
        wifi.addNetwork(saved);
        // Saved networks come keyed by index, each SSID as stored, quotes included.
        assertEquals("{\"0\":{\"ssid\":\"\"Garage\"\"},\"1\":{\"ssid\":\"\"Office\"\"}}", app.wifi_get_savessid());
        assertEquals(1, app.wifi_del2netid(garage));
        // Garage is already gone by id, so 0; Office matches without its quotes, so 1.
        assertEquals(0, app.wifi_del2ssid("Garage"));
        assertEquals(1, app.wifi_del2ssid("Office"));
        assertEquals("{}", app.wifi_get_savessid());
    }

    @Test
    public void permissions() {
        // Names are matched without regard to case: "Camera" and "camera" both mean the camera
        // permission.
        assertEquals(0, app.perm_check("Camera"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(1, app.perm_check("camera"));
        // Already granted, so asking returns 1 without a request.
        assertEquals(1, app.perm_ask("Camera"));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // VOICE maps to RECORD_AUDIO; with a rationale to show, the ask returns 0 and requests the
        // permission.
        assertEquals(0, app.perm_ask("VOICE"));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // the first ask shows the dialog; after that, no rationale means "don't ask again"
        assertEquals(0, app.perm_ask("Location"));
        assertEquals(-1, app.perm_ask("Location"));

        // Location opens this package's details screen, LocationServices opens the location source
        // settings with no data, and a name outside these returns 0.
        assertEquals(1, app.perm_showsetting("Location"));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertEquals(1, app.perm_showsetting("LocationServices"));
        settings = nextStarted();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertNull(settings.getData());
        assertEquals(0, app.perm_showsetting("Contacts"));
    }

    @Test
    public void speechAndMute() {
        app.speak("Door open");
        // Speech goes through the activity's tts field.
        assertEquals("Door open", shadowOf(activity.tts).getLastSpokenText());
        app.speak_mute(true);
        // Muting stops speech in progress and drops later text, so nothing is spoken until
        // unmuted.
        assertTrue(shadowOf(activity.tts).isStopped());
        shadowOf(activity.tts).clearLastSpokenText();
        app.speak("Door closed");
        assertNull(shadowOf(activity.tts).getLastSpokenText());
        app.speak_mute(false);
        app.speak("Door closed");
        assertEquals("Door closed", shadowOf(activity.tts).getLastSpokenText());
    }

    @Test
    public void qrScannerCoversThePageAndHandsTheCodeOn() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Without the camera permission the scanner is not opened, and the content keeps its
        // single child.
        assertFalse(app.scanQR());
        assertEquals(1, content.getChildCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(app.scanQR());
        // The open scanner adds two views over the page.
        assertEquals(3, content.getChildCount());
        activity.handleResult(new Result("door-7", null, null, BarcodeFormat.QR_CODE));
        // The scanned text reaches the page through getResponse, encoded in CALLBACK, and the
        // scanner's views are removed.
        assertEquals("getResponse('{\"ACTION\":\"SCANNEDQR\",\"CALLBACK\":\"ZG9vci03\"}')", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(1, content.getChildCount());

        assertTrue(app.scanQR("Back", 12));
        // Clicking the last view added by the overload with a label and a number closes the
        // scanner.
        content.getChildAt(2).performClick();
        assertEquals(1, content.getChildCount());
        assertTrue(app.scanQR());
        // Pausing the activity also closes an open scanner.
        controller.pause();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void fileChooserAndWebPermissions() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Starts as an empty array, so a null later proves the callback was called.
        Uri[][] chosen = {{}};
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;

        assertTrue(chrome.onShowFileChooser(web, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled choice hands the page null.
        assertNull(chosen[0]);

        // a phone with a camera app: the chooser offers a photo into Pictures
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chrome.onShowFileChooser(web, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With a camera app present, the chooser's first initial intent is a capture whose output
        // file lies in the public Pictures folder.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), new File(output.getPath()).getParent());
        Uri photo = Uri.parse("content://media/external/images/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        // An OK result with data hands the page that one URI.
        assertArrayEquals(new Uri[] {photo}, chosen[0]);

        String[][] granted = {null};
        chrome.onPermissionRequest(cameraRequest("https://other.example/", granted));
        // A request from another origin is denied.
        assertArrayEquals(new String[0], granted[0]);
        chrome.onPermissionRequest(cameraRequest(GetNotification.MainURL, granted));
        // A request from MainURL's origin gets video capture granted.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);
    }

    /** A page's request for the camera; granted receives what is granted, an empty array when denied. */
    private static PermissionRequest cameraRequest(String origin, String[][] granted) {
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                // Every request from this helper asks for the camera alone.
                return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = resources;
            }

            @Override
            public void deny() {
                granted[0] = new String[0];
            }
        };
    }

    @Test
    public void connect2url() throws Exception {
        PushServer server = Host.pushServer().reply("door list").start();
        try {
            // The response body comes back as the result; a path the server does not know gives
            // "ERROR: 404".
            assertEquals("door list", app.connect2url(GetNotification.MainURL + GetNotification.PushPath));
            assertEquals("ERROR: 404", app.connect2url(GetNotification.MainURL + "nothing"));
        } finally {
            server.stop();
        }
        // With the server stopped, the call gives "ERROR" with no status code.
        assertEquals("ERROR", app.connect2url(GetNotification.MainURL + GetNotification.PushPath));
    }

    @Test
    public void externalLinksAndApkInstall() throws Exception {
        app.loadexternal("https://iot.example/manual");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // External links open in another app through ACTION_VIEW.
        assertEquals("https://iot.example/manual", view.getDataString());

        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        // With no path and a declared size of 4 for three bytes, the call still returns 1 and
        // leaves no update.apk in the external files folder.
        assertEquals(1, app.apkinstall(null, new byte[] {1, 2, 3}, 4));
        assertFalse(apk.exists());
        // a path that the page names stays in the app's own folder for downloads
        File elsewhere = new File(activity.getFilesDir(), "update.apk");
        assertEquals(1, app.apkinstall(elsewhere.getPath(), new byte[] {1, 2, 3}, 3));
        // The named file is not created in the app's private files folder.
        assertFalse(elsewhere.exists());
        // One started activity is passed over before the installer's intent.
        nextStarted();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads it through the app's provider: Android 7 and later refuse a file:// URI
        assertEquals(ContentResolver.SCHEME_CONTENT, install.getData().getScheme());
        // Creating the provider lets the content resolver open the URI, and the three bytes
        // written come back.
        Robolectric.buildContentProvider(FileProvider.class).create();
        assertArrayEquals(new byte[] {1, 2, 3}, activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }
}
