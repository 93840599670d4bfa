package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Fetches the push hub's topics into the database; the Result comes from Jacapush.
 */
internal class GetTopicsWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    /**
     * The enqueue time falls back to 0 when the work was built without data().
     */
    override fun doWork(): Result =
        Jacapush.getInstance().callGetTopics(runAttemptCount, inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L))

    companion object {
        // Stamps the current time, so build this data when enqueueing.
        @JvmStatic
        fun data(): Data = Data.Builder()
            .putLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, System.currentTimeMillis())
            .build()
    }
}
