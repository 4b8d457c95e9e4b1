/*
 * Loads a bundled HTML page into a WebView and gives that page native access through the
 * JsInterface object registered as "app": Bluetooth LE, Wi-Fi, runtime permissions, speech, QR
 * scanning, plain HTTP fetches and APK installation. Calls from the page return at once with small
 * integer or string codes. Results that arrive later (BLE scan hits, connection changes,
 * notifications) are pushed back by app2JS into the page's app_callback, and QR results go to
 * getResponse. Shared mutable state ties the parts together: mgatt and tx for the BLE link,
 * scannerOpened and zXingScannerView for the scanner overlay, mFilePathCallback and
 * mCameraPhotoPath for file choosers, and wifi_scan_stat for Wi-Fi scans. onCreate must run before
 * any bridge call, because it sets mainWebView, MyAndroidUID and tts.
 */
package com.selsaro.garagedoors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Implementing ResultHandler lets scan() register the activity itself, so decoded QR text arrives
 * in handleResult.
 */
public class MainActivity extends Activity implements ZXingScannerView.ResultHandler {
    private WebView mainWebView;

    /**
     * Counts back presses made at the exit prompt in onBackPressed. A back press that navigates
     * history resets it to 0, and the press made while it is 1 finishes the activity.
     */
    private int dblbackpress = 0;
    /**
     * While true, speak() drops its text. Only speak_mute changes it.
     */
    private boolean tts_mute = false;

    TextToSpeech tts;

    /**
     * True while the scanner view and its back button are laid over the page. scanQR sets it
     * before building the view and backToWeb clears it, so a second scanQR while the overlay is
     * open returns true without adding another one.
     */
    public boolean scannerOpened = false;

    private ZXingScannerView zXingScannerView;
    /**
     * Built once in onCreate from ANDROID_ID. It is sent as the APK-UID header and returned by
     * GetUID, and it is null until onCreate has run.
     */
    private String MyAndroidUID;


    /**
     * These UUIDs are matched against the connected device's GATT table in onServicesDiscovered.
     * UART_UUID selects the service, TX_UUID the characteristic that btle_write writes, RX_UUID
     * the one whose notifications are enabled, and CLIENT_UUID the descriptor written on RX to
     * switch those notifications on.
     */
    public static UUID UART_UUID;
    public static UUID TX_UUID;
    public static UUID RX_UUID;
    public static UUID CLIENT_UUID;
    static {
        UART_UUID   = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
        TX_UUID   = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
        RX_UUID   = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
        CLIENT_UUID   = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Holds the scanner from the last btle_scan_start, so btle_scan_stop does nothing until a scan
     * has started.
     */
    private BluetoothLeScanner scanner;
    /**
     * Set when the connection callback reports connected and again in onDescriptorWrite if it is
     * empty. It is cleared on disconnect and by btle_disconnect, and btle_isConnected and
     * btle_write test it for null.
     */
    private BluetoothGatt mgatt;
    /**
     * The writable characteristic found during service discovery. It stays null when the UART
     * service is absent, in which case btle_write returns -1 even though a link exists.
     */
    private BluetoothGattCharacteristic tx;

    /**
     * Both request codes equal 1, as does the Bluetooth enable request. onActivityResult therefore
     * tells a chooser result apart from the others only by mFilePathCallback being non-null.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private final static int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Callback stored by the legacy openFileChooser overloads.
     */
    private ValueCallback<Uri> mUploadMessage = null;
    /**
     * Pending callback from onShowFileChooser. It is answered in onActivityResult, or with null
     * when a newer chooser request replaces it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * A "file:" URI string for the camera's temporary file, used when the camera returns no result
     * intent.
     */
    private String mCameraPhotoPath;
    /**
     * URI of the file that the legacy camera intent is told to write.
     */
    private Uri mCapturedImageURI = null;


    /**
     * Starts three background mechanisms, each in its own try block so that a failure in one does
     * not skip the others. It runs from onCreate, onResume and onPause, so it must tolerate being
     * called repeatedly.
     */
    public void StartBGRProc() {

        try {
            Intent intent = new Intent(this, ServiceClassName.class);
            startService(intent);
        } catch (java.lang.Throwable ignored) { }

        try {
            // With the KEEP policy, a "PUSH_NOTIFICATION" job that is still pending or running is
            // left alone, so repeated lifecycle calls do not queue duplicates.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushWorker.class).build();
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("PUSH_NOTIFICATION", ExistingWorkPolicy.KEEP, request);
        } catch (java.lang.Throwable ignored) { }

        try {
            // Repeats at the shortest period WorkManager allows. KEEP leaves an existing schedule
            // in place, so resuming the activity does not restart the period.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(PushWorker.class, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build();
            WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("PW_PUSH_NOTIFICATION", ExistingPeriodicWorkPolicy.KEEP, workRequest);
        } catch (Exception ignored) { }
    }

    /**
     * Delivers a string to the page's app_callback function as a single-quoted JavaScript literal.
     * Callers build JSON with double quotes, so only backslashes and single quotes need escaping.
     */
    private void app2JS(String data){

        /* escape backslashes and single quotes for the JS string literal */
       data = data.replace("\\", "\\\\").replace("'", "\\'");

        // Backslashes are doubled before quotes are escaped. In the reverse order the backslash
        // just added before a quote would be doubled too. Example: a'b\c becomes a\'b\\c, which
        // the JavaScript literal reads back as a'b\c.
        final String finalData = data;
        // evaluateJavascript must run on the UI thread, but callers run on Bluetooth callback
        // threads or the bridge thread, so the call is posted to the WebView's queue.
        mainWebView.post(() ->
          mainWebView.evaluateJavascript("javascript: app_callback('" + finalData + "')", null)
        );
    }

    /**
     * Receives scan hits while the scan started by btle_scan_start runs and forwards each one to
     * the page. The same object must be passed to stopScan, which is why it is a single shared
     * field.
     */
    private final ScanCallback leScanCallback =
            new ScanCallback() {

                @Override
                public void onScanResult (int callbackType, ScanResult result) {
                    // A device without a name makes getName return null, which the concatenation
                    // writes as the text null. Example output: {"BTLE_ScanResult":{ "name":
                    // "null","mac":"<address>","rssi":"-67"}}, with rssi sent as a string.
                    String data = "{\"BTLE_ScanResult\":{ \"name\": \"" + result.getDevice().getName() + "\",\"mac\":\""+result.getDevice().getAddress()+"\",\"rssi\":\"" + result.getRssi() + "\"}}";
                    app2JS( data);
                }
            };

    /**
     * One callback object serves every btle_connect. It runs on Bluetooth binder threads rather
     * than the UI thread and reports each event to the page through app2JS.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // mgatt is stored before discovery starts, so btle_isConnected reports 1 at once.
            // btle_write still returns -1 until discovery has filled in tx.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                /* CONNECT */

                mgatt = gatt;
                writeLine("Connected!");
                // Discovery is asynchronous: a true return only means it started, and the outcome
                // arrives in onServicesDiscovered.
                if (!gatt.discoverServices()) {
                    writeLine("Failed to start discovering services!");
                }

                String data = "{\"BTLE_ConnectionStateChange\": { \"state\":\"CONNECTED\", \"name\": \"" + gatt.getDevice().getName() +"\",\"mac\":\"" + gatt.getDevice().getAddress() + "\"}}" ;
                app2JS(data);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                /* DIS-CONNECT */
                gatt.close();
                // close has already released the client just above. Clearing both fields makes
                // btle_isConnected return 0 and btle_write return -1 until the next connection.
                mgatt = null;
                tx = null;

                String data = "{\"BTLE_ConnectionStateChange\": { \"state\":\"DISCONNECTED\", \"name\": \"" + gatt.getDevice().getName() +"\",\"mac\":\"" + gatt.getDevice().getAddress() + "\"}}" ;
                app2JS(data);

                writeLine("Disconnected!");
            }
            else {
                // Intermediate states such as connecting or disconnecting only reach writeLine,
                // which discards them, so the page hears nothing about them.
                writeLine("Connection state changed.  New state: " + newState);
            }
        }

        // Only passes each characteristic UUID to writeLine; it stores nothing.
        private void discoverCharacteristics(BluetoothGattService gattService) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                writeLine("Discovered UUID: " + gattCharacteristic.getUuid());
            }
        }

        // The UART lookup below runs even when status reports failure, using whatever services the
        // gatt object holds at that point.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // this will get called after the client initiates a BluetoothGatt.discoverServices() call
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeLine("Service discovery completed!");
                for (BluetoothGattService gattService : gatt.getServices()) {
                    writeLine("Found Service " + gattService.getUuid().toString());
                    discoverCharacteristics(gattService);
                }
            } else {
                writeLine("Service discovery failed with status: " + status);
            }

            // Without the UART service, tx stays null and no notifications are enabled, but the
            // link stays open and mgatt stays set.
            BluetoothGattService uart = gatt.getService(UART_UUID);
            if (uart == null) {
                writeLine("UART service not found!");
                return;
            }
            // tx is the only characteristic btle_write can use. It is stored before the RX setup
            // so that a failure in the steps below does not prevent writing.
            tx = uart.getCharacteristic(TX_UUID);
            BluetoothGattCharacteristic characteristic = uart.getCharacteristic(RX_UUID);
            // This only enables delivery on the phone side. The remote device starts sending
            // notifications only after the descriptor write below.
            boolean registered = gatt.setCharacteristicNotification(characteristic, true);

            if (!registered) {
                writeLine("Couldn't set notifications for RX characteristic!");
            }

            // Next update the RX characteristic's client descriptor to enable notifications.
            if (characteristic.getDescriptor(CLIENT_UUID) != null) {
                BluetoothGattDescriptor desc = characteristic.getDescriptor(CLIENT_UUID);
                // Writing ENABLE_NOTIFICATION_VALUE to the RX characteristic's CLIENT_UUID
                // descriptor asks the device to notify. The write completes asynchronously in
                // onDescriptorWrite.
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean result = gatt.writeDescriptor(desc);
                if (!result) {
                    writeLine("Couldn't write RX client descriptor value!");
                }
            } else {
                writeLine("Couldn't get RX client descriptor!");
            }
            }

        // Reports the status of the descriptor write to the page as a number in a string. 0 is
        // BluetoothGatt.GATT_SUCCESS, and any other value means the device rejected or failed the
        // write.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // If mgatt was cleared while the write was pending, for example by btle_disconnect,
            // this sets it again from the callback's gatt.
            if(mgatt == null) mgatt = gatt;

            String data = "{\"BTLE_DescriptorWrite\": { \"status\":\"" + status + "\", \"name\": \"" + gatt.getDevice().getName() +"\",\"mac\":\"" + gatt.getDevice().getAddress() + "\"}}";
            app2JS(data);
        }

        // Each RX notification becomes a BTLE_CharacteristicChanged event. getStringValue(0) turns
        // the characteristic's bytes, from offset 0, into text, which is placed in the data field.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            String data = "{\"BTLE_CharacteristicChanged\": { \"data\":\"" + characteristic.getStringValue(0) + "\", \"name\": \"" + gatt.getDevice().getName() +"\",\"mac\":\"" + gatt.getDevice().getAddress() + "\"}}";
            app2JS(data);
        }
    };

    /**
     * createTempFile adds a unique number between the prefix and ".jpg", so two calls within the
     * same second still get distinct names. It throws IOException when the public Pictures
     * directory cannot be written, and onShowFileChooser then drops the camera option.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }


    /**
     * Closing the scanner here releases the camera when the activity leaves the foreground.
     * Re-queuing background work is harmless because of the KEEP policies.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StartBGRProc();
        backToWeb();
    }

    /**
     * The scanner is also closed on resume, so returning to the app always shows the web page
     * rather than a stale camera overlay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        StartBGRProc();
        backToWeb();
    }

    /**
     * Tears down the overlay built by scan. It does nothing when scannerOpened is false, so
     * lifecycle methods can call it unconditionally.
     */
    private void backToWeb() {

        if (scannerOpened) {
            scannerOpened = false;
            zXingScannerView.stopCamera();  // Stop camera
            FrameLayout preview = findViewById(android.R.id.content);
            zXingScannerView.removeAllViews();
            // Child 0 of the content frame is the layout from setContentView. Removing from index
            // 1 to the end drops what addContentView added. Example: children [layout, scanner,
            // button] give removeViews(1, 2).
            preview.removeViews(1, preview.getChildCount() - 1);
            zXingScannerView = null;
        }
    }

    /**
     * The decoded text is Base64-encoded with NO_WRAP so that quotes, backslashes or newlines in a
     * QR code cannot break the JSON or the single-quoted JavaScript literal. Example: the text a"b
     * is sent as YSJi.
     */
    @Override
    public void handleResult(Result rawResult) {
        String cb_str = "{\"ACTION\":\"SCANNEDQR\",\"CALLBACK\":\""+ Base64.encodeToString(rawResult.getText().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) +"\"}";
        mainWebView.evaluateJavascript("getResponse('"+ cb_str +"')", null);

        // The overlay closes after the first result, so each scanQR yields at most one getResponse
        // call.
        this.backToWeb();
    }

    /**
     * Called from scanQR on the bridge thread. The view is constructed there, but it is attached,
     * configured and started inside runOnUiThread, because view changes must happen on the UI
     * thread.
     */
    public void scan (String button_text, int button_size) {
        // Overriding createViewFinderView swaps the library's default overlay for
        // CustomViewFinderView.
        zXingScannerView = new ZXingScannerView(getApplicationContext()) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };
        zXingScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.

        runOnUiThread(() -> {
            addContentView(zXingScannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Added after the scanner so it is drawn on top. With WRAP_CONTENT in the content
            // FrameLayout, it sits in the top-left corner.
            Button backButton = new Button(getApplicationContext() );
            addContentView(backButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            backButton.setText(button_text);
            // setTextSize with one argument takes scaled pixels, so scanQR() gives a 20sp label.
            backButton.setTextSize(button_size);
            backButton.setBackgroundColor(Color.TRANSPARENT);
            backButton.setTextColor(Color.WHITE);
            backButton.setOnClickListener(v -> backToWeb());

            // Limits decoding to QR codes, so other barcode types in view are ignored.
            List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
            formats.add(BarcodeFormat.QR_CODE);
            zXingScannerView.setFormats(formats);

            zXingScannerView.startCamera();  // Start camera
        });
    }

    /**
     * Returns the SSID only when the supplicant state maps to connected, obtaining an IP address,
     * or captive portal check. It returns "" when Wi-Fi is off or in any other state. getSSID
     * wraps UTF-8 names in double quotes, for example "Home" with its quotes, which is the form
     * wifi_del2ssid compares against.
     */
    public String getWifiName() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED ||
                        state == NetworkInfo.DetailedState.OBTAINING_IPADDR ||
                        state == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK) {
                    return wifiInfo.getSSID();
                }
            }
        }
        return "";
    }


    /**
     * Back moves through WebView history only while at least three earlier entries exist.
     * Otherwise it shows a toast, and the next press finishes the activity. When the WebView is
     * unfocused or has no history, default handling applies.
     */
    @Override
    public void onBackPressed()
    {
        if (mainWebView.isFocused()) {
            if (mainWebView.canGoBack()) {
                // canGoBackOrForward(-3) is false when fewer than three entries lie behind the
                // current one. Example: history [start, a, b] at b can only go back 2 steps, so
                // the exit prompt appears; [start, a, b, c] at c calls goBack to b.
                if (!mainWebView.canGoBackOrForward(-3)) {
                    // This is true on every press, so the toast also appears on the confirming
                    // second press, just before finish.
                    if (dblbackpress >= 0) {
                        Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
                    }
                    if (dblbackpress >= 1) {
                        super.onBackPressed();
                        this.finish();
                    } else {
                        // The first press at the prompt only raises the counter to 1. Any goBack
                        // below resets it, so an exit needs two presses in a row at the prompt.
                        dblbackpress++;
                    }
                } else {
                    mainWebView.goBack();
                    dblbackpress = 0;
                }

            }
            else {
                // With no history, default handling finishes the activity on the first press,
                // without the toast.
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Used once in onCreate to choose the WebView cache mode. A null active network counts as
     * offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Hashes the string's bytes in the platform default charset and appends each byte of the
     * digest in hex. Any exception yields "", so MyAndroidUID would then contain empty segments.
     */
    private String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            return hexString.toString();
        } catch (Throwable ex) {
            return "";
        }
    }

    /**
     * Handles certificate errors, rewrites navigations to add request headers, and falls back to
     * the bundled page on load errors.
     */
    private class MyCustomWebViewClient extends WebViewClient {

        /**
         * Lets the user decide whether to continue past a certificate error: Continue calls
         * proceed and Cancel calls cancel. The dialog is built with the application context. If
         * show throws, the request is cancelled, so the WebView is not left waiting for an answer.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler,SslError error) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
            String message = "Cannot Verify Server Identity. Would you like to continue anyway?";

            builder.setMessage(message)
                    .setPositiveButton("Continue", (dialog, id) -> handler.proceed())
                    .setNegativeButton("Cancel", (dialog, id) -> handler.cancel());
            AlertDialog dialog = builder.create();
            try{
                dialog.show();
            }
            catch(Exception e){
                /* the dialog could not be shown: cancel the request */
                handler.cancel();
            }
        }

        /**
         * Takes over every navigation that reaches this method and reloads it with extra headers.
         * Returning true stops the WebView from also loading the original request. Calls to
         * loadUrl made directly from code do not pass through here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Map<String, String> headerMap = new HashMap<>();

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // formatIpAddress reads the int low byte first, so 0x0101A8C0 becomes 192.168.1.1.
            // Without a Wi-Fi address the header reads 0.0.0.0.
            String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

            headerMap.put("APK-OS", "Android");
            headerMap.put("APK-LocalIPv4", ipAddress);
            // The SSID header keeps getSSID's surrounding double quotes, and is "" when not
            // connected.
            headerMap.put("APK-WiFiSSID", MainActivity.this.getWifiName());
            headerMap.put("APK-UID", MyAndroidUID);
            headerMap.put("APK-VER", BuildConfig.VERSION_NAME);
            view.loadUrl(url, headerMap);
            return true;
        }


        /**
         * On a load error the bundled local_test.html is shown instead; it is the same page
         * onCreate loads first.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.loadUrl("file:///android_asset/local_test.html");
        }
    }


    public class JsInterface {
        private WifiManager wifiManager;

        /**
         * 0 means no scan is pending, 1 means a scan is running, and 2 means results are ready or
         * startScan refused.
         */
        private int wifi_scan_stat = 0;

        /**
         * A one-shot receiver: it unregisters itself on the first scan-results broadcast and marks
         * the results as ready. wifi_scan registers it again for each new scan.
         */
        BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                unregisterReceiver(this);
                wifi_scan_stat = 2;
            }
        };

        /**
         * netCallback keeps the latest network request from wifi_conect2ssid so that the delete
         * methods can release it. wifiDefaultCallback is replaced on each
         * setWifiInterfaceAsDefault call.
         */
        ConnectivityManager.NetworkCallback netCallback = null;
        ConnectivityManager.NetworkCallback wifiDefaultCallback = null;

        /**
         * Returns -1 when the device has no Bluetooth adapter, 0 when it is off, and 1 when it is
         * on.
         */
        @JavascriptInterface
        public int btle_isEnabled() {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) return 0;
            }
            else {
                return -1;
            }
            return 1;
        }

        /**
         * Returns 1 once the system enable prompt is launched, without waiting for the user's
         * answer. It returns 0 when Bluetooth is already on and -1 without an adapter.
         */
        @JavascriptInterface
        public int btle_askEnabled() {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                    return 1;
                }
                return 0;
            }
            return -1;
        }

        /**
         * stopScan needs the same callback object that started the scan, which is why
         * leScanCallback is a shared field.
         */
        @JavascriptInterface
        public void btle_scan_stop() {
            if (scanner != null) scanner.stopScan(leScanCallback);
        }

        /**
         * Returns 0 when the adapter is off (after launching the enable prompt) or when no LE
         * scanner is available. It returns 1 once scanning runs. Hits then stream through
         * leScanCallback until btle_scan_stop or btle_connect.
         */
        @JavascriptInterface
        public int btle_scan_start() {
            writeLine("btle_scan_start");

            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

            // If Bluetooth is disabled, ask the user to enable it.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
                return 0;
            }

            scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                writeLine("btle_scan_start....");
                scanner.startScan(leScanCallback);
            } else {
                return 0;
            }

            return 1;
        }

        /**
         * Returns an empty string; scan hits reach the page only as BTLE_ScanResult callbacks
         * through app_callback.
         */
        @JavascriptInterface
        public String btle_scan_result() {

            return "";
        }

        /**
         * Reports 1 as soon as the connected callback has stored mgatt, whether or not service
         * discovery has finished.
         */
        @JavascriptInterface
        public int btle_isConnected() {
            if (mgatt != null) return 1;
            return 0;
        }

        /**
         * setValue(String) stores the string's bytes in tx. writeCharacteristic returns false when
         * the stack does not accept the write, for instance while another GATT operation is
         * pending, which gives 0. The result is 1 when the write was queued and -1 before the link
         * and tx exist.
         */
        @JavascriptInterface
        public int btle_write( String data) {

            if (mgatt != null && tx != null) {
                tx.setValue(data);
                return ( mgatt.writeCharacteristic(tx)?1 : 0 );
            } else return -1;
        }

        /**
         * data must be a device address in the colon-separated form that getRemoteDevice accepts;
         * other text makes that call throw. The scan is stopped first. The method returns 1
         * without waiting, and the outcome arrives later as BTLE_ConnectionStateChange.
         * autoConnect false requests a direct connection attempt.
         */
        @JavascriptInterface
        public int btle_connect(String data) {
            btle_scan_stop();
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(data);

            device.connectGatt(getApplicationContext(), false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            return 1;
        }

        /**
         * mgatt is cleared at once. The DISCONNECTED callback that follows closes the gatt object
         * and clears tx.
         */
        @JavascriptInterface
        public void btle_disconnect() {
            if (mgatt != null) mgatt.disconnect();
            mgatt = null;
        }

        @JavascriptInterface
        public String GetUID()  { return MyAndroidUID; }

        @JavascriptInterface
        public String GetAppVer()  { return BuildConfig.VERSION_NAME; }


        /**
         * Opens the URL in whatever app handles ACTION_VIEW, typically a browser. If no app
         * handles it, startActivity throws ActivityNotFoundException.
         */
        @JavascriptInterface
        public void loadexternal( String url) {

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);

        }

        /**
         * Saves the bytes to the app-specific external files directory and launches the package
         * installer. Only the last segment of path is used, so "dl/v2/app.apk" becomes app.apk,
         * and a null path gives update.apk. Returns 0 if writing fails and 1 once the installer is
         * started.
         */
        @JavascriptInterface
        public int apkinstall(String path, @Nullable byte[] data, int len)  {

            // Only prompts for the permission; the code continues at once without waiting for the
            // user's answer.
            if (!actPerm_check("android.permission.WRITE_EXTERNAL_STORAGE")) {
                actPerm_ask("android.permission.WRITE_EXTERNAL_STORAGE");
            }

            File apkFile = new File(getExternalFilesDir(null), "update.apk");
            if (path != null)  {
                apkFile = new File(getExternalFilesDir(null), new File(path).getName());
            }

            // Bytes are written only when data.length equals len. Otherwise the installer opens
            // whatever file already exists under that name.
            if (data != null &&  data.length == len) {
                try {
                    FileOutputStream fs = new FileOutputStream(apkFile);
                    fs.write(data);
                    fs.close();
                } catch (IOException e) {
                    return 0;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority packageName + ".fileprovider" must match a provider declared in the
            // manifest whose paths include this directory; otherwise getUriForFile throws. The
            // read-grant flag lets the installer open the file.
            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return 1;
        }


        /**
         * QUEUE_FLUSH discards speech that is playing or queued, so each call replaces the
         * previous utterance.
         */
        @JavascriptInterface
        public void speak(String data) {
            if (!tts_mute) {
                tts.speak(data, TextToSpeech.QUEUE_FLUSH, null);
            }
        }

        /**
         * Muting also stops the utterance in progress. Unmuting only lets later speak calls
         * through.
         */
        @JavascriptInterface
        public void speak_mute(boolean m) {
            if (m) {
                tts_mute = true;
                tts.stop();
            } else {
                tts_mute = false;
            }
        }

        /**
         * Maps the page's permission names, case-insensitively, to a check returning 1 or 0.
         * actPerm_check also launches the system request when a permission is missing, so a check
         * can show a dialog. LocationServices returns the GPS state (1, 0 or -1). Unmatched names
         * fall through to the install-permission check.
         */
        @JavascriptInterface
        public int perm_check(String data) {

            if (data.equalsIgnoreCase("IGNORE_BATTERY_OPTIMIZATIONS") || data.equalsIgnoreCase("backgroundactivity") || data.equalsIgnoreCase("Background Activity") || data.equalsIgnoreCase("Background_Activity")) {
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    return 0;
                }
                else {
                    return 1;
                }
            } else if (data.equalsIgnoreCase("Location") || data.equalsIgnoreCase("LocationFine") ) {
                return ( (actPerm_check("android.permission.ACCESS_FINE_LOCATION"))?1: 0 );
            } else if (data.equalsIgnoreCase("LocationCoarse") ) {
                return ( (actPerm_check("android.permission.ACCESS_COARSE_LOCATION"))?1: 0 );
            } else if (data.equalsIgnoreCase("LocationServices") ) {
                return actPerm_ask_GPS();
            } else if (data.equalsIgnoreCase("StorageWrite") ) {
                return ( (actPerm_check("android.permission.WRITE_EXTERNAL_STORAGE"))?1: 0 );

            } else if (data.equalsIgnoreCase("InstallAPK") ) {
                return ( (getPackageManager().canRequestPackageInstalls() )?1: 0);

            } else if (data.equalsIgnoreCase("Camera") ) {
                return ( (actPerm_check("android.permission.CAMERA"))?1: 0 );

            } else if (data.equalsIgnoreCase("POST_NOTIFICATIONS")|| data.equalsIgnoreCase("NOTIFICATIONS") ) {
                    return ((actPerm_check("android.permission.POST_NOTIFICATIONS")) ? 1 : 0);
            } else if (data.equalsIgnoreCase("RECORD_AUDIO")|| data.equalsIgnoreCase("RECORD")|| data.equalsIgnoreCase("VOICE") ) {
                return ( (actPerm_check("android.permission.RECORD_AUDIO"))?1: 0 );
                } else {
                return ( (getPackageManager().canRequestPackageInstalls())?1: 0);
            }
        }

        /**
         * Returns actPerm_ask's codes: 1 granted, 0 asked, -1 refused with no rationale after an
         * earlier request, and -2 on an exception. Unmatched names are passed through as raw
         * permission strings, for example android.permission.BLUETOOTH_SCAN.
         */
        @JavascriptInterface
        public int perm_ask(String data) {

            if (data.equalsIgnoreCase("IGNORE_BATTERY_OPTIMIZATIONS") || data.equalsIgnoreCase("backgroundactivity") || data.equalsIgnoreCase("Background Activity") || data.equalsIgnoreCase("Background_Activity")) {
                // Opens the system prompt to exempt this package from battery optimisation and
                // returns 1 without waiting for the user's choice.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return 1;
            } else if (data.equalsIgnoreCase("Location") || data.equalsIgnoreCase("LocationFine")) {
                return actPerm_ask("android.permission.ACCESS_FINE_LOCATION");
            } else if (data.equalsIgnoreCase("LocationCoarse") ) {
                return actPerm_ask("android.permission.ACCESS_COARSE_LOCATION");

            } else if (data.equalsIgnoreCase("StorageWrite") ) {
                return actPerm_ask("android.permission.WRITE_EXTERNAL_STORAGE");

            } else if (data.equalsIgnoreCase("InstallAPK") ) {
                return actPerm_ask("android.permission.REQUEST_INSTALL_PACKAGES");

            } else if (data.equalsIgnoreCase("Camera") ) {
                return actPerm_ask("android.permission.CAMERA");

            } else if (data.equalsIgnoreCase("POST_NOTIFICATIONS")|| data.equalsIgnoreCase("NOTIFICATIONS") ) {
                return actPerm_ask("android.permission.POST_NOTIFICATIONS");
            } else if (data.equalsIgnoreCase("RECORD_AUDIO")|| data.equalsIgnoreCase("RECORD")|| data.equalsIgnoreCase("VOICE") ) {
                return actPerm_ask("android.permission.RECORD_AUDIO");
            } else {
                return actPerm_ask(data);
            }

        }

        /**
         * Opens a settings screen for a known name and returns 1, or returns 0 for any other name.
         * Location and Camera both open this app's details page.
         */
        @JavascriptInterface
        public int perm_showsetting(String data) {
            if (data.equalsIgnoreCase("Location") || data.equalsIgnoreCase("Camera")) {
                actStart_APPpermission(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                return 1;
            }else if (data.equalsIgnoreCase("LocationServices") ) {
                actStart_APPpermission(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                return 1;
            }else if (data.equalsIgnoreCase("UnknownAPK") ) {
                actStart_APPpermission(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                return 1;
            }else {
                return 0;
            }
        }


        /**
         * Registers a callback that binds the whole process to a Wi-Fi network as soon as one
         * becomes available. An earlier callback is unregistered first, so at most one stays
         * registered from here.
         */
        private void setWifiInterfaceAsDefault() {
            ConnectivityManager connection_manager =  (ConnectivityManager)getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            try {
                if (wifiDefaultCallback != null) connection_manager.unregisterNetworkCallback(wifiDefaultCallback);
                wifiDefaultCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // After binding, every socket this process opens, including connect2url,
                        // goes over that Wi-Fi network even when it has no internet access. This
                        // lasts until wifi_del2netid or wifi_del2ssid unbinds it on Android 10 and
                        // later.
                        connection_manager.bindProcessToNetwork(network);
                    }
                };
                connection_manager.registerNetworkCallback(request.build(), wifiDefaultCallback);
            } catch (NullPointerException ignored) { }
        }

        /**
         * Returns 1 when a scan started and 2 when startScan refused. While a scan is still
         * running, a further call returns 1 without registering the receiver again.
         */
        @JavascriptInterface
        public int wifi_scan() {

            if(wifi_scan_stat == 1)
                return wifi_scan_stat;

            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            // The state is reset before the receiver is registered, so a broadcast arriving right
            // after registration can only move it on to 2.
            wifi_scan_stat = 0;
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            if (wifiManager.startScan()) { wifi_scan_stat = 1; }
            else { wifi_scan_stat = 2; }

             return wifi_scan_stat;
        }

        /**
         * Once results are ready, builds an object keyed by index, for example
         * {"0":{"ssid":"Home","freq":"2437","cap":"[WPA2-PSK-CCMP][ESS]","rssi":"-55"}}. An empty
         * list gives "{}". In state 0 a scan is started and "" returned; in state 1 "" is
         * returned, so the page polls.
         */
        @JavascriptInterface
        public String wifi_get_ssid() {
            if(wifi_scan_stat == 2) {
                List<android.net.wifi.ScanResult> resultList = wifiManager.getScanResults();
                StringBuilder resultData = new StringBuilder("{");
                int i=0;
                for (android.net.wifi.ScanResult scanResult : resultList) {
                    if (i > 0) {
                        resultData.append(",");
                    }
                    resultData.append("\"").append(i).append("\":{\"ssid\":\"").append(scanResult.SSID).append("\",\"freq\":\"").append(scanResult.frequency).append("\",\"cap\":\"").append(scanResult.capabilities).append("\",\"rssi\":\"").append(scanResult.level).append("\"}");
                    i++;
                }
                resultData.append("}");
                return resultData.toString();
            }
            // The state stays 2 after a read, so later calls return getScanResults again without a
            // new scan until wifi_scan resets it.
            if(wifi_scan_stat == 0) wifi_scan();
            return "";
        }

        /**
         * Lists saved networks as {"0":{"ssid":...}}. SSIDs keep the double quotes the
         * configuration stores, and a null list gives "".
         */
        @JavascriptInterface
        public String wifi_get_savessid() {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager.getConfiguredNetworks() != null) {
                int x = 0;
                StringBuilder resultData = new StringBuilder("{");
                for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                    if (x > 0) {
                        resultData.append(",");
                    }
                    resultData.append("\"").append(x).append("\":{\"ssid\":\"").append(wifiConfiguration.SSID).append("\"}");
                    x++;
                }
                resultData.append("}");
                return resultData.toString();
            }
            return "";
        }

        /**
         * Returns the DHCP gateway in dotted form, or "" when there is no gateway or no Wi-Fi
         * address. On success it also binds the process to Wi-Fi through
         * setWifiInterfaceAsDefault.
         */
        @JavascriptInterface
        public String wifi_get_connetgw() {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ipgateWay = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);

            if (wifiManager.getDhcpInfo().gateway == 0 || wifiManager.getConnectionInfo().getIpAddress() == 0) return "";

            setWifiInterfaceAsDefault();
            return ipgateWay;
        }

        /**
         * Returns this device's Wi-Fi address in dotted form, or "" without one. On success it
         * binds the process to Wi-Fi just as wifi_get_connetgw does.
         */
        @JavascriptInterface
        public String wifi_get_connetip() {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

            if (wifiManager.getConnectionInfo().getIpAddress() == 0) return "";

            setWifiInterfaceAsDefault();
            return ipAddress;
        }

        @JavascriptInterface
        public String wifi_get_conssid() {
            return getWifiName();
        }

        /**
         * Also refreshes the shared wifiManager field that wifi_get_ssid reads.
         */
        @JavascriptInterface
        public boolean wifi_isEnabled() {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled() ;
        }


        /**
         * On Android 10 and later it files a network request and returns -10. The system shows its
         * own approval UI, the connection is not awaited, and netCallback keeps the request alive
         * until a delete method releases it. On older versions it adds or reuses a saved
         * configuration and returns its network id, or -1.
         */
        @JavascriptInterface
        public int wifi_conect2ssid(String ssid, String key) {
            int networkId = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder();
                wifiNetworkSpecifierBuilder.setSsid(ssid);
                // An empty or null key asks for an open network; otherwise the key is used as a
                // WPA2 passphrase.
                if(key != null && !key.isEmpty())  {
                    wifiNetworkSpecifierBuilder.setWpa2Passphrase(key);
                }

                NetworkSpecifier specifier = wifiNetworkSpecifierBuilder.build();
                NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
                networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                networkRequestBuilder.setNetworkSpecifier(specifier);
                NetworkRequest request = networkRequestBuilder.build();

                netCallback = new ConnectivityManager.NetworkCallback(){
                    @Override
                    public void onAvailable(@NonNull Network network) { super.onAvailable(network);  }
                };

                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.requestNetwork(request, netCallback);
                networkId = -10;

            } else {

                WifiConfiguration conf = new WifiConfiguration();
                conf.status = WifiConfiguration.Status.ENABLED;
                // hiddenSSID makes the device probe for this SSID by name, so a network that does
                // not broadcast its name can still be joined.
                conf.hiddenSSID = true;
                // Legacy configurations need the SSID and key in double quotes, so Home is stored
                // as "Home" with quotes, matching what getConfiguredNetworks reports.
                conf.SSID = String.format("\"%s\"", ssid);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                if (key != null && !key.isEmpty()) {
                    conf.preSharedKey = String.format("\"%s\"", key);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                } else {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                networkId = wifiManager.addNetwork(conf);

                // addNetwork returns -1 when the configuration is rejected. The saved entry with
                // the same quoted SSID is then used; if several match, the last one wins.
                if (networkId == -1) {
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    if (list != null) {
                        for (WifiConfiguration saved : list) {
                            if (conf.SSID.equals(saved.SSID)) {
                                networkId = saved.networkId;
                            }
                        }
                    }
                }

                wifiManager.updateNetwork(conf);
                wifiManager.setWifiEnabled(true);
                wifiManager.disconnect();
                // Passing true disables every other saved network, so after the disconnect the
                // reconnect can join only this one.
                wifiManager.enableNetwork(networkId, true);
                wifiManager.reconnect();
            }
            return networkId;
        }

        /**
         * On Android 10 and later it first unbinds the process and releases the network request
         * from wifi_conect2ssid. It then disconnects, removes netId and reconnects, and returns 1
         * whatever those calls report.
         */
        @JavascriptInterface
        public int wifi_del2netid(int netId) {

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )  {

                ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
                if(netCallback != null) connectivityManager.unregisterNetworkCallback(netCallback);

            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            wifiManager.disconnect();

            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);

            wifiManager.reconnect();
            return 1;
        }

        /**
         * Removes the current connection if its SSID matches, then the first saved configuration
         * with the same SSID. Returns 1 only when a saved configuration matched, and 0 otherwise,
         * even if the current connection was dropped.
         */
        @JavascriptInterface
        public int wifi_del2ssid(String data) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )  {

                ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
                if(netCallback != null) connectivityManager.unregisterNetworkCallback(netCallback);
            }

            WifiConfiguration conf = new WifiConfiguration();
            // Quoting makes the value comparable with both getSSID and WifiConfiguration.SSID,
            // which report names inside double quotes.
            conf.SSID = String.format("\"%s\"", data);

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if(info != null && conf.SSID.equals(info.getSSID())) {
                int netId = info.getNetworkId();
                wifiManager.disconnect();

                wifiManager.disableNetwork(netId);
                wifiManager.removeNetwork(netId);

                wifiManager.reconnect();
            }

            if (wifiManager.getConfiguredNetworks() != null) {
                for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                    if (conf.SSID.equals(wifiConfiguration.SSID)) {
                        int netId =  wifiConfiguration.networkId;
                        wifiManager.disconnect();

                        wifiManager.disableNetwork(netId);
                        wifiManager.removeNetwork(netId);

                        wifiManager.reconnect();
                        return 1;
                    }
                }
            }

            return 0;
        }

        /**
         * Issues a GET and returns the body, "ERROR: <code>" for any status other than 200, or
         * "ERROR" when an IOException occurs. It runs on the bridge thread, so the page's call
         * blocks until the request finishes. If setWifiInterfaceAsDefault has bound the process,
         * the request uses Wi-Fi.
         */
        @JavascriptInterface
        public String connect2url(String data)  {

            String result;
            StringBuilder inputLine = new StringBuilder();
            HttpURLConnection connection = null;

            try {
                //Create a URL object holding our url
                URL myUrl = new URL(data);
                //Create a connection
                connection =(HttpURLConnection) myUrl.openConnection();
                // Reading the response code sends the request and waits for the status line.
                // Example: a 404 gives "ERROR: 404".
                int iResponseCode = connection.getResponseCode();
                if(iResponseCode == 200) {
                    //Get the inputstream
                    InputStream inputStream = connection.getInputStream();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream));

                    String line;
                    // readLine strips line breaks and the lines are appended without a separator,
                    // so a body of a, newline, b is returned as "ab".
                    while ((line = reader.readLine()) != null) {
                        inputLine.append(line);
                    }
                } else {
                    inputLine = new StringBuilder("ERROR: " + iResponseCode);
                }
                result= inputLine.toString();
            } catch (IOException e) {
                result = "ERROR";
            } finally {
                // disconnect runs in finally, so the connection is released after both success and
                // failure.
                if (connection != null) connection.disconnect();
            }

            return result;
        }




        // scanner
        @JavascriptInterface
        public boolean scanQR(String button_text, int button_size) {


            // Opens the scanner only when the camera permission is already granted; it does not
            // request it. The return value says whether the overlay is open now, so false means
            // permission is missing.
            if (!scannerOpened) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    scannerOpened = true;
                    scan(button_text, button_size);
                }
            }
            return scannerOpened;

        }

        @JavascriptInterface
        public boolean scanQR() {
            // Default label and a 20sp text size for the back button.
            return scanQR( "<  BACK", 20);
        }


    }

    /**
     * Discards its text, so every status message passed to it in the Bluetooth and scanner code
     * goes nowhere.
     */
    private void writeLine(CharSequence text) {
        // logging is disabled
    }

    /**
     * Handles media permission requests from pages and both the current and legacy file chooser
     * callbacks.
     */
    private class MyWebChromeClient extends WebChromeClient {
        // grant the camera and microphone to the app's own site only
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Grants every requested resource only when the requesting origin's host equals the
            // host of GetNotification.MainURL; any other origin is denied.
            if (Uri.parse(GetNotification.MainURL).getHost().equals(request.getOrigin().getHost()))
                request.grant(request.getResources());
            else
                request.deny();
        }

        /**
         * Offers a chooser for images with an optional camera entry and stores the callback until
         * onActivityResult answers it. Returning true tells the WebView that the callback will be
         * answered.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // An earlier pending request is answered with null first, so the page's previous
            // chooser is closed before the new callback is stored.
            if(mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ignored) {
                    // Error occurred while creating the File
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The "file:" prefix makes the stored string parseable by Uri.parse in
                    // onActivityResult. EXTRA_OUTPUT tells the camera to write the photo into this
                    // file.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // The camera is offered only when a temporary file was created, and the gallery picker
            // is always offered.
            Intent[] intentArray = (takePictureIntent != null)? new Intent[]{takePictureIntent} : new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            return true;

        }


        // legacy WebView file chooser
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            File file = new File(imageStorageDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
            mCapturedImageURI = Uri.fromFile(file); // save to the private variable

            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }

        /**
         * Forwards with an empty accept type, so all overloads end in the two-argument form.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }


        /**
         * The capture hint is dropped; the two-argument form always offers both the camera and the
         * picker.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

    }

    /**
     * Scanner overlay that draws nothing and sets the framing rectangle to the whole view.
     */
    static class CustomViewFinderView extends ViewFinderView {
        public CustomViewFinderView(Context context) {
            super(context);
            // A non-square finder lets the framing rectangle follow the view's shape instead of
            // being forced square.
            setSquareViewFinder(false);
        }

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * No mask and no laser are drawn, leaving the camera preview uncovered.
         */
        @Override
        public void drawViewFinderMask(Canvas canvas) { }

        @Override
        public void drawViewFinderBorder(Canvas canvas) {
            Rect frame = getFramingRect();
            // Calls set on the rectangle that getFramingRect returns, giving it the view's full
            // width and height. The border method draws nothing itself.
            frame.set (0, 0  , getWidth() , getHeight());

        }

        @Override
        public void drawLaser(Canvas canvas) {  }

    }

    /**
     * Shutting down speech releases the text-to-speech engine before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }

    /**
     * Prepares the window, derives MyAndroidUID, configures the WebView and registers the bridge
     * before the first load, then starts background work and text-to-speech.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* display cutout and system UI flags (API 28+) */

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // NEVER keeps content out of any display cutout. Immersive sticky hides the
                // navigation bar until the user swipes it back.
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception ex) {  }

        setContentView(R.layout.main);

        @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String idHash = md5("ID: "+androidId);
        String hashCodeHash = md5("HC: "+androidId.hashCode());

        // The UID is three MD5 hex digests joined by "-". The third is the MD5 of the first two
        // concatenated, which a receiver can recompute to check the other two.
        MyAndroidUID = idHash + "-" + hashCodeHash +  "-" + md5("CS: "+ idHash + hashCodeHash);

        mainWebView = findViewById(R.id.mainWebView);
        mainWebView.setImportantForAutofill( View.IMPORTANT_FOR_AUTOFILL_NO);
        mainWebView.setWebViewClient(new MyCustomWebViewClient());
        mainWebView.setWebChromeClient(new MyWebChromeClient());

        // The name "app" is the global the page calls. It is registered before loadUrl so that the
        // first page already sees it.
        mainWebView.addJavascriptInterface(new JsInterface(), "app");

        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setTextZoom(100);
        webSettings.setSupportZoom(false);

        /* check if no NETWORK --> go to Cache */
        if (!isNetworkAvailable()) { // loading offline
            // Offline, the cache is used even when stale, falling back to the network only when
            // nothing is cached.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);

        /* set cross domain cookie */
        CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);

        StartBGRProc();

        // The start page is always the bundled asset. Navigations it triggers pass through
        // shouldOverrideUrlLoading and gain the APK-* headers.
        mainWebView.loadUrl("file:///android_asset/local_test.html");

        // Initialisation is asynchronous. The language is set to US English only when the engine
        // reports it did not fail.
        tts = new TextToSpeech(getApplicationContext(), status -> {
            if (status != TextToSpeech.ERROR) {
                tts.setLanguage(Locale.US);
            }
        });

    }

    /**
     * When the permission is missing, it also launches the system request and records in the
     * activity's preferences, under the permission string, that it was asked for. The result
     * reflects the state before that request, so a grant shows up only on a later call.
     */
    public boolean actPerm_check (String permission)  {
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 111);
            getPreferences(MODE_PRIVATE).edit().putBoolean(permission, true).apply();
        }

        return permissionState == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Returns 1 when granted, 0 when a request was just made, -1 when the permission was asked for
     * before and the system shows no rationale, which in practice means "don't ask again", and -2
     * on any exception.
     */
    public int actPerm_ask (String permission) {
        try  {
            // Read before actPerm_check, which sets this flag; read afterwards it would always be
            // true and a first request would wrongly return -1.
            boolean askedBefore = getPreferences(MODE_PRIVATE).getBoolean(permission, false);
            if (!actPerm_check (permission)) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, 111);   /* 0: not granted yet, asked again */
                    return 0;
                } else {
                    return askedBefore ? -1 : 0;   /* 0: asked for the first time; -1: denied, no rationale to show ("don't ask again") */
                }
            }
            return 1;
        } catch ( java.lang.Throwable e){
            return -2;
        }
    }



    /**
     * Returns 1 when the GPS location provider is on, 0 when it is off, and -1 if the lookup
     * throws.
     */
    public int actPerm_ask_GPS()  {
        try  {
            LocationManager lm = (LocationManager) getSystemService( Context.LOCATION_SERVICE);
            return (( lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) ? 1:0)  ;
        } catch ( java.lang.Throwable e){
            return -1;
        }
    }


    /**
     * Opens the given settings screen in a new task. A failure such as no matching screen is
     * swallowed.
     */
    public void actStart_APPpermission (String act_intent) {
        try  {
            Intent intent = new Intent(act_intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Every action except the location source settings gets a package: URI for this app.
            // Example: ACTION_MANAGE_UNKNOWN_APP_SOURCES opens this app's own install toggle.
            if (Objects.equals(act_intent, Settings.ACTION_APPLICATION_DETAILS_SETTINGS) ) {
                intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            } else if ( ! Objects.equals(act_intent, Settings.ACTION_LOCATION_SOURCE_SETTINGS) ) {
                intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            }

            this.startActivity(intent);

        } catch ( java.lang.Throwable e){
        }
    }


    /**
     * Answers the pending onShowFileChooser callback. Other results, including Bluetooth enable
     * requests with the same code, reach the default handler only when no file callback is
     * pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // A camera given EXTRA_OUTPUT usually returns no data intent, so the path saved in
                // onShowFileChooser is used instead.
                if(intent == null ) {
                    if(mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // A cancelled chooser gives null, which tells the WebView nothing was chosen. Clearing
            // the field stops the next onShowFileChooser from answering this callback a second
            // time.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }

        else
            super.onActivityResult(requestCode, resultCode, intent);
    }
}
