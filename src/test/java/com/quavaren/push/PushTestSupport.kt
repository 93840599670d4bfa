package com.quavaren.push

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.Shadows.shadowOf

/** Test setup of what an app and FCM's host give the push library. */
object PushTestSupport {
    /**
     * Shared by the FirebaseApp options and the saved token, which must agree.
     */
    const val SENDER_ID = "100000000000"

    /** A fresh FirebaseApp and test WorkManager, and no Jacapush yet. */
    fun reset(context: Context) {
        // FirebaseApp.initializeApp throws if a default app still exists from an earlier test.
        forget()
        FirebaseApp.initializeApp(context, FirebaseOptions.Builder().setApplicationId("1:$SENDER_ID:android:0")
            .setApiKey("placeholder").setProjectId("placeholder").setGcmSenderId(SENDER_ID).build())
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build(),
            // workers run on background threads, as on a device, since Room refuses the main thread
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
    }

    /** Forgets the app's FirebaseApp, WorkManager and Jacapush, so that the next test's app sets them up anew. */
    fun forget() {
        FirebaseApp.clearInstancesForTest()
        WorkManagerImpl.setDelegate(null)
        // Jacapush keeps its singleton in a private static field with no reset.
        Jacapush::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** FCM's token store holds [token], as after FCM handed it over, so the token request succeeds. */
    fun fcmToken(context: Context, token: String) {
        // FirebaseMessaging exposes no public way to seed its token store.
        val store = FirebaseMessaging::class.java.getDeclaredMethod("getStore", Context::class.java)
            .apply { isAccessible = true }.invoke(null, context)!!
        store.javaClass.getDeclaredMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, "", SENDER_ID, token, "1")
    }

    /**
     * Polls and idles the main looper, since work finishes on background threads and posts results
     * back; fails instead of hanging after the timeout.
     */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun infos(context: Context, vararg states: WorkInfo.State) =
        WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(*states)).get()

    /** The network is there: runs each queued work that has not run yet, until none is left. */
    fun runWork(context: Context) {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        idleUntil {
            // Retried work has run before and is left out, so a work that keeps retrying cannot
            // keep this loop going.
            val waiting = infos(context, WorkInfo.State.ENQUEUED).filter { it.runAttemptCount == 0 }
            waiting.forEach { driver.setAllConstraintsMet(it.id) }
            // Done only when nothing waits or runs, as finished work may queue more.
            waiting.isEmpty() && infos(context, WorkInfo.State.RUNNING).isEmpty()
        }
    }

    /**
     * Counts work in every state, finished included; WorkManager tags each request with its
     * worker's class name.
     */
    fun workCount(context: Context, worker: Class<*>) = WorkManager.getInstance(context).getWorkInfosByTag(worker.name).get().size
}
