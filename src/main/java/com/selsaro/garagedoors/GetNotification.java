/*
 * Polls a server for a notification description and posts it, throttled by static state shared
 * across instances and threads. doInBackground claims the next time slot under a class lock and
 * skips polling while the app is visible. Otherwise it builds a query from the PSH cookie, the
 * time, the time-zone offset and the last foreground time, fetches it with GetSSLPushData and
 * turns the JSON reply into a notification. The static fields carry the interval, the next-run
 * deadline, the busy flag and the accumulated text between calls from PushWorker and from the
 * service's timer threads.
 */
package com.selsaro.garagedoors;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class GetNotification {
    public static final String MainURL = "https://iot.example/";
    public static final String PushPath = "iot/superlift/push/";
    /**
     * Seconds between polls; it is replaced by any positive PoolInterval from the server, and
     * PushWorker also uses it as its start delay.
     */
    public static long NOTIFY_INTERVAL = 10; // seconds
    /**
     * SystemClock.uptimeMillis deadline: doInBackground returns without work until uptime passes
     * it; 0 lets the first call run at once.
     */
    public static long NOTIFY_NEXTRUN_ML = 0; // mls

    /**
     * True only while a fetch is in progress, so an overlapping caller returns instead of fetching
     * in parallel.
     */
    public static boolean isURLbusy = false;

    /**
     * Text accumulated across replies: joined with " | " in the plain form and "<br>" in the HTML
     * form when the server asks to append, and reset otherwise.
     */
    public static String LastNotificationTEXT = ""; // for ADD next notification text
    public static String LastNotificationTEXTHTML = ""; // for ADD next notification text or TextHTML
    /**
     * Wall-clock seconds when the app was last seen visible, sent to the server as ft; it stays 0
     * until then.
     */
    public static long LastFGTime = 0;
    Context appcontext;

    public GetNotification(Context appcontext) {
        this.appcontext = appcontext;
    }

    /**
     * Splits the cookie header on ';' and returns the value after the first '=' of the first entry
     * whose trimmed text starts with "name=". For example, " PSH=x=y" splits with limit 2 into "
     * PSH" and "x=y", giving "x=y"; it returns "" when nothing matches.
     */
    public String getCookie(String siteName, String CookieName) {
        String CookieValue = "";
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        if ((cookies == null) || (cookies.isEmpty())) return "";
        String[] cookieList = cookies.split(";");
        for (String cookie : cookieList) {
            if (cookie.trim().startsWith(CookieName + "=")) {
                String[] nameAndValue = cookie.split("=", 2);
                CookieValue = nameAndValue[1];
                break;
            }
        }
        return CookieValue;
    }

    /**
     * Counts this process as foreground only when its importance is FOREGROUND or VISIBLE; any
     * exception yields false.
     */
    private boolean isAppInForeground() {
        boolean inForeground = false;
        try {
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            if (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                PowerManager pm = (PowerManager) appcontext.getSystemService(Context.POWER_SERVICE);
                // screen state is queried but not used; a background app is never treated as foreground
                pm.isInteractive();
                inForeground = false;
            } else {
                inForeground = true;
            }
        } catch (Exception ignored) {
        }

        return inForeground;
    }

    /**
     * A lock-free pre-check that lets timer ticks skip cheaply; doInBackground repeats the test
     * under the lock.
     */
    public void doInBackgroundDelay() {
        // call doInBackground only if needs release delay
        if (NOTIFY_NEXTRUN_ML < SystemClock.uptimeMillis()) {
            doInBackground();
        }
    }

    public void doInBackground() {

        // The check and the claim of the next slot happen atomically, so only one of several
        // concurrent callers proceeds. For example, with a 10 s interval at uptime 5000 the
        // deadline becomes 15000, and a call at 9000 returns.
        synchronized (GetNotification.class) {
            if (NOTIFY_NEXTRUN_ML > SystemClock.uptimeMillis()) return;
            NOTIFY_NEXTRUN_ML = SystemClock.uptimeMillis() + NOTIFY_INTERVAL * 1000;
        }

        // This return happens before the try, so the finally block never runs and the 2 s deadline
        // stands. Polling resumes quickly once the app leaves the foreground.
        if (isAppInForeground()) {
            LastFGTime = System.currentTimeMillis() / 1000L;
            final NotificationManager notificationManager = (NotificationManager) appcontext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            NOTIFY_NEXTRUN_ML = SystemClock.uptimeMillis() + 2000; // run check for next 2 sec
            return;
        }

        try {

            // Early returns inside the try still pass through the finally block, which pushes the
            // deadline a full interval ahead.
            if (!checkNetworkConnection()) return;  // check internet connection

            final String PSHValue = getCookie(MainURL, "PSH");
            if (PSHValue.isEmpty()) return;
            if (isURLbusy) return; // previous GetSSLPushData not completed yet!
            // Offset of the default zone at the current moment, including daylight saving, in
            // seconds; UTC+2 gives 7200000 / 1000 = "7200".
            final String tz = String.valueOf(TimeZone.getDefault().getOffset(new Date().getTime()) / 1000);// get timezone, in sec
            String url = MainURL + PushPath + "?psh=" + PSHValue + "&ts=" + System.currentTimeMillis() / 1000L + "&tz=" + tz + "&ft=" + LastFGTime;
            // If GetSSLPushData throws IOException, the outer catch clears this flag again.
            isURLbusy = true;
            String result = GetSSLPushData(url);
            isURLbusy = false;
            if (result == null || result.isEmpty()) return; // nothing to show any notifications

            JSONObject jObject = null;
            try {
                jObject = new JSONObject(result);
                // Only a positive value is taken; it stays in effect for later calls, and the
                // finally block uses it at once. For example, PoolInterval 30 schedules the next
                // poll 30 s out.
                if (jObject.has("PoolInterval") && jObject.getLong("PoolInterval") > 0)
                    NOTIFY_INTERVAL = jObject.getLong("PoolInterval");
                if (jObject.has("ClearOldNotifications"))
                    if (jObject.getString("ClearOldNotifications").equals("1")) {
                        LastNotificationTEXT = "";
                        LastNotificationTEXTHTML = "";
                    }
                NotificationCompat.BigTextStyle bigTextStyle;

                final NotificationManager notificationManager = (NotificationManager) appcontext.getSystemService(Context.NOTIFICATION_SERVICE);
                // This check comes before the Title/Text test, so a reply carrying only ClearAll
                // still cancels every shown notification and resets the text.
                if (jObject.has("ClearAll"))
                    if (jObject.getString("ClearAll").equals("1")) {
                        notificationManager.cancelAll();
                        // clear prev notifications text
                        LastNotificationTEXT = "";
                        LastNotificationTEXTHTML = "";
                    }

                // A reply without both Title and Text only applies the interval and clear flags
                // above.
                if (!jObject.has("Title") || !jObject.has("Text")) return;

                // An absent value or "1" replaces the text, and any other value appends to it. For
                // example, old text "Open" with new text "Closed" and value "0" gives "Open |
                // Closed".
                if (jObject.has("ClearOldNotifications")) {
                    if (jObject.getString("ClearOldNotifications").equals("1")) {
                        // clear prev text
                        LastNotificationTEXT = "";
                        LastNotificationTEXTHTML = "";
                    } else {
                        // attach new text to the old one
                        if (!LastNotificationTEXT.isEmpty()) LastNotificationTEXT += " | ";
                        if (!LastNotificationTEXTHTML.isEmpty()) LastNotificationTEXTHTML += "<br>";
                    }
                } else {
                    // default, clear prev text
                    LastNotificationTEXT = "";
                    LastNotificationTEXTHTML = "";
                }

                LastNotificationTEXT += jObject.getString("Text");
                // Plain text is always added, but HTML is added only when this reply carries
                // TextHTML.
                if (jObject.has("TextHTML")) LastNotificationTEXTHTML += jObject.getString("TextHTML");

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appcontext.getApplicationContext(), "centurion.garagedoors");
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                Intent intent = new Intent(appcontext.getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Tapping opens MainActivity with CLEAR_TOP; request code 0 with
                // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
                @SuppressLint("InlinedApi") final PendingIntent pendingIntent = PendingIntent.getActivity(appcontext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_stat_name);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(appcontext.getResources(), R.mipmap.ic_launcher));
                mBuilder.setAutoCancel(true);
                mBuilder.setLights(0xFF, 1000, 100);
                // DEFAULT_ALL is already set, so the default notification sound is set explicitly
                // only when the flag is "1".
                if (jObject.has("NotificationSound"))
                    if (jObject.getString("NotificationSound").equals("1")) {
                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        mBuilder.setSound(soundUri);
                    }

                if (jObject.has("OnlyAlertOnce"))
                    if (jObject.getString("OnlyAlertOnce").equals("1")) {
                        mBuilder.setOnlyAlertOnce(true);
                    }

                // The expanded view shows the accumulated HTML rendered only if this reply has
                // TextHTML, and the accumulated plain text otherwise. The collapsed text is always
                // the plain accumulation, while the ticker shows only the new Text.
                if (!jObject.has("TextHTML")) {
                    bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(LastNotificationTEXT);
                    mBuilder.setStyle(bigTextStyle);
                } else {
                    CharSequence styledText = Html.fromHtml(LastNotificationTEXTHTML, Html.FROM_HTML_MODE_LEGACY);
                    bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(styledText);
                    mBuilder.setStyle(bigTextStyle);
                }

                mBuilder.setContentTitle(jObject.getString("Title"));
                mBuilder.setContentText(LastNotificationTEXT);
                mBuilder.setTicker(jObject.getString("Text"));
                mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                mBuilder.setSilent(false);

                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Created on every post; recreating a channel with an existing id does not change
                // the importance it already has.
                NotificationChannel channel = new NotificationChannel("centurion.garagedoors", "Garage Doors", importance);
                notificationManager.createNotificationChannel(channel);
                mBuilder.setChannelId("centurion.garagedoors");

                // if clear all notifications - clear and exit
                if (jObject.has("ClearAll"))
                    if (jObject.getString("ClearAll").equals("1")) {
                        notificationManager.cancelAll();
                        // clear prev notifications text
                        LastNotificationTEXT = "";
                        LastNotificationTEXTHTML = "";
                        return;
                    }

                //actual notification
                int NID = 0;
                // NID defaults to 0; reusing an id replaces the earlier notification, which is how
                // the appended text appears in a single notification.
                if (jObject.has("NID")) NID = jObject.getInt("NID"); // NotificationID
                notificationManager.notify(NID, mBuilder.build());
            } catch (Exception e) {
                // if something failed - ignore
            }

        } catch (IOException e) {
            // if something failed - ignore
            isURLbusy = false;
        } finally {
            // schedule the next check, also after an early exit
            NOTIFY_NEXTRUN_ML = SystemClock.uptimeMillis() + NOTIFY_INTERVAL * 1000;
        }
    }

    /**
     * Reports a connection only when an active network exists and reports itself connected.
     */
    public boolean checkNetworkConnection() {
        boolean isConnected = false; // Initial Value
        ConnectivityManager connectivityManager = (ConnectivityManager) appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
            isConnected = true;
        return isConnected;
    }

    /**
     * Joins lines with no separator, so line breaks in the reply are lost; the stream is closed
     * even when reading fails.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder result = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null)
                result.append(line);
        } finally {
            inputStream.close();
        }
        return result.toString();
    }

    /**
     * Connect and read each time out after 10 s; network failures surface as IOException to
     * doInBackground. It returns "" only if the connection yields no stream.
     */
    public String GetSSLPushData(String sitepath) throws IOException {
        InputStream inputStream;
        // create URL
        URL url = new URL(sitepath);

        // make connection
        URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        inputStream = urlConnection.getInputStream();
        if (inputStream != null) {
            return convertInputStreamToString(inputStream);
        }
        return "";
    }
}
