/*
 * A WorkManager job reports a push notification event, either a click or a receipt, through the
 * Jacapush singleton. The companion factories build the input Data with the push ID, a click flag
 * and the time of enqueueing. doWork reads these back and returns whatever Result the Jacapush
 * call gives, passing runAttemptCount so retries can be told apart.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

internal class EventWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    override fun doWork(): Result {
        val pushId = inputData.getString(DATA_ID) ?: ""
        // A missing or empty ID ends the work successfully without reporting anything.
        return if (pushId.isNotEmpty()) {
            val jacapush = Jacapush.getInstance()
            // A missing or non-Boolean value counts as a receipt rather than a click.
            val isClick = inputData.keyValueMap[DATA_CLICK] as? Boolean == true

            if (isClick) {
                // Without a stored timestamp, 0 is passed.
                jacapush.callClickEvent(pushId, runAttemptCount, inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L))
            } else {
                jacapush.callReceiveEvent(pushId, runAttemptCount, inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L))
            }
        } else Result.success()
    }

    companion object {
        private const val DATA_ID = "ID"
        private const val DATA_CLICK = "CLICK"

        @JvmStatic
        fun dataForClickId(pushId: String): Data {
            return Data.Builder()
                .putString(DATA_ID, pushId)
                .putBoolean(DATA_CLICK, true)
                .putLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, System.currentTimeMillis())
                .build()
        }

        @JvmStatic
        fun dataForReceiveId(pushId: String): Data {
            return Data.Builder()
                .putString(DATA_ID, pushId)
                .putBoolean(DATA_CLICK, false)
                .putLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, System.currentTimeMillis())
                .build()
        }
    }
}
