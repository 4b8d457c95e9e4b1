/*
 * Reacts to any broadcast delivered to it, without checking the action, by queueing one PushWorker
 * run and starting ServiceClassName, so that both polling paths resume.
 */
package com.selsaro.garagedoors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // start worker thread to check push notifications
            OneTimeWorkRequest pushWork = new OneTimeWorkRequest.Builder(PushWorker.class)
                    .build();
            // A unique name with KEEP means a queued or running PUSH_NOTIFICATION job wins and
            // this request is dropped; each step has its own catch so a failure here still lets
            // the service start.
            WorkManager
                    .getInstance(context)
                    .enqueueUniqueWork("PUSH_NOTIFICATION", ExistingWorkPolicy.KEEP, pushWork);
        } catch (Throwable ignore) {
        }

        // also start the service ServiceClassName
        try {
            context.startService(new Intent(context, ServiceClassName.class));
        } catch (Throwable ignore) {
        }
    }
}
