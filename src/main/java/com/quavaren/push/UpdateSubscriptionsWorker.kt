package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.SubscriptionUpdate

/**
 * Sends a subscription update to the push hub; the Result comes from Jacapush.
 */
internal class UpdateSubscriptionsWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    /**
     * The update is rebuilt from the work data. The enqueue time is 0 when absent.
     */
    override fun doWork(): Result =
        Jacapush.getInstance().callUpdateSubscriptions(SubscriptionUpdate.fromWorkData(inputData), runAttemptCount,
            inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L))
}
