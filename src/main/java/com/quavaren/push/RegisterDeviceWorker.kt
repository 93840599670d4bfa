/*
 * A WorkManager job registers a device token through Jacapush, passing the attempt count and the
 * time the data was built. Missing token input ends the work successfully without calling
 * Jacapush.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

internal class RegisterDeviceWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    override fun doWork(): Result {
        return inputData.getString(DATA_TOKEN)?.let { token ->
            Jacapush.getInstance().callRegisterDevice(token, runAttemptCount, inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L))
        } ?: Result.success()
    }

    companion object {
        private const val DATA_TOKEN = "TOKEN"

        @JvmStatic
        fun dataForToken(token: String): Data {
            return Data.Builder()
                .putString(DATA_TOKEN, token)
                .putLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, System.currentTimeMillis())
                .build()
        }
    }
}
