/*
 * A started service that drives polling from a one-second Timer. onCreate starts a
 * background-priority HandlerThread and the timer, and each tick may start a thread that calls
 * GetNotification.doInBackgroundDelay and copies the resulting deadline back. START_STICKY asks
 * the system to recreate the service after it is killed. Removing the task broadcasts to
 * BootUpReceiver, which queues the worker and starts the service again.
 */
package com.selsaro.garagedoors;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceClassName extends Service {

    private Timer mTimer = null;
    private HandlerThread thread;

    public ServiceClassName() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks and the HandlerThread created in onCreate, so both must exist by then.
        mTimer.cancel();
        thread.quit();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Targets BootUpReceiver by class; the receiver ignores the action, so any action would
        // restart polling.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("restartservice");
        broadcastIntent.setClass(this, BootUpReceiver.class);
        this.sendBroadcast(broadcastIntent);

        super.onTaskRemoved(rootIntent);


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        thread = new HandlerThread("centurion.garagedoors.pushnotification", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        if (mTimer != null) {
            // canceling timer
            mTimer.cancel();
        } else {
            // creating new timer
            mTimer = new Timer();
        }

        // The first tick comes after 1 s, then one every second; the ticks only test the deadline
        // and rarely start work.
        mTimer.schedule(new TimeDisplayTimerTask(), 1000, 1000);
    }


    class TimeDisplayTimerTask extends TimerTask {

        /**
         * Copy of GetNotification's deadline, written by the polling thread and read by timer
         * ticks; volatile makes the write visible across those threads.
         */
        public static volatile long TIMER_NOTIFY_NEXTRUN_ML = 0;
        private Thread pollThread = null;

        @Override
        public void run() {

            // Ticks come every second, and this stored slot decides which ticks start a polling
            // thread; none starts while the previous one still runs.
            if (TIMER_NOTIFY_NEXTRUN_ML > SystemClock.uptimeMillis() || (pollThread != null && pollThread.isAlive())) return;

            pollThread = new Thread(() -> {
                GetNotification getNotification = new GetNotification(getApplicationContext());
                getNotification.doInBackgroundDelay();
                // After a run, the tick test follows the deadline the call just set, for example
                // 10 s ahead or 2 s while the app is visible.
                TIMER_NOTIFY_NEXTRUN_ML = GetNotification.NOTIFY_NEXTRUN_ML;
            });
            pollThread.start();


        }
    }
}
