/*
 * Runs push messaging for an Android app: it registers the device's Firebase token with a push
 * server, keeps a Room cache of topics and subscriptions, reports receive and click events, and
 * shows notifications. Public calls and received messages only enqueue WorkManager jobs, and the
 * workers then call back into the call* methods, which make the blocking Retrofit request and
 * return success, retry or failure. Shared preferences hold the last registered token, library
 * version and host, and updateRegistration compares them to decide whether to register again.
 * LiveData built over the unique work names gives callers loading and error status. Construction
 * goes through the Builder and initialize, and getInstance must come after initialize.
 */
package com.quavaren.push

import android.Manifest
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.quavaren.push.model.DeviceRegistration
import com.quavaren.push.model.Event
import com.quavaren.push.model.Message
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.Status
import com.quavaren.push.model.Subscription
import com.quavaren.push.model.SubscriptionUpdate
import com.quavaren.push.model.Topic
import com.quavaren.push.model.TopicList
import com.quavaren.push.repository.PushDatabase
import com.quavaren.push.repository.TopicDao
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Built only by Builder.build, so the Builder's defaults have already been filled in and every
 * non-null parameter is set by the time init runs.
 */
class Jacapush private constructor(context: Context,
                                   private val packageName: String,
                                   okHttpClient: OkHttpClient,
                                   moshi: Moshi,
                                   private val executor: Executor,
                                   private val baseUrl: String,
                                   private val messageHandler: MessageHandler?,
                                   private val pushResultLogger: PushResultLogger?) {
    /**
     * App hook that runs before default handling; returning true stops onMessageReceived from
     * recording the message, sending the receive event and showing anything.
     */
    interface MessageHandler {
        /**
         * Called when a push message is received. If true is returned, default handling (notification, media) will be skipped.
         */
        fun onMessageReceived(message: Message): Boolean
    }

    /**
     * A fun interface, so a lambda can be passed; it gets a success result right away but a
     * failure result only once a call* method has used up its attempts.
     */
    fun interface PushResultLogger {
        fun onPushWorkResult(result: PushWorkResult)
    }

    /**
     * handleIntent calls this only with a non-null, non-empty link taken from the message in the
     * launch intent.
     */
    interface PushLinkHandler {
        fun openPushLink(link: String)
    }

    /**
     * Collects optional settings; build fills each one left unset with a default, and appKey is
     * sent as a header on every request.
     */
    class Builder(private val context: Context, private val appKey: String) {
        private var okHttpClient: OkHttpClient? = null
        private var baseUrl: String? = null
        private var messageHandler: MessageHandler? = null
        private var pushResultLogger: PushResultLogger? = null
        private var moshi: Moshi? = null
        private var executor: Executor? = null
        private var packageName: String? = null
        /**
         * When true, build adds a body-level HTTP logger with the app key header redacted.
         */
        private var extraLoggingEnabled: Boolean = false

        fun okHttpClient(okHttpClient: OkHttpClient) = apply { this.okHttpClient = okHttpClient }
        fun baseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }
        fun messageHandler(messageHandler: MessageHandler) = apply { this.messageHandler = messageHandler }
        fun pushResultLogger(pushResultLogger: PushResultLogger) = apply { this.pushResultLogger = pushResultLogger }
        fun moshi(moshi: Moshi) = apply { this.moshi = moshi }
        fun executor(executor: Executor) = apply { this.executor = executor }
        fun packageName(packageName: String) = apply { this.packageName = packageName }
        fun extraLoggingEnabled(extraLoggingEnabled: Boolean) = apply { this.extraLoggingEnabled = extraLoggingEnabled }

        /**
         * Called once, from initialize; each call wraps the client again, so a second call on the
         * same Builder would stack another key interceptor onto the client made by the first.
         */
        fun build(): Jacapush {
            // Falls back to the host app's own package name, which callRegisterDevice sends in the
            // registration and callGetTopics sends when asking for topics.
            if (packageName == null) {
                packageName = context.packageName
            }

            if (okHttpClient == null) {
                okHttpClient = OkHttpClient()
            }

            // Derives a new client from the supplied or default one, so the caller's own client is
            // not changed by the interceptors and timeouts added here.
            okHttpClient = okHttpClient!!.newBuilder().apply {
                // Add header interceptor
                val apiKeyInterceptor = Interceptor { chain ->
                    val request = chain.request().newBuilder().apply {
                        // Every request made through the derived client, including those from the
                        // Retrofit API, carries the app key this way.
                        addHeader("X-App-Key", appKey)
                    }.build()
                    chain.proceed(request)
                }
                addInterceptor(apiKeyInterceptor)

                // Extend timeout
                connectTimeout(60, TimeUnit.SECONDS)
                // All three timeouts are set to 60 seconds; they apply to the blocking calls that
                // workers make.
                readTimeout(60, TimeUnit.SECONDS)
                writeTimeout(60, TimeUnit.SECONDS)

                // Added after the key interceptor, so the logged request includes the header, and
                // redactHeader keeps its value out of the log.
                if (extraLoggingEnabled) {
                    val logging = HttpLoggingInterceptor().apply {
                        setLevel(HttpLoggingInterceptor.Level.BODY)
                        redactHeader("X-App-Key")
                    }
                    addInterceptor(logging)
                }
            }.build()

            if (moshi == null) {
                moshi = Moshi.Builder().build()
            }

            if (executor == null) {
                // A cached pool grows threads on demand, so short database tasks posted from the
                // main thread do not queue behind one another.
                executor = Executors.newCachedThreadPool()
            }

            if (baseUrl == null) {
                baseUrl = BASE_URL
            }

            // The double-bang casts hold because every nullable field except the two handlers has
            // been given a value above.
            return Jacapush(context,
                    packageName!!,
                    okHttpClient!!,
                    moshi!!,
                    executor!!,
                    baseUrl!!,
                    messageHandler,
                    pushResultLogger)
        }
    }

    /**
     * Stores the registered token, version, host, enabled flag, last topic sync time and
     * diagnostic values that getInfos reports.
     */
    private val sharedPreferences: SharedPreferences
    private val workManager: WorkManager
    private val topicDao: TopicDao
    private val pushApi: PushApi
    /**
     * Stable ID sent with events, registrations and subscription updates; if reading it fails, a
     * new random one is made for this instance only.
     */
    private val deviceId: String
    private val versionName: String
    /**
     * Null until the first topic sync has ever finished, then the wall-clock time of the latest
     * sync with nothing pending.
     */
    private val lastTopicSync: MutableLiveData<Long>
    private val topicStatus: LiveData<Status>
    private val subscriptionStatus: LiveData<Status>
    private val lastLogMessage: MutableLiveData<String>
    private val registrationWork: LiveData<List<WorkInfo>>
    /**
     * In-memory time of the last successful topic fetch; it starts at 0, so the first getTopics
     * call in a process always asks for a refresh.
     */
    private var topicTimestamp = 0L
    /**
     * Next notification ID; getNextNotificationId keeps it between NOTIFICATION_ID_START and 1023.
     */
    private var notificationId: Int = NOTIFICATION_ID_START

    init {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        workManager = WorkManager.getInstance(context)
        // Destructive fallback means a schema change with no migration drops and recreates the
        // tables, and the topic cache is then filled again from the server.
        topicDao = Room.databaseBuilder(context.applicationContext, PushDatabase::class.java, DATABASE_NAME)
                .fallbackToDestructiveMigration()
                .build()
                .topicDao()
        pushApi = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(okHttpClient)
                .build()
                .create(PushApi::class.java)

        // If InstanceId fails with an IOException, a random UUID is used, so the server sees a
        // different device ID each time this fallback is taken.
        deviceId = try {
            InstanceId.get(context)
        } catch (e: IOException) {
            Log.w(TAG, "IOException getting device ID: " + e.message, e)
            UUID.randomUUID().toString()
        }

        val pInfo: PackageInfo? = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(TAG, "NameNotFoundException getting package info for version name: " + e.message, e)
            null
        }

        // Falls back to the string "unknown" both when the package lookup fails and when the
        // package has no version name.
        versionName = if (pInfo != null) {
            pInfo.versionName ?: "unknown"
        } else {
            "unknown"
        }

        lastTopicSync = MutableLiveData()
        val lastSync = sharedPreferences.getLong(PREFS_LAST_TOPIC_SYNC, 0L)
        // Only a stored positive time is published, so observers see no value at all, not 0, until
        // a sync has happened.
        if (lastSync > 0L) {
            lastTopicSync.value = lastSync
        }

        // Maps the unique topic-fetch work to a Status through topicStatusOf each time WorkManager
        // reports a change.
        topicStatus = workManager.getWorkInfosForUniqueWorkLiveData(GET_TOPICS_WORK_NAME).map {
            topicStatusOf(it)
        }
        // Result is the status of the first unfinished work item: LOADING if it is still pending
        // or running, ERROR if it failed, and NONE when every item has succeeded or been
        // cancelled. For example, [SUCCEEDED, RUNNING] gives LOADING and leaves success false.
        subscriptionStatus = workManager.getWorkInfosForUniqueWorkLiveData(SUBSCRIPTION_WORK_NAME).map {
            var result = Status.NONE
            var success = true
            if (it.isNullOrEmpty()) {
                Log.d(TAG, "observed subscription work infos: null or empty")
            } else {
                for (workInfo in it) {
                    val state = workInfo.state
                    Log.d(TAG, "observed subscription work info " + workInfo.id + " (" + workInfo.runAttemptCount + "): " + state)
                    if (state != WorkInfo.State.SUCCEEDED && state != WorkInfo.State.CANCELLED) {
                        // success stays true only while every unfinished item is FAILED, so
                        // neither pending nor running work can trigger the clean-up below.
                        success = success && state == WorkInfo.State.FAILED
                        if (result == Status.NONE) {
                            result = if (state == WorkInfo.State.FAILED) Status.ERROR else Status.LOADING
                        }
                    }
                }
            }
            // With no subscription work still queued or running (empty list, all done, or all
            // failed), the pending marks in the database are cleared on the executor. Running this
            // off the calling thread keeps the write away from the main thread where LiveData maps
            // are evaluated.
            if (success) {
                Log.d(TAG, "no pending subscriptions in progress")
                executor.execute {
                    topicDao.clearPendingSubscriptions()
                }
            }
            result
        }

        lastLogMessage = MutableLiveData()
        lastLogMessage.value = ""
        // Raw work infos for registration; monitor attaches registrationObserver to this so that a
        // failed registration triggers updateRegistration.
        registrationWork = workManager.getWorkInfosForUniqueWorkLiveData(REGISTER_WORK_NAME)
        // Notification channels exist only from Android O, and showNotification uses the same
        // channel ID resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context)
        }
        Log.d(TAG, "initialized: $packageName $versionName $deviceId")

        // Runs last, once every field used by the completion listener and by registerDevice has
        // been set.
        updateRegistration() // initialize/replace token
    }

    /**
     * Run on the executor because the DAO count is a blocking database query. For example, with
     * topicTimestamp at 0, the check 0 + 3,600,000 < now is true, so a fetch is queued; it is also
     * queued whenever the table is empty.
     */
    private val getTopicsRunnable = object : Runnable {
        override fun run() {
            if (topicTimestamp + TOPIC_MAX_AGE < System.currentTimeMillis() || topicDao.count == 0) {
                enqueueGetTopics()
            }
        }
    }

    /**
     * Click events are plain, non-unique work, so each click is reported on its own and waits only
     * for a network connection.
     */
    private fun enqueueClickEvent(id: String) {
        Log.d(TAG, "enqueue click event")
        val request = OneTimeWorkRequest.Builder(EventWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(EventWorker.dataForClickId(id))
                .build()
        workManager.enqueue(request)
    }

    /**
     * Unique work with REPLACE, so a newer token cancels any registration still queued for an
     * older one; linear backoff of REGISTER_BACKOFF_MILLIS spaces out retries.
     */
    private fun enqueueDeviceRegistration(token: String) {
        Log.d(TAG, "enqueue device registration")
        val request = OneTimeWorkRequest.Builder(RegisterDeviceWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, REGISTER_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                .setInputData(RegisterDeviceWorker.dataForToken(token))
                .build()
        workManager.enqueueUniqueWork(REGISTER_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * REPLACE under the unique topic name means a reload cancels any fetch already queued and
     * keeps at most one queued or running.
     */
    private fun enqueueGetTopics() {
        Log.d(TAG, "enqueue get topics")
        val request = OneTimeWorkRequest.Builder(GetTopicsWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60000, TimeUnit.MILLISECONDS)
                .setInputData(GetTopicsWorker.data())
                .build()
        workManager.enqueueUniqueWork(GET_TOPICS_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Copies the message fields into work data for NotificationWithMediaWorker; the worker waits
     * for a network connection because the media has to be downloaded.
     */
    private fun enqueueMessage(message: Message) {
        Log.d(TAG, "enqueue message")
        val data = Data.Builder()
                .putString(DATA_MESSAGE_ID, message.id)
                .putString(DATA_MESSAGE_BODY, message.body)
                .putString(DATA_MESSAGE_LINK_URL, message.linkUrl)
                .putString(DATA_MESSAGE_MEDIA_URL, message.mediaUrl)
                .build()
        val request = OneTimeWorkRequest.Builder(NotificationWithMediaWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(data)
                .build()
        workManager.enqueue(request)
    }

    /**
     * Uses the same EventWorker as clicks, with input data that marks it as a receive event.
     */
    private fun enqueueReceiveEvent(id: String) {
        Log.d(TAG, "enqueue receive event")
        val request = OneTimeWorkRequest.Builder(EventWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(EventWorker.dataForReceiveId(id))
                .build()
        workManager.enqueue(request)
    }

    /**
     * A full update (all = true) replaces whatever chain is pending, since it carries the whole
     * desired state. A single toggle is appended so that toggles reach the server in order;
     * APPEND_OR_REPLACE starts a new chain if the previous work failed or was cancelled.
     */
    private fun enqueueSubscriptionUpdate(subscriptionUpdate: SubscriptionUpdate, all: Boolean) {
        Log.d(TAG, "enqueue subscription update")
        val request = OneTimeWorkRequest.Builder(UpdateSubscriptionsWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                .setInputData(subscriptionUpdate.toWorkData())
                .build()
        workManager.enqueueUniqueWork(SUBSCRIPTION_WORK_NAME,
                if (all) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE,
                request)
    }

    /**
     * Locks on the class so notifications posted from different threads never get the same ID. For
     * example, the call that returns 1023 leaves the counter at 1024, and the next call resets it
     * and returns 10.
     */
    private fun getNextNotificationId(): Int {
        synchronized(Jacapush::class.java) {
            // notification ids wrap around after 1023
            if (notificationId > 1023) {
                notificationId = NOTIFICATION_ID_START
            }
            return notificationId++
        }
    }

    private fun logPushWorkResult(result: PushWorkResult) {
        pushResultLogger?.onPushWorkResult(result)
    }

    /**
     * Records a sync time only once no local subscription changes are still pending, so the
     * displayed time means the cache fully matches the server. postValue is used because workers
     * call this off the main thread.
     */
    private fun maybeUpdateTopicSyncTime() {
        if (topicDao.pendingCount == 0) {
            val currentTime = System.currentTimeMillis()
            sharedPreferences.edit().putLong(PREFS_LAST_TOPIC_SYNC, currentTime).apply()
            lastTopicSync.postValue(currentTime)
        }
    }

    /**
     * Asks Firebase for the current token and enqueues registration if the token, the library
     * version or the base URL differs from what the last successful registration stored. Nothing
     * is stored until the server confirms, so after a failure the next call registers again.
     */
    private fun updateRegistration() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed", task.exception)
            } else {
                val token = task.result
                if (token != null) {
                    val oldToken = sharedPreferences.getString(PREFS_REGISTERED_TOKEN, null)
                    val oldVersion = sharedPreferences.getString(PREFS_VERSION, null)
                    val oldHost = sharedPreferences.getString(PREFS_HOST, null)
                    Log.d(TAG, "updateRegistration token $oldToken -> $token")
                    Log.d(TAG, "updateRegistration version $oldVersion -> " + LIBRARY_VERSION)
                    Log.d(TAG, "updateRegistration host $oldHost -> $baseUrl")
                    if (token != oldToken || LIBRARY_VERSION != oldVersion || baseUrl != oldHost) {
                        registerDevice(token)
                    }
                } else {
                    Log.w(TAG, "null token")
                }
            }
        }
    }

    /**
     * Called from a worker with its run attempt and enqueue time. Success returns at once; any
     * HTTP error, missing body, server-reported failure or IOException leads to retry until
     * attempt reaches LOG_EVENT_RUN_ATTEMPT_LIMIT, then failure.
     */
    fun callClickEvent(messageId: String, attempt: Int, enqueueTime: Long): ListenableWorker.Result {
        var logResult: PushWorkResult
        val event = Event.newClicked(messageId, deviceId)
        Log.d(TAG, "clicked event ($attempt): $event")
        val call = pushApi.logEvent(event)
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null) {
                    if (result.isSuccess) {
                        Log.d(TAG, "click event success")
                        logPushWorkResult(PushWorkResult(PushWorkResult.PushAction.CLICK, true, attempt, enqueueTime))
                        // Sending time of the click event for the current message, shown by
                        // getInfos; onMessageReceived removes it when a new message arrives.
                        sharedPreferences.edit().putLong(PREFS_SENT_CLICKED_TIMESTAMP, System.currentTimeMillis()).apply()
                        return ListenableWorker.Result.success()
                    } else {
                        Log.w(TAG, "click event failed: " + result.message)
                        logResult = PushWorkResult(PushWorkResult.PushAction.CLICK, false, attempt, enqueueTime)
                    }
                } else {
                    Log.w(TAG, "click event missing body")
                    logResult = PushWorkResult(PushWorkResult.PushAction.CLICK, false, attempt, enqueueTime)
                }
            } else {
                Log.w(TAG, "click event failed: " + response.code() + " " + response.message())
                logResult = PushWorkResult(PushWorkResult.PushAction.CLICK, false, attempt, enqueueTime)
            }
        } catch (e: IOException) {
            Log.w(TAG, "click event failed", e)
            logResult = PushWorkResult(PushWorkResult.PushAction.CLICK, false, attempt, enqueueTime)
        }
        // Every path that reaches this point assigns logResult, and success returns early. The
        // result is reported to the logger only on the final failure, not on each retry.
        if (attempt >= LOG_EVENT_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(logResult)
            return ListenableWorker.Result.failure()
        }
        return ListenableWorker.Result.retry()
    }

    /**
     * A null body or a body without topics is treated as an empty list and still counts as
     * success, so the table is updated with nothing instead of the work being retried.
     */
    fun callGetTopics(attempt: Int, enqueueTime: Long): ListenableWorker.Result {
        Log.d(TAG, "get topics ($attempt)")
        val call = pushApi.getTopics(packageName, deviceId)
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                var list = response.body()
                if (list == null) {
                    Log.w(TAG, "getTopics returned null")
                    list = TopicList(emptyList())
                } else if (!list.hasTopics()) {
                    Log.w(TAG, "getTopics internal null")
                    list = TopicList(emptyList())
                }
                Log.d(TAG, "updating topics: " + list.size())
                // Set before the database write, so getTopicsRunnable will not ask for another
                // fetch within the next hour.
                topicTimestamp = System.currentTimeMillis()
                topicDao.updateAll(list.topics.orEmpty())
                maybeUpdateTopicSyncTime()
                logPushWorkResult(PushWorkResult(PushWorkResult.PushAction.TOPICS, true, attempt, enqueueTime))
                return ListenableWorker.Result.success()
            } else {
                Log.w(TAG, "get topics failed: " + response.code() + " " + response.message())
            }
        } catch (e: IOException) {
            Log.w(TAG, "get topics failed", e)
        }
        // For example, with the limit at 20, attempt 19 gives retry and attempt 20 gives failure
        // and a logged failed result.
        if (attempt >= GET_TOPICS_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(PushWorkResult(PushWorkResult.PushAction.TOPICS, false, attempt, enqueueTime))
            return ListenableWorker.Result.failure()
        }
        return ListenableWorker.Result.retry()
    }

    /**
     * Same flow as callClickEvent but builds a received event and, on success, records
     * PREFS_SENT_RECEIVED_TIMESTAMP.
     */
    fun callReceiveEvent(messageId: String, attempt: Int, enqueueTime: Long): ListenableWorker.Result {
        var logResult: PushWorkResult
        val event = Event.newReceived(messageId, deviceId)
        Log.d(TAG, "receive event ($attempt): $event")
        val call = pushApi.logEvent(event)
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null) {
                    if (result.isSuccess) {
                        Log.d(TAG, "receive event success")
                        logPushWorkResult(PushWorkResult(PushWorkResult.PushAction.RECEIVE, true, attempt, enqueueTime))
                        sharedPreferences.edit().putLong(PREFS_SENT_RECEIVED_TIMESTAMP, System.currentTimeMillis()).apply()
                        return ListenableWorker.Result.success()
                    } else {
                        Log.w(TAG, "receive event failed: " + result.message)
                        logResult = PushWorkResult(PushWorkResult.PushAction.RECEIVE, false, attempt, enqueueTime)
                    }
                } else {
                    Log.w(TAG, "receive event missing body")
                    logResult = PushWorkResult(PushWorkResult.PushAction.RECEIVE, false, attempt, enqueueTime)
                }
            } else {
                Log.w(TAG, "receive event failed: " + response.code() + " " + response.message())
                logResult = PushWorkResult(PushWorkResult.PushAction.RECEIVE, false, attempt, enqueueTime)
            }
        } catch (e: IOException) {
            Log.w(TAG, "receive event failed", e)
            logResult = PushWorkResult(PushWorkResult.PushAction.RECEIVE, false, attempt, enqueueTime)
        }
        // logResult is set on every path that falls through to here. Intermediate retries are not
        // reported to the logger.
        if (attempt >= LOG_EVENT_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(logResult)
            return ListenableWorker.Result.failure()
        }
        return ListenableWorker.Result.retry()
    }

    /**
     * Sends package name, version name, token, device ID and device type. The three values stored
     * on success are exactly what updateRegistration compares, so a confirmed registration stops
     * further registrations until one of them changes.
     */
    fun callRegisterDevice(token: String, attempt: Int, enqueueTime: Long): ListenableWorker.Result {
        val registration = DeviceRegistration(packageName, versionName, token, deviceId, DEVICE_TYPE)
        Log.d(TAG, "register device ($attempt): $registration")
        val call = pushApi.registerDevice(registration)
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null) {
                    if (result.isSuccess) {
                        Log.d(TAG, "register device success")
                        sharedPreferences.edit()
                                .putString(PREFS_REGISTERED_TOKEN, token)
                                .putString(PREFS_VERSION, LIBRARY_VERSION)
                                .putString(PREFS_HOST, baseUrl)
                                .apply()
                        logPushWorkResult(PushWorkResult(PushWorkResult.PushAction.REGISTER, true, attempt, enqueueTime))
                        return ListenableWorker.Result.success()
                    } else {
                        Log.w(TAG, "register device failed: " + result.message)
                    }
                } else {
                    Log.w(TAG, "register device missing body")
                }
            } else {
                Log.w(TAG, "register device failed: " + response.code() + " " + response.message())
            }
        } catch (e: IOException) {
            Log.w(TAG, "register device failed", e)
        }
        // Registration allows more attempts, REGISTER_RUN_ATTEMPT_LIMIT, than the other calls
        // before giving up.
        if (attempt >= REGISTER_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(PushWorkResult(PushWorkResult.PushAction.REGISTER, false, attempt, enqueueTime))
            return ListenableWorker.Result.failure()
        }
        return ListenableWorker.Result.retry()
    }

    /**
     * On success the confirmed subscriptions go into the local table and the sync time may be
     * updated; on any failure the local pending marks stay until subscriptionStatus sees no
     * unfinished work.
     */
    fun callUpdateSubscriptions(subscriptionUpdate: SubscriptionUpdate, attempt: Int, enqueueTime: Long): ListenableWorker.Result {
        Log.d(TAG, "callUpdateSubscriptions ($attempt): $subscriptionUpdate")
        val call = pushApi.updateSubscriptions(subscriptionUpdate)
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null) {
                    if (result.isSuccess) {
                        Log.d(TAG, "subscriptions update success")
                        topicDao.updateSubscriptions(subscriptionUpdate.subscriptions)
                        maybeUpdateTopicSyncTime()
                        logPushWorkResult(PushWorkResult(PushWorkResult.PushAction.SUBSCRIBE, true, attempt, enqueueTime))
                        return ListenableWorker.Result.success()
                    } else {
                        Log.w(TAG, "subscription update failed: " + result.message)
                    }
                } else {
                    Log.w(TAG, "subscription update missing body")
                }
            } else {
                Log.w(TAG, "subscription update failed: " + response.code() + " " + response.message())
            }
        } catch (e: IOException) {
            Log.w(TAG, "subscription update failed", e)
        }
        if (attempt >= SUBSCRIPTION_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(PushWorkResult(PushWorkResult.PushAction.SUBSCRIBE, false, attempt, enqueueTime))
            return ListenableWorker.Result.failure()
        }
        return ListenableWorker.Result.retry()
    }

    /* public api */

    fun getInfos(): String {
        // Builds a multi-line diagnostic text; values never stored appear as an empty string or 0.
        return "Version: " + sharedPreferences.getString(PREFS_VERSION, "") +
                "\nHost: " + sharedPreferences.getString(PREFS_HOST, "") +
                "\nEnabled: " + isEnabled +
                "\nDevice ID: " + deviceId +
                "\nToken: " + sharedPreferences.getString(PREFS_REGISTERED_TOKEN, "") +
                "\nLast Message: " + sharedPreferences.getString(PREFS_LAST_MESSAGE_ID, "") +
                "\nReceive Event: " + sharedPreferences.getLong(PREFS_SENT_RECEIVED_TIMESTAMP, 0L) +
                "\nClick Event: " + sharedPreferences.getLong(PREFS_SENT_CLICKED_TIMESTAMP, 0L)
    }

    fun getLastLogMessage(): LiveData<String> = lastLogMessage

    fun getLastTopicSync(): LiveData<Long> = lastTopicSync

    fun getSubscriptionStatus() = subscriptionStatus

    fun getTopicStatus() = topicStatus

    /**
     * Returns the Room LiveData at once and, on the executor, asks for a refresh if the cache is
     * stale or empty; observers get the new rows when the fetch writes them.
     */
    fun getTopics(): LiveData<List<Topic>> {
        executor.execute(getTopicsRunnable)
        return topicDao.all
    }

    /**
     * Returns true only when the intent carries a message with a non-empty link and linkHandler
     * has been called; otherwise the caller keeps its normal handling.
     */
    fun handleIntent(intent: Intent, linkHandler: PushLinkHandler): Boolean {
        if (!intent.hasExtra(EXTRA_PUSH_MESSAGE)) {
            return false
        }

        val extras = intent.extras ?: return false

        // Setting the library's class loader lets the bundle unparcel Message in the host app's
        // process.
        extras.classLoader = Message::class.java.classLoader
        val message = extras.getParcelable<Message>(EXTRA_PUSH_MESSAGE)
        if (message != null) {
            val link = message.linkUrl
            if (link != null && !link.isEmpty()) {
                linkHandler.openPushLink(link)
                return true
            }
        }

        return false
    }

    /**
     * Defaults to true when setEnabled has never been called.
     */
    val isEnabled: Boolean
        get() = sharedPreferences.getBoolean(PREFS_PUSH_ENABLED, true)

    /**
     * Removing the observer first keeps repeated calls from adding it twice; a null owner just
     * stops watching. Each call also checks whether registration is up to date.
     */
    fun monitor(owner: LifecycleOwner?) {
        Log.d(TAG, "monitor " + if (owner != null) "started" else "stopped")
        registrationWork.removeObserver(registrationObserver)
        if (owner != null) {
            registrationWork.observe(owner, registrationObserver)
        }
        updateRegistration()
    }

    /**
     * The message text is always posted for display, even when disabled. When enabled and not
     * taken over by the handler, the last message ID is stored and the old event timestamps are
     * removed, so getInfos shows only this message's events.
     */
    fun onMessageReceived(context: Context, message: Message) {
        lastLogMessage.postValue(message.toString())
        Log.d(TAG, "onMessageReceived: $message")
        if (isEnabled) {
            val handlerResult = messageHandler?.onMessageReceived(message) ?: false
            if (!handlerResult) {
                sharedPreferences.edit()
                        .putString(PREFS_LAST_MESSAGE_ID, message.id)
                        .remove(PREFS_SENT_RECEIVED_TIMESTAMP)
                        .remove(PREFS_SENT_CLICKED_TIMESTAMP)
                        .apply()
                enqueueReceiveEvent(message.id)

                // Messages with media go to a worker, because showNotification blocks while the
                // image downloads; text-only messages are shown directly.
                if (message.mediaUrl.isNullOrEmpty()) {
                    showNotification(context, message)
                } else {
                    enqueueMessage(message)
                }
                return
            }
        }
        Log.d(TAG, "message received while not enabled")
    }

    /**
     * Reports the click and reopens the app's launch activity with the message attached, so
     * handleIntent can later read its link; nothing opens if the package has no launch intent.
     */
    fun onNotificationClicked(context: Context, message: Message) {
        Log.d(TAG, "onNotificationClicked: $message")
        enqueueClickEvent(message.id)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(EXTRA_PUSH_MESSAGE, message)
            context.startActivity(intent)
        }
    }

    fun registerDevice(token: String) {
        enqueueDeviceRegistration(token)
    }

    fun reloadTopics() {
        enqueueGetTopics()
    }

    fun setEnabled(enabled: Boolean) {
        sharedPreferences.edit().putBoolean(PREFS_PUSH_ENABLED, enabled).apply()
    }

    /**
     * Does nothing on Android 13 and later unless POST_NOTIFICATIONS has been granted. Each
     * notification gets its own ID, which is also the PendingIntent request code, so taps on
     * separate notifications carry their own message.
     */
    fun showNotification(context: Context, message: Message) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            val nextId = getNextNotificationId()
            val pendingIntent = PendingIntent.getActivity(context, nextId, NotificationActivity.create(context, message),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val builder = NotificationCompat.Builder(context, context.getString(R.string.com_quavaren_push_channel))
                    .setAutoCancel(true)
                    .setContentText(message.body)
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
                    .setShowWhen(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
                    .setContentIntent(pendingIntent)
                    .setColor(context.getColor(R.color.com_quavaren_push_icon))
            // A URL made only of whitespace or control characters is treated as absent.
            if (!message.mediaUrl.isNullOrEmpty() && !message.mediaUrl.trim { it <= ' ' }.isEmpty()) {
                try {
                    // submit().get() blocks until Glide has loaded the image or failed, so this
                    // branch has to run off the main thread. If loading fails, the notification is
                    // still shown with the big-text style set above.
                    val bitmap = Glide.with(context)
                            .asBitmap()
                            .load(message.mediaUrl)
                            .submit()
                            .get()
                    builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "Error loading push image: <" + message.mediaUrl + ">", e)
                } catch (e: ExecutionException) {
                    Log.w(TAG, "Error loading push image: <" + message.mediaUrl + ">", e)
                } catch (e: InterruptedException) {
                    Log.w(TAG, "Error loading push image: <" + message.mediaUrl + ">", e)
                }
            }
            NotificationManagerCompat.from(context).notify(nextId, builder.build())
        }
    }

    /**
     * Shows a local notification with ID "test" and no link or media; no server call or event is
     * made.
     */
    fun testMessage(context: Context) {
        showNotification(context, Message("test", context.getString(R.string.com_quavaren_push_test_message), null, null))
    }

    /**
     * Does nothing when the topic already has the requested state. Otherwise the local row is
     * marked pending at once for the UI, and a single-topic update is appended to the subscription
     * work chain.
     */
    fun updateSubscription(context: Context, topic: Topic, subscribed: Boolean) {
        if (topic.isSubscribed != subscribed) {
            executor.execute {
                topicDao.updatePendingTopics(listOf(topic.withSubscribed(subscribed)))
            }

            val update = SubscriptionUpdate(deviceId, listOf(Subscription(topic.topicId, subscribed)))
            Log.d(TAG, "updateSubscription: $update")
            enqueueSubscriptionUpdate(update, false)
        }
    }

    /**
     * An empty list does nothing. Otherwise every topic's current subscribed flag is sent as one
     * full update that replaces any queued subscription work.
     */
    fun updateSubscriptions(context: Context, topics: List<Topic>) {
        if (topics.isNotEmpty()) {
            executor.execute {
                topicDao.updatePendingTopics(topics)
            }

            val subscriptions = ArrayList<Subscription>(topics.size)
            for (topic in topics) {
                subscriptions.add(Subscription(topic.topicId, topic.isSubscribed))
            }

            val update = SubscriptionUpdate(deviceId, subscriptions)
            Log.d(TAG, "updateSubscriptions: $update")
            enqueueSubscriptionUpdate(update, true)
        }
    }

    /**
     * Re-checks registration whenever any registration work has failed, which enqueues a new
     * registration if the stored values still differ from the current token, version or host.
     */
    private val registrationObserver = Observer<List<WorkInfo>> {
        Log.d(TAG, "monitor registration work: " + it.size)
        if (it.any { workInfo -> workInfo.isFailed }) {
            Log.d(TAG, "found failed registration")
            updateRegistration()
        }
    }

    companion object {
        /**
         * Keys shared with the worker that rebuilds a message from work data; changing one on only
         * one side would lose that field.
         */
        const val DATA_MESSAGE_ID = "MESSAGE_ID"
        const val DATA_MESSAGE_BODY = "MESSAGE_BODY"
        const val DATA_MESSAGE_LINK_URL = "MESSAGE_LINK_URL"
        const val DATA_MESSAGE_MEDIA_URL = "MESSAGE_MEDIA_URL"
        const val DATA_ENQUEUE_TIMESTAMP = "ENQUEUE_TIMESTAMP"

        private val TAG = Jacapush::class.java.simpleName
        private const val BASE_URL = "https://push-hub.example/"
        private const val LIBRARY_VERSION = "2.0.35.1"
        private const val DATABASE_NAME = "com.quavaren.push.database"
        private const val PREFS_NAME = "com.quavaren.push.settings"
        private const val PREFS_REGISTERED_TOKEN = "REGISTERED_TOKEN"
        private const val PREFS_VERSION = "PUSH_VERSION"
        private const val PREFS_HOST = "PUSH_HOST"
        private const val PREFS_PUSH_ENABLED = "PUSH_ENABLED"
        private const val PREFS_LAST_TOPIC_SYNC = "LAST_TOPIC_SYNC"
        private const val PREFS_LAST_MESSAGE_ID = "LAST_MESSAGE_ID"
        private const val PREFS_SENT_RECEIVED_TIMESTAMP = "SENT_RECEIVED_TIMESTAMP"
        private const val PREFS_SENT_CLICKED_TIMESTAMP = "SENT_CLICKED_TIMESTAMP"
        private const val GET_TOPICS_WORK_NAME = "com.quavaren.push.GET_TOPICS"
        private const val REGISTER_WORK_NAME = "com.quavaren.push.REGISTER_WORK"
        private const val SUBSCRIPTION_WORK_NAME = "com.quavaren.push.SUBSCRIPTION_WORK"
        /**
         * One minute between linear registration retries.
         */
        private const val REGISTER_BACKOFF_MILLIS = 60_000L
        /**
         * Topic cache lifetime used by getTopicsRunnable: one hour in milliseconds.
         */
        private const val TOPIC_MAX_AGE = 3_600_000L
        private const val NOTIFICATION_ID_START = 10
        private const val EXTRA_PUSH_MESSAGE = "com.quavaren.push.EXTRA_PUSH_MESSAGE"
        private const val REGISTER_RUN_ATTEMPT_LIMIT = 40
        private const val LOG_EVENT_RUN_ATTEMPT_LIMIT = 20
        private const val SUBSCRIPTION_RUN_ATTEMPT_LIMIT = 20
        private const val GET_TOPICS_RUN_ATTEMPT_LIMIT = 20
        /**
         * Evaluated once when the companion object loads, from the OS release and device model.
         */
        private val DEVICE_TYPE = "Android " + Build.VERSION.RELEASE + " - " + Build.MODEL
        /**
         * Volatile so a thread that sees the instance also sees it fully built.
         */
        @Volatile
        private var instance: Jacapush? = null

        @TargetApi(Build.VERSION_CODES.O)
        private fun createNotificationChannel(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (notificationManager != null) {
                val id = context.getString(R.string.com_quavaren_push_channel)
                val name = context.getString(R.string.com_quavaren_push_channel_name)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(id, name, importance)
                channel.description = context.getString(R.string.com_quavaren_push_channel_description)
                channel.enableLights(true)
                channel.setShowBadge(true)
                // Alternates wait and vibrate durations in milliseconds: no delay, then two 500 ms
                // pulses with 500 ms gaps.
                channel.vibrationPattern = longArrayOf(0, 500, 500, 500, 500)
                notificationManager.createNotificationChannel(channel)
            }
        }

        // public api
        fun getInstance(): Jacapush {
            if (instance == null) {
                synchronized(Jacapush::class.java) {
                    check(instance != null) { "Jacapush.getInstance() called before initialized." }
                }
            }
            return instance!!
        }

        fun initialize(context: Context, appKey: String) {
            initialize(Builder(context, appKey))
        }

        /**
         * Builds the instance at most once: a later call returns without building when the
         * instance is already set, and the check throws only if another thread finished
         * initializing while this one waited for the lock.
         */
        fun initialize(builder: Builder) {
            if (instance == null) {
                synchronized(Jacapush::class.java) {
                    check(instance == null) { "Already initialized." }
                    instance = builder.build()
                }
            }
        }

        /**
         * Like the subscription mapping, only the first unfinished item decides, but ENQUEUED with
         * runAttemptCount above 0 also counts as ERROR, because that is a fetch waiting to retry.
         * For example, [ENQUEUED with 2 attempts] gives ERROR, while [ENQUEUED with 0 attempts]
         * gives LOADING.
         */
        private fun topicStatusOf(infos: List<WorkInfo>?): Status {
            var result = Status.NONE
            if (infos.isNullOrEmpty()) {
                Log.d(TAG, "observed topic work infos: null or empty")
            } else {
                for (workInfo in infos) {
                    val state = workInfo.state
                    Log.d(TAG, "observed topic work info ${workInfo.id} (${workInfo.runAttemptCount}): $state")
                    if (state != WorkInfo.State.SUCCEEDED && state != WorkInfo.State.CANCELLED) {
                        if (result == Status.NONE) {
                            if (state == WorkInfo.State.FAILED ||
                                    (state == WorkInfo.State.ENQUEUED && workInfo.runAttemptCount > 0)) {
                                result = Status.ERROR
                            } else {
                                result = Status.LOADING
                            }
                        }
                    }
                }
            }

            return result
        }

        /**
         * Used by registrationObserver to spot registration work that WorkManager has marked
         * failed.
         */
        private val WorkInfo.isFailed
            get() = state == WorkInfo.State.FAILED
    }
}
