package com.selsaro.garagedoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.Spanned;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import push.PushServer;

/** Polling the push endpoint (the stand-in in stubs/push) and the parts that keep it going. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Started fresh for each test and stopped in tearDown; its queries list holds one query string
     * per request received.
     */
    private PushServer server;
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        server = Host.pushServer().start();
        // In seconds: a PoolInterval of 30 moves the next run 30000 ms on.
        GetNotification.NOTIFY_INTERVAL = 10;
        GetNotification.isURLbusy = false;
        GetNotification.LastNotificationTEXT = "";
        GetNotification.LastNotificationTEXTHTML = "";
        GetNotification.LastFGTime = 0;
        // the web app sets this cookie after login: a base64 token, padded with "="
        CookieManager.getInstance().setCookie(GetNotification.MainURL, "PSH=ZG9vcjQyNQ==");
        // Cached importance counts as background, where a poll asks the server;
        // foregroundClearsAndDoesNotAsk switches it to foreground.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        // The shadow ActivityManager then reports this one process, the app's, with the given
        // importance.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /** One poll, due now, answered with reply. */
    private void poll(String reply) {
        server.reply(reply);
        // Zero makes the poll due whatever the interval left, and doInBackground then runs it
        // synchronously.
        GetNotification.NOTIFY_NEXTRUN_ML = 0;
        new GetNotification(app).doInBackground();
    }

    private static CharSequence text(Notification notification, String key) {
        return notification.extras.getCharSequence(key);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, Duration.ZERO);
    }

    /** Waits for the app's threads, running the main looper and moving its clock on by step. */
    private static void await(BooleanSupplier condition, Duration step) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s of real time. Each round idles the main looper
        // for step, which also moves Robolectric's clock on by step.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(50);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    private List<WorkInfo> work(String name) {
        try {
            // get blocks on WorkManager's future; its checked exceptions are rethrown as
            // AssertionError so a lambda in await can call this.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pollPostsTheReplyAndItsTapOpensTheApp() throws Exception {
        poll("{\"Title\":\"Garage\",\"Text\":\"Door opened\"}");

        assertEquals(1, server.queries.size());
        // The query carries the cookie's value as psh, a timestamp, a time-zone offset that may be
        // negative, and ft=0 from the cleared LastFGTime.
        assertTrue(server.queries.get(0), server.queries.get(0).matches("psh=ZG9vcjQyNQ==&ts=\\d+&tz=-?\\d+&ft=0"));
        // A reply without NID posts under id 0.
        Notification notification = notifications.getNotification(0);
        assertEquals("centurion.garagedoors", notification.getChannelId());
        assertEquals("Garage", text(notification, Notification.EXTRA_TITLE).toString());
        assertEquals("Door opened", text(notification, Notification.EXTRA_TEXT).toString());

        // Tapping the notification starts MainActivity.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void textIdAndHtmlRules() {
        poll("{\"Title\":\"Garage\"}");
        poll("{\"Text\":\"no title\"}");
        // A reply needs both Title and Text to post anything.
        assertEquals(0, notifications.size());

        poll("{\"Title\":\"Garage\",\"Text\":\"A\",\"NID\":5}");
        poll("{\"Title\":\"Garage\",\"Text\":\"B\",\"NID\":5,\"ClearOldNotifications\":\"0\"}");
        // The same NID with ClearOldNotifications "0" appends the new text with " | ": A, then B,
        // gives "A | B".
        assertEquals("A | B", text(notifications.getNotification(5), Notification.EXTRA_TEXT).toString());
        poll("{\"Title\":\"Garage\",\"Text\":\"C\",\"NID\":5,\"ClearOldNotifications\":\"1\"}");
        // ClearOldNotifications "1" replaces the text, and a reply without NID posts separately
        // under id 0.
        assertEquals("C", text(notifications.getNotification(5), Notification.EXTRA_TEXT).toString());
        poll("{\"Title\":\"Garage\",\"Text\":\"D\"}");
        assertEquals("D", text(notifications.getNotification(0), Notification.EXTRA_TEXT).toString());

        poll("{\"Title\":\"Garage\",\"Text\":\"E\",\"TextHTML\":\"<b>E</b>\",\"NID\":6}");
        poll("{\"Title\":\"Garage\",\"Text\":\"F\",\"TextHTML\":\"<i>F</i>\",\"NID\":6,\"ClearOldNotifications\":\"0\"}");
        Notification html = notifications.getNotification(6);
        assertEquals("E | F", text(html, Notification.EXTRA_TEXT).toString());
        CharSequence big = text(html, Notification.EXTRA_BIG_TEXT);
        // TextHTML feeds the big text. The two HTML parts are joined with a newline, and each
        // keeps its markup, so there are two spans, one from each part.
        assertEquals("E\nF", big.toString());
        assertEquals(2, ((Spanned) big).getSpans(0, big.length(), Object.class).length);
    }

    @Test
    public void clearAllCancelsAndPostsNothing() {
        poll("{\"Title\":\"Garage\",\"Text\":\"A\"}");
        // ClearAll cancels every posted notification.
        poll("{\"ClearAll\":\"1\"}");
        assertEquals(0, notifications.size());

        poll("{\"Title\":\"Garage\",\"Text\":\"B\",\"NID\":2}");
        // With ClearAll, text in the same reply is not posted, and the remembered last text is
        // emptied.
        poll("{\"Title\":\"Garage\",\"Text\":\"C\",\"ClearAll\":\"1\"}");
        assertEquals(0, notifications.size());
        assertEquals("", GetNotification.LastNotificationTEXT);
    }

    @Test
    public void poolIntervalSetsThePeriod() {
        poll("{\"PoolInterval\":30}");
        assertEquals(30, GetNotification.NOTIFY_INTERVAL);
        // Exact equality holds because Robolectric's clock stands still during the test: 30 s
        // gives uptime plus 30000.
        assertEquals(SystemClock.uptimeMillis() + 30000, GetNotification.NOTIFY_NEXTRUN_ML);
        poll("{\"PoolInterval\":0}");
        // Zero and negative intervals are ignored and leave 30.
        poll("{\"PoolInterval\":-5}");
        assertEquals(30, GetNotification.NOTIFY_INTERVAL);
    }

    @Test
    public void foregroundClearsAndDoesNotAsk() {
        poll("{\"Title\":\"Garage\",\"Text\":\"A\"}");
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // In the foreground the poll does not ask the server, so only the first poll's query was
        // received.
        poll("{\"Title\":\"Garage\",\"Text\":\"B\"}");

        assertEquals(1, server.queries.size());
        // The foreground poll also cancelled notification A.
        assertEquals(0, notifications.size());
        // LastFGTime is in seconds; a delta of 1 allows for a second boundary.
        assertEquals(System.currentTimeMillis() / 1000, GetNotification.LastFGTime, 1);
        // The next foreground check is 2000 ms on, not a full interval.
        assertEquals(SystemClock.uptimeMillis() + 2000, GetNotification.NOTIFY_NEXTRUN_ML);
    }

    @Test
    public void noRequestWithoutCookieOrNetworkOrWithinTheInterval() {
        CookieManager.getInstance().removeAllCookies(null);
        // No cookie, an empty PSH and then no active network each stop the poll before any
        // request.
        poll("{}");
        CookieManager.getInstance().setCookie(GetNotification.MainURL, "PSH=");
        poll("{}");
        CookieManager.getInstance().setCookie(GetNotification.MainURL, "PSH=door42");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        poll("{}");
        assertEquals(0, server.queries.size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        poll("{}");
        // Called again without resetting NOTIFY_NEXTRUN_ML, the poll falls within the 10 s
        // interval and sends nothing.
        new GetNotification(app).doInBackground();
        assertEquals(1, server.queries.size());
    }

    @Test
    public void failedOrStalledRequestClearsBusy() throws Exception {
        server.stop();
        // The stopped server refuses the connection, and the busy flag is still cleared.
        poll("{}");
        assertFalse(GetNotification.isURLbusy);

        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            Thread poll = new Thread(() -> poll("{}"));
            poll.start();
            poll.join(30000);
            assertFalse(poll.isAlive());
        }
        // A stalled request also leaves the busy flag cleared for the next poll.
        assertFalse(GetNotification.isURLbusy);
    }

    @Test
    public void workerPollsAndQueuesItsSuccessorUnderAlternatingNames() throws Exception {
        // Clears WorkManager's statics so the boot broadcast starts it as in a new process.
        Host.boot();
        PushWorker.UID = 1;
        GetNotification.NOTIFY_INTERVAL = 1; // WorkManager waits for it in real time too
        server.reply("{\"Title\":\"Garage\",\"Text\":\"A\"}");
        GetNotification.NOTIFY_NEXTRUN_ML = 0;
        // The boot broadcast should lead to a poll, a successor job queued under a name built from
        // PushWorker.UID, and a start of ServiceClassName.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        await(() -> server.queries.size() == 1 && work("PUSH_NOTIFICATION.1").size() == 1);
        assertEquals(WorkInfo.State.ENQUEUED, work("PUSH_NOTIFICATION.1").get(0).getState());
        assertNotNull(notifications.getNotification(0));
        // With UID 1, the successor is queued as ".1", and ".0" is not yet used.
        assertTrue(work("PUSH_NOTIFICATION.0").isEmpty());
        assertEquals(ServiceClassName.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        PushWorker.UID = 1; // a new process counts from 1 again, while the job named ".1" runs
        // the successor waits NOTIFY_INTERVAL seconds on the main looper's clock
        await(() -> server.queries.size() == 2 && work("PUSH_NOTIFICATION.0").size() == 1, Duration.ofSeconds(1));
    }

    @Test
    public void serviceTimerPollsAndTaskRemovalRestartsPolling() throws Exception {
        Host.boot();
        GetNotification.NOTIFY_NEXTRUN_ML = 0;
        // create() alone starts the service's timer, which polls once since the run is due.
        ServiceController<ServiceClassName> controller = Robolectric.buildService(ServiceClassName.class).create();
        try {
            await(() -> server.queries.size() == 1);
        } finally {
            // Destroying in finally stops the timer even when the wait fails, so it cannot keep
            // polling into later tests.
            controller.destroy();
        }
        ServiceClassName service = controller.get();

        service.onTaskRemoved(new Intent());
        // Two removals leave a single "PUSH_NOTIFICATION" job that is not cancelled, so the second
        // does not add a duplicate.
        service.onTaskRemoved(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> queued = work("PUSH_NOTIFICATION");
        assertEquals(1, queued.size());
        assertFalse(queued.get(0).getState() == WorkInfo.State.CANCELLED);
        // Each removal starts the service once more: two starts, and no third.
        assertEquals(ServiceClassName.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ServiceClassName.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
