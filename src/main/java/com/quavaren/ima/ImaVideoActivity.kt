/*
 * Plays video ads over a VideoView for an ad tag URL taken from the launching intent's data, full
 * screen. onCreate builds the ads loader by hand. It assembles a loader URL, takes or creates a
 * session, constructs the loader and records how long that took, then registers listeners and
 * requests ads. Once ads load, the manager's events drive the view: LOADED starts ads, a pause
 * stops content, and ALL_ADS_COMPLETED closes the activity. Load errors and resume requests go
 * through resumeContent, and onDestroy releases the manager, the loader and the adapter's
 * tracking.
 */
package com.quavaren.ima

import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.widget.MediaController
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewFeature
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.impl.ImaSdkSettingsImpl
import com.google.ads.interactivemedia.v3.impl.data.TestingConfiguration
import com.google.ads.interactivemedia.v3.impl.zzav
import com.google.ads.interactivemedia.v3.impl.zzp
import com.google.ads.interactivemedia.v3.impl.zzy
import com.google.ads.interactivemedia.v3.internal.zzacx
import com.google.ads.interactivemedia.v3.internal.zzage
import com.google.ads.interactivemedia.v3.internal.zzagg
import com.google.ads.interactivemedia.v3.internal.zzagj
import com.google.ads.interactivemedia.v3.internal.zzet
import com.google.ads.interactivemedia.v3.internal.zzeu
import com.google.ads.interactivemedia.v3.internal.zzey
import com.google.ads.interactivemedia.v3.internal.zzoy
import com.google.ads.interactivemedia.v3.internal.zzoz
import com.google.ads.interactivemedia.v3.internal.zzuh
import com.google.ads.interactivemedia.v3.internal.zzuu
import com.google.ads.interactivemedia.v3.internal.zzwq
import com.quavaren.wallaby.databinding.ActivityImaVideoBinding
import java.util.concurrent.Executors

class ImaVideoActivity : AppCompatActivity() {

    lateinit var binding: ActivityImaVideoBinding
    lateinit var mediaController: MediaController
    lateinit var videoAdPlayerAdapter: VideoAdPlayerAdapter
    lateinit var adsLoader: AdsLoader
    lateinit var sdkFactory: ImaSdkFactory
    /**
     * Nullable because it is set only when the loader reports loaded ads; onDestroy uses a safe
     * call, so leaving before then has no manager to destroy.
     */
    var adsManager: AdsManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        binding = ActivityImaVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Hides the status and navigation bars; a swipe shows them briefly before they hide again.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }

        // Setup VideoView
        mediaController = MediaController(this)
        mediaController.setAnchorView(binding.videoImaVideo)
        binding.videoImaVideo.setMediaController(mediaController)

        // Wrap VideoView in adapter
        videoAdPlayerAdapter = VideoAdPlayerAdapter(
            videoPlayer = binding.videoImaVideo,
            manager = getSystemService(AUDIO_SERVICE) as AudioManager
        )

        // Setup ads container
        val container = binding.containerImaAd

        // Get the SDK factory
        sdkFactory = ImaSdkFactory.getInstance()

        // Routes ad playback through the adapter around the VideoView and puts the SDK's ad UI in
        // containerImaAd.
        val adDisplayContainer = sdkFactory.createAdDisplayContainer(container, videoAdPlayerAdapter)

        // Default settings whose debug mode, language and testing config decide the loader URL's
        // base and parameters and whether a cached session matches.
        val builder = ImaSdkSettingsImpl()

        // Build the ads loader URL.
        val urlBuilder =
            if (builder.isDebugMode) zzav.zzb.buildUpon() else zzav.zza.buildUpon()
        urlBuilder.appendQueryParameter("sdk_version", "a.3.36.0")
        urlBuilder.appendQueryParameter("hl", builder.language)
        urlBuilder.appendQueryParameter("omv", "1.5.2-google_20241009")
        urlBuilder.appendQueryParameter("app", packageName)
        // The mt parameter carries one of two fixed codes, chosen by whether the WebView supports
        // web message listeners.
        val webMessageListenerFeatureSupported =
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        val messageType = if (webMessageListenerFeatureSupported) "4" else "0"
        urlBuilder.appendQueryParameter("mt", messageType)

        // Check if there is a testingConfig enabled.
        if (null != builder.testingConfig) {
            // Only when the settings hold a testing configuration is it serialized into tcnfp;
            // otherwise the URL has no tcnfp parameter.
            val enabledTestingConfig: TestingConfiguration = builder.testingConfig
            val configBuilder = zzuu()
            val enabledTestingConfigBuilder = zzoz()
            configBuilder.zzc.add(enabledTestingConfigBuilder)
            val containerOverridesConfigBuilder = zzoy()

            // Replace the builder's strategy holder with a copy that has one more entry
            val strategies: zzwq = configBuilder.zza
            val strategiesCopy: zzwq = strategies.clone()
            // The new list lets the added entry reach only the copy, leaving the list object held
            // by the original holder unchanged.
            val listCopy = ArrayList(strategies.zzb)
            strategiesCopy.zzb = listCopy
            listCopy.add(containerOverridesConfigBuilder)
            configBuilder.zza = strategiesCopy

            val tcnfp = configBuilder.zza().zzf(enabledTestingConfig)
            urlBuilder.appendQueryParameter("tcnfp", tcnfp)
        }

        // Built once so the same Uri is compared against a cached session and passed when a new
        // session is created.
        val adsRequestUrl = urlBuilder.build()

        // Check if a thread executor has been supplied
        // Set up thread factory
        if (sdkFactory.zzd == null) {
            val threadFactoryBuilder = zzuh()
            threadFactoryBuilder.zza = "imasdk-%d"
            sdkFactory.zzd = Executors.newCachedThreadPool(threadFactoryBuilder.zzb())
        }
        val sdkExecutor = sdkFactory.zzd
        // Start of the timing window, which ends after the loader is built and so covers session
        // lookup and loader construction.
        val startTime = System.currentTimeMillis()
        val testingConfig = builder.testingConfig

        // Reuse a prepared session if it matches this URL and testing config
        val cachedSessions = ImaSdkFactory.zzb.zza
        var sdkSession: zzet
        // At most one cached session is taken, from the front of the list; it is kept only if its
        // URL and testing config equal this request's, otherwise it is dropped and a new session
        // is created.
        if (cachedSessions.isEmpty()) {
            sdkSession = zzeu.zzc(this, adsRequestUrl, testingConfig, sdkExecutor)
        } else {
            sdkSession = cachedSessions.removeAt(0) as zzet
            if (sdkSession.zza() != adsRequestUrl || sdkSession.zzc() != testingConfig) {
                sdkSession = zzeu.zzc(this, adsRequestUrl, testingConfig, sdkExecutor)
            }
        }

        // Post-increment: this loader gets the factory's current counter, for example 0, and the
        // next loader gets 1.
        val loaderId = sdkFactory.zzc++
        val eventTracker = zzey(loaderId)
        eventTracker.zze = sdkSession.zze()

        // Create ads loader
        val loader = zzy(
            sdkSession.zzb(),
            this,
            builder,
            adDisplayContainer,
            eventTracker,
            sdkSession.zzf(),
            sdkSession.zzd()
        )
        // Hooks the new loader, wrapped in zzp, into the session's zze along with the same zzf
        // value the loader received.
        sdkSession.zzb().zze.zzo(zzp(loader), sdkSession.zzf())

        // Record how long the loader took to create
        val trackerData: zzacx = eventTracker.zze
        // The timing runs from startTime to now and is stored into the tracker data after zzam is
        // called on it.
        val timing: zzage = zzagg.zzc()
        timing.zzb(startTime)
        timing.zza(System.currentTimeMillis())
        trackerData.zzam()
        zzagj.zzf(trackerData.zza as zzagj, timing.zzai() as zzagg)
        adsLoader = loader

        // Add listeners for errors and for when ads are loaded.
        adsLoader.addAdErrorListener(AdErrorEvent.AdErrorListener { adErrorEvent ->
            Log.d("ImaVideoActivity", "Ad Load Error: " + adErrorEvent.error.message)
            // A failed load skips ads and reports content complete through resumeContent, rather
            // than leaving the activity waiting.
            resumeContent()
        })
        adsLoader.addAdsLoadedListener(AdsLoader.AdsLoadedListener { adsManagerLoadedEvent ->
            val adsManager = adsManagerLoadedEvent.adsManager
            // Stored so onDestroy can destroy it if the activity closes during playback.
            this.adsManager = adsManager
            // A playback error discards only the current ad break; unlike a load error, it does
            // not call resumeContent.
            adsManager.addAdErrorListener { adErrorEvent ->
                Log.d("ImaVideoActivity", "Ad Error: " + adErrorEvent.error.message)
                val universalAdIds = adsManager.currentAd.universalAdIds
                Log.d(
                    "ImaVideoActivity",
                    "Discarding the current ad break with universal ad Ids: " +
                        universalAdIds.joinToString()
                )
                adsManager.discardAdBreak()
            }
            adsManager.addAdEventListener { adEvent ->
                val type = adEvent.type
                // Progress events are left out of the log because they fire repeatedly during
                // playback.
                if (type != AdEvent.AdEventType.AD_PROGRESS) {
                    Log.d("ImaVideoActivity", "onAdEvent: $type")
                }
                when (type) {
                    AdEvent.AdEventType.LOADED -> {
                        binding.progressImaVideo.visibility = android.view.View.GONE
                        // Ads start only after LOADED, and the progress view stays visible until
                        // then.
                        adsManager.start()
                    }
                    AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                        Log.d("ImaVideoActivity", "pauseContentForAds")
                        binding.videoImaVideo.currentPosition
                        // Content stops and loses its media controller while an ad runs;
                        // resumeContent restores the controller.
                        binding.videoImaVideo.stopPlayback()
                        binding.videoImaVideo.setMediaController(null)
                    }
                    AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> resumeContent()
                    AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                        // After the last ad, the manager is destroyed and the activity closes.
                        adsManager.destroy()
                        finish()
                    }
                    else -> {}
                }
            }
            // Listeners are attached before init, so events raised from init on, including LOADED,
            // reach them.
            adsManager.init(ImaSdkFactory.getInstance().createAdsRenderingSettings())
        })

        // Request ads for the tag URL passed in the intent data.
        val dataString = intent.dataString
        // The ad tag comes only from the intent's data; without it there is nothing to request,
        // and the activity finishes at once.
        if (dataString != null) {
            Log.d("ImaVideoActivity", "onCreate: $dataString")
            val request = sdkFactory.createAdsRequest()
            request.adTagUrl = dataString
            request.setContentProgressProvider {
                val duration = binding.videoImaVideo.duration
                // A duration of 0 or less means the VideoView has not loaded its media, so the SDK
                // gets VIDEO_TIME_NOT_READY; at 5000 ms into a 60000 ms video it reports 5000 of
                // 60000.
                if (duration <= 0) {
                    VideoProgressUpdate.VIDEO_TIME_NOT_READY
                } else {
                    VideoProgressUpdate(
                        binding.videoImaVideo.currentPosition.toLong(),
                        duration.toLong()
                    )
                }
            }
            adsLoader.requestAds(request)
        } else {
            Log.d("ImaVideoActivity", "onCreate: No data")
            finish()
        }
    }

    override fun onDestroy() {
        // Leaving while an ad plays releases the ads manager, the loader and the adapter's
        // progress timer, whose thread would otherwise keep running and hold the view.
        adsManager?.destroy()
        adsLoader.release()
        videoAdPlayerAdapter.stopAdTracking()
        super.onDestroy()
    }

    /**
     * Restores the media controller removed on content pause and tells each callback registered on
     * the adapter that content is complete; it does not restart the VideoView's playback.
     */
    fun resumeContent() {
        Log.d("ImaVideoActivity", "resumeContent")
        binding.videoImaVideo.setMediaController(mediaController)
        Log.d("VideoAdPlayerAdapter", "notifyImaOnContentCompleted")
        for (callback in videoAdPlayerAdapter.videoAdPlayerCallbacks) {
            callback.onContentComplete()
        }
    }
}
