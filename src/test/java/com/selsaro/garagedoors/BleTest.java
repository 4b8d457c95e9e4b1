/*
 * Tests the page bridge's Bluetooth LE calls against Robolectric's shadow adapter, scanner and
 * GATT, with one remote device at a fixed MAC. Each test launches MainActivity through Host, takes
 * the bridge that the activity puts on its WebView, and switches the shadow adapter on before
 * calling the btle_* methods. Results reach the page as "javascript: app_callback(...)" strings
 * posted to the main looper, and nextCallback runs that looper until the WebView's last evaluated
 * script changes. Return codes are 1 for done, 0 when the adapter is off (with an enable request
 * started), and -1 when Bluetooth is unsupported or there is nothing to write to.
 */
package com.selsaro.garagedoors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** The door's BLE UART as the page drives it through the bridge; Robolectric stands in for the radio and the door. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * The remote device's address; every expected callback string ends with it.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    private MainActivity activity;
    private WebView web;
    private MainActivity.JsInterface app;
    private BluetoothAdapter adapter;
    private BluetoothDevice door;

    @Before
    public void setUp() throws Exception {
        activity = Host.launch().get();
        web = activity.findViewById(R.id.mainWebView);
        app = Host.bridge(web);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadow adapter hands back this device for any connect by MAC, and its name is the
        // one the callbacks report.
        door = adapter.getRemoteDevice(MAC);
        shadowOf(door).setName("Door");
        // Runs the tasks queued by the launch, so a script posted during start-up is not mistaken
        // for a test's callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's next app_callback call: the main looper's tasks run one by one until it comes. */
    private String nextCallback() {
        // Change is judged by equality. A callback identical to the one before it looks like no
        // change, and then the loop runs on until the looper is idle.
        String last = shadowOf(web).getLastEvaluatedJavascript();
        // Stopping when the looper is idle makes a missing callback fail the assertion with the
        // old script instead of hanging.
        while (Objects.equals(last, shadowOf(web).getLastEvaluatedJavascript()) && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private void assertEnableRequested() {
        // getNextStartedActivity consumes the start, so each call checks one request.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void enabledStates() {
        // With the adapter on, nothing needs asking, so btle_askEnabled returns 0.
        assertEquals(1, app.btle_isEnabled());
        assertEquals(0, app.btle_askEnabled());

        shadowOf(adapter).setEnabled(false);
        assertEquals(0, app.btle_isEnabled());
        // With the adapter off, btle_askEnabled returns 1 and starts the system's enable request.
        assertEquals(1, app.btle_askEnabled());
        assertEnableRequested();

        // Set through a static on the shadow; both calls then report -1.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-1, app.btle_isEnabled());
        assertEquals(-1, app.btle_askEnabled());
    }

    @Test
    public void scanReportsResultsEscapedForThePage() {
        assertEquals(1, app.btle_scan_start());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(door).setName("Bob's \\ door");
        // The scan callback registered with the shadow scanner is called directly with an RSSI of
        // -60, as the radio would call it.
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(0, new ScanResult(door, null, -60, 0));
        // The name sits inside a single-quoted JavaScript string, so it is escaped: Bob's \ door
        // becomes Bob\'s \\ door.
        assertEquals("javascript: app_callback('{\"BTLE_ScanResult\":{ \"name\": \"Bob\\'s \\\\ door\",\"mac\":\"" + MAC + "\",\"rssi\":\"-60\"}}')", nextCallback());

        app.btle_scan_stop();
        // Stopping the scan unregisters its callback from the scanner.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(false);
        assertEquals(0, app.btle_scan_start());
        assertEnableRequested();
    }

    @Test
    public void connectByMacWithoutScanToADeviceWithoutUart() {
        // Connects by MAC with no scan before it; the door's first GATT is the one the bridge
        // opened.
        assertEquals(1, app.btle_connect(MAC));
        shadowOf(shadowOf(door).getBluetoothGatts().get(0)).notifyConnection(MAC);
        assertEquals("javascript: app_callback('{\"BTLE_ConnectionStateChange\": { \"state\":\"CONNECTED\", \"name\": \"Door\",\"mac\":\"" + MAC + "\"}}')", nextCallback());
        // Connected, but no UART service was discovered, so a write still returns -1.
        assertEquals(-1, app.btle_write("OPEN"));
    }

    @Test
    public void connectWriteReceiveDisconnect() {
        assertEquals(-1, app.btle_write("OPEN"));
        // The UART service as the door offers it: TX takes writes, and RX notifies through its
        // client configuration descriptor.
        BluetoothGattService uart = new BluetoothGattService(MainActivity.UART_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(MainActivity.TX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(MainActivity.RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(MainActivity.CLIENT_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(rx);

        app.btle_scan_start();
        assertEquals(1, app.btle_connect(MAC));
        BluetoothGatt gatt = shadowOf(door).getBluetoothGatts().get(0);
        // Discovery on this GATT finds the service only once it has been added here.
        shadowOf(gatt).addDiscoverableService(uart);
        // Lets enabling notifications on RX succeed.
        shadowOf(gatt).allowCharacteristicNotification(rx);
        shadowOf(gatt).notifyConnection(MAC);

        String device = "\"name\": \"Door\",\"mac\":\"" + MAC + "\"}}')";
        // The descriptor write (status 0, GATT_SUCCESS) is reported before CONNECTED, and it
        // leaves ENABLE_NOTIFICATION_VALUE in the descriptor.
        assertEquals("javascript: app_callback('{\"BTLE_DescriptorWrite\": { \"status\":\"0\", " + device, nextCallback());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(MainActivity.CLIENT_UUID).getValue());
        assertEquals("javascript: app_callback('{\"BTLE_ConnectionStateChange\": { \"state\":\"CONNECTED\", " + device, nextCallback());

        assertEquals(1, app.btle_write("OPEN"));
        // The text goes to TX as UTF-8 bytes.
        assertEquals("OPEN", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        assertEquals(1, app.btle_isConnected());

        byte[] received = "CLOSED".getBytes(StandardCharsets.UTF_8);
        rx.setValue(received);
        // A notification from the door is simulated by calling the GATT callback; its bytes reach
        // the page as text in "data".
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, received);
        assertEquals("javascript: app_callback('{\"BTLE_CharacteristicChanged\": { \"data\":\"CLOSED\", " + device, nextCallback());

        app.btle_disconnect();
        // Disconnecting reports DISCONNECTED for the same device, and btle_isConnected drops to 0.
        assertEquals("javascript: app_callback('{\"BTLE_ConnectionStateChange\": { \"state\":\"DISCONNECTED\", " + device, nextCallback());
        assertEquals(0, app.btle_isConnected());
    }
}
