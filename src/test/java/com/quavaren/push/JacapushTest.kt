/*
 * Robolectric tests of the Jacapush push library against a PushHub test server, which records
 * registrations, events, topics and subscriptions. Before each test, notification permission is
 * granted, Firebase and a test WorkManager are reset, and Jacapush is initialised with a logger
 * that collects work results and a handler that records message ids. Network work only runs once
 * runWork marks its constraints as met, so each test calls it where delivery should happen, then
 * reads what the hub received. After each test the hub stops and the singletons are cleared.
 */
package com.quavaren.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.messaging.RemoteMessage
import com.quavaren.push.PushTestSupport.fcmToken
import com.quavaren.push.PushTestSupport.idleUntil
import com.quavaren.push.PushTestSupport.runWork
import com.quavaren.push.PushTestSupport.workCount
import com.quavaren.push.model.Message
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction
import com.quavaren.push.model.Status
import com.quavaren.pushhub.PushHub
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Fails every time it runs; one test queues it under the register work's unique name to check that
 * token registration still gets through.
 */
class FailingWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork() = Result.failure()
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JacapushTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Shared by every test; start can point Jacapush at a second PushHub when a test needs another
     * host.
     */
    private val hub = PushHub(0)
    /**
     * Work results are logged from WorkManager's background threads, so a list that tolerates
     * concurrent appends and reads is used.
     */
    private val results = CopyOnWriteArrayList<PushWorkResult>()
    private val handled = mutableListOf<String>()
    /**
     * The handler's return value: true means the app took the message, so the library neither
     * shows it nor reports it as received.
     */
    private var handlerTakes = false
    private lateinit var push: Jacapush

    /**
     * reset clears any previous Jacapush, so calling start again mid-test rebuilds the singleton
     * for a new base URL while keeping the same device id.
     */
    private fun start(baseUrl: String) {
        PushTestSupport.reset(context)
        Jacapush.initialize(Jacapush.Builder(context, "test-key").baseUrl(baseUrl).pushResultLogger { results += it }
            .messageHandler(object : Jacapush.MessageHandler {
                // Every message that reaches the handler is recorded, whatever the handler then
                // returns.
                override fun onMessageReceived(message: Message) = handlerTakes.also { handled += message.id }
            }))
        push = Jacapush.getInstance()
    }

    @Before fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start(hub.baseUrl())
    }

    @After fun tearDown() {
        hub.stop()
        PushTestSupport.forget()
    }

    /**
     * Each access sets up a fresh service instance, as the system would create one per delivery.
     */
    private val service get() = Robolectric.setupService(JacapushMessagingService::class.java)
    private val deviceId get() = InstanceId.get(context)
    /**
     * The new token only reaches the hub once the queued register work has run.
     */
    private fun register(token: String) { service.onNewToken(token); runWork(context) }
    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf(*data)).build())
    private fun texts() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    /**
     * Sleeps to let background threads post their results, then idles the main looper once; the
     * condition is true at once, so it never waits for anything else.
     */
    private fun settle() = Thread.sleep(300).also { idleUntil { true } }

    /**
     * After the first registration the hub holds exactly these fields, with device_type checked
     * only by prefix, and one successful REGISTER result is logged. Monitoring an activity while
     * FCM still holds the same token must not queue a second register work, since workCount also
     * counts finished work. A changed token must still reach the hub, and restarting against
     * another host registers the same device there as well.
     */
    @Test fun registersTokenAtHubAndAgainOnlyWhenChanged() {
        assertTrue(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("com.quavaren.push.messages") != null)
        register("tok-1")
        val registration = hub.registrations[deviceId]!!
        assertEquals(mapOf("package_name" to "com.talvetix.kcck", "version_name" to "1.0", "token" to "tok-1",
            "device_id" to deviceId, "app_key" to "test-key"), registration - "device_type")
        assertTrue((registration["device_type"] as String).startsWith("Android "))
        assertEquals(PushAction.REGISTER to true, results.single().run { action to success })

        fcmToken(context, "tok-1")
        push.monitor(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        settle()
        assertEquals(1, workCount(context, RegisterDeviceWorker::class.java))

        fcmToken(context, "tok-2")
        WorkManager.getInstance(context).enqueueUniqueWork("com.quavaren.push.REGISTER_WORK", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.from(FailingWorker::class.java))
        idleUntil { runWork(context).let { hub.registrations[deviceId]!!["token"] == "tok-2" } }

        val otherHost = PushHub(0)
        start(otherHost.baseUrl())
        idleUntil { runWork(context).let { otherHost.registrations[deviceId]?.get("token") == "tok-2" } }
        otherHost.stop()
    }

    /**
     * A plain message is reported as received and shown with its body as text. A media_url makes
     * the notification use BigPictureStyle once the image is fetched, so the test waits for the
     * second notification. A message the handler takes is not shown or reported, and once disabled
     * no message reaches the handler, leaving two notifications and two hub events.
     */
    @Test fun receivedMessagesAreReportedAndShown() {
        register("tok-1")
        receive("id" to "m1", "body" to "Hello")
        runWork(context)
        assertEquals(listOf(mapOf("message_id" to "m1", "device_id" to deviceId, "event" to "received")), hub.events)
        assertEquals(listOf("Hello"), texts())

        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png.toByteArray())))
            receive("id" to "m2", "body" to "Picture", "media_url" to server.url("/p.png").toString())
            runWork(context)
            idleUntil { texts().size == 2 }
        }
        val picture = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Picture" }
        assertEquals("android.app.Notification\$BigPictureStyle", picture.extras.getString(Notification.EXTRA_TEMPLATE))

        handlerTakes = true
        receive("id" to "m3", "body" to "Taken")
        handlerTakes = false
        push.setEnabled(false)
        receive("id" to "m4", "body" to "Disabled")
        runWork(context)
        assertEquals(listOf("m1", "m2", "m3"), handled)
        assertEquals(2, texts().size)
        assertEquals(2, hub.events.size)
    }

    /**
     * Opening the notification reports a click, launches MainActivity and closes at once. The
     * launch intent carries the message, which survives a Parcel round trip. handleIntent returns
     * true and passes on the link only when a message with a non-empty link is present; an empty
     * link or a missing extra returns false, so just one link is collected.
     */
    @Test fun clickReportsAndOpensAppWithLink() {
        register("tok-1")
        val message = Message("m1", "Hello", "https://example.com/news", null)
        val activity = Robolectric.buildActivity(NotificationActivity::class.java, NotificationActivity.create(context, message)).create().get()
        assertTrue(activity.isFinishing)
        runWork(context)
        assertEquals("clicked", hub.events.single()["event"])
        val launch = shadowOf(context).nextStartedActivity
        val parcel = android.os.Parcel.obtain().apply { writeParcelable(message, 0); setDataPosition(0) }
        assertEquals(message, parcel.readParcelable<Message>(Message::class.java.classLoader))
        assertEquals("com.talvetix.kcck.MainActivity", launch.component!!.className)

        val links = mutableListOf<String>()
        val handler = object : Jacapush.PushLinkHandler { override fun openPushLink(link: String) { links += link } }
        assertTrue(push.handleIntent(launch, handler))
        assertFalse(push.handleIntent(Intent().putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", message.copy(linkUrl = "")), handler))
        assertFalse(push.handleIntent(Intent(), handler))
        assertEquals(listOf("https://example.com/news"), links)
    }

    /**
     * The first getTopics starts a load, which shows as LOADING until the work runs and then as
     * three topics and NONE, with a positive last-sync time. A second getTopics queues no further
     * work. reloadTopics follows the hub, both when a topic is removed and when none is left.
     */
    @Test fun topicsFollowTheHub() {
        val topics = push.getTopics()
        val status = push.getTopicStatus()
        topics.observeForever {}
        status.observeForever {}
        idleUntil { status.value == Status.LOADING }
        runWork(context)
        idleUntil { topics.value?.size == 3 && status.value == Status.NONE }
        assertEquals(listOf("news", "videos", "offers"), topics.value!!.map { it.topicId })
        assertTrue(push.getLastTopicSync().value!! > 0)
        push.getTopics()
        settle()
        assertEquals(1, workCount(context, GetTopicsWorker::class.java))

        hub.topics.removeIf { it["topic_id"] == "offers" }
        push.reloadTopics()
        runWork(context)
        idleUntil { topics.value!!.map { it.topicId } == listOf("news", "videos") }
        hub.topics.clear()
        push.reloadTopics()
        runWork(context)
        idleUntil { topics.value!!.isEmpty() }
    }

    /**
     * Unsubscribing a topic that is not subscribed, or sending an empty list, queues no work.
     * Subscribing one topic shows LOADING until the work runs, then the topic is marked subscribed
     * and the hub records it. A bulk update of the other two gives all three at the hub, and after
     * a reload each topic is also confirmed subscribed.
     */
    @Test fun subscriptionsAreSentAndSettled() {
        val topics = push.getTopics()
        val status = push.getSubscriptionStatus()
        topics.observeForever {}
        status.observeForever {}
        idleUntil { workCount(context, GetTopicsWorker::class.java) == 1 }
        runWork(context)
        // the status reports of the topic work are over, so none of them clears the next pending mark early
        idleUntil { topics.value?.size == 3 && status.value == Status.NONE }
        settle()
        val news = topics.value!!.first()
        push.updateSubscription(context, news, false)
        push.updateSubscriptions(context, emptyList())
        assertEquals(0, workCount(context, UpdateSubscriptionsWorker::class.java))

        push.updateSubscription(context, news, true)
        idleUntil { status.value == Status.LOADING && topics.value!!.size == 2 }
        runWork(context)
        idleUntil { status.value == Status.NONE && topics.value!!.first().isSubscribed }
        assertEquals(mapOf("news" to true), hub.subscriptions[deviceId])
        settle()

        push.updateSubscriptions(context, topics.value!!.drop(1).map { it.withSubscribed(true) })
        runWork(context)
        idleUntil { topics.value!!.size == 3 && topics.value!!.all { it.isSubscribed } }
        assertEquals(mapOf("news" to true, "videos" to true, "offers" to true), hub.subscriptions[deviceId])
        push.reloadTopics()
        runWork(context)
        settle()
        assertTrue(topics.value!!.all { it.isSubscribed && it.confirmedSubscribed })
    }

    /**
     * Push starts enabled. After registration the info text names the version, host, device id and
     * token; once a message arrives the last log and the info both name it. testMessage shows a
     * second notification with fixed text.
     */
    @Test fun settingsInfosAndTestMessage() {
        assertTrue(push.isEnabled)
        register("tok-1")
        val infos = push.getInfos()
        listOf("Version: 2.0.35.1", "Host: ${hub.baseUrl()}", "Device ID: $deviceId", "Token: tok-1").forEach { assertTrue(infos, it in infos) }
        val log = push.getLastLogMessage()
        log.observeForever {}
        receive("id" to "m1", "body" to "Hello")
        idleUntil { "m1" in log.value!! }
        assertTrue("Last Message: m1" in push.getInfos())
        push.testMessage(context)
        assertEquals(listOf("Hello", "This is a test message."), texts())
        push.setEnabled(false)
        assertFalse(push.isEnabled)
    }

    /**
     * Against a port nothing listens on, attempt 0 asks for a retry while attempt 40 fails, and
     * only that final failure is logged. The four queued responses are used in order: a 500, a
     * body with success false, a null body and a 503. Attempt 20 fails and attempt 3 retries, so
     * the click call logs nothing, and the log after the first entry holds RECEIVE, SUBSCRIBE and
     * TOPICS, all unsuccessful.
     */
    @Test fun failuresRetryUntilTheAttemptLimit() {
        start("http://127.0.0.1:1/")
        assertEquals(ListenableWorker.Result.retry(), push.callRegisterDevice("t", 0, 5L))
        assertEquals(ListenableWorker.Result.failure(), push.callRegisterDevice("t", 40, 5L))
        assertEquals(listOf(PushWorkResult(PushAction.REGISTER, false, 40, 5L)), results)
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            server.enqueue(MockResponse().setBody("""{"success":false,"message":"no"}"""))
            server.enqueue(MockResponse().setBody("null"))
            server.enqueue(MockResponse().setResponseCode(503))
            start(server.url("/").toString())
            assertEquals(ListenableWorker.Result.failure(), push.callReceiveEvent("m", 20, 1L))
            assertEquals(ListenableWorker.Result.retry(), push.callClickEvent("m", 3, 1L))
            assertEquals(ListenableWorker.Result.failure(), push.callUpdateSubscriptions(
                com.quavaren.push.model.SubscriptionUpdate("d", emptyList()), 20, 1L))
            assertEquals(ListenableWorker.Result.failure(), push.callGetTopics(20, 1L))
        }
        assertEquals(listOf(PushAction.RECEIVE, PushAction.SUBSCRIBE, PushAction.TOPICS), results.drop(1).map { it.action })
        assertTrue(results.none { it.success })
    }
}
