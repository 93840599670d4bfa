package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.Message

/**
 * Shows a message whose image must be downloaded first. showNotification blocks on the download,
 * so it runs on a thread of its own.
 */
internal class NotificationWithMediaWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    override fun doWork(): Result {
        // A missing id becomes empty; the other missing fields stay null.
        val message = Message(
            inputData.getString(Jacapush.DATA_MESSAGE_ID).orEmpty(),
            inputData.getString(Jacapush.DATA_MESSAGE_BODY),
            inputData.getString(Jacapush.DATA_MESSAGE_LINK_URL),
            inputData.getString(Jacapush.DATA_MESSAGE_MEDIA_URL)
        )
        val jacapush = Jacapush.getInstance()
        // Success is returned before the notification is shown, so WorkManager never waits on or
        // retries the download.
        Thread { jacapush.showNotification(applicationContext, message) }.start()
        return Result.success()
    }
}
