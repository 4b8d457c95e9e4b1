package com.selsaro.garagedoors;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Each run polls once and queues its successor after NOTIFY_INTERVAL seconds, forming a
 * self-renewing chain.
 */
public class PushWorker extends Worker {
    static int UID = 1; // alternate 1 & 0
    public PushWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        GetNotification getNotification = new GetNotification(getApplicationContext());
        getNotification.doInBackground();


        // queue next worker
        // A new process starts UID at 1 again, also while the job named ".1" runs: its tag tells.
        if (getTags().contains("PUSH_NOTIFICATION."+UID)) UID = (UID + 1) % 2;
        final OneTimeWorkRequest nextWork = new OneTimeWorkRequest.Builder(PushWorker.class)
                .setInitialDelay(GetNotification.NOTIFY_INTERVAL, TimeUnit.SECONDS)
                .addTag("PUSH_NOTIFICATION."+UID)
                .build();

        // The running job still holds its own name, so under KEEP a successor with that name would
        // be dropped. The name therefore alternates between ".1" and ".0".
        WorkManager
                .getInstance(getApplicationContext())
                .enqueueUniqueWork("PUSH_NOTIFICATION."+UID,
                        ExistingWorkPolicy.KEEP, nextWork);

        UID = (UID + 1) % 2;
        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
