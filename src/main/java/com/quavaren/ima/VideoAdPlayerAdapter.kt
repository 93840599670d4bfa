/*
 * Adapts an Android VideoView to the IMA SDK's VideoAdPlayer interface, so the SDK can drive ad
 * playback and hear back about it. The SDK registers callbacks and calls loadAd to record the
 * current AdMediaInfo. It then calls playAd, which sets the video URI and installs prepare, error
 * and completion listeners. Once the video is prepared, playback starts and a timer posts progress
 * every 250 ms. pauseAd and stopAd cancel that timer. Error, end and progress notifications go to
 * every registered callback and are tagged with the media info from loadAd, so they are dropped
 * until loadAd has supplied a non-null value.
 */
package com.quavaren.ima

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.widget.VideoView
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class VideoAdPlayerAdapter(val videoPlayer: VideoView, manager: AudioManager) : VideoAdPlayer {

    /**
     * Holds the callbacks that receive every notification; ArrayList allows duplicates, so a
     * callback added twice is notified twice.
     */
    val videoAdPlayerCallbacks = ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1)
    private var timer: Timer? = null
    /**
     * Set only by loadAd. It is used for onError, onEnded and onAdProgress instead of the argument
     * passed to playAd, and while it is null those notifications are skipped.
     */
    private var loadedAdMediaInfo: AdMediaInfo? = null

    private var adDuration = 0
    /**
     * Playback position in milliseconds, kept between a pause and the next prepare: pausing at
     * 12000 ms makes the next playAd seek to 12000 before starting. A completed ad resets it to 0.
     */
    private var savedAdPosition = 0

    init {
        // Reports content completion only until the first playAd, which installs its own
        // completion listener that replaces this one.
        videoPlayer.setOnCompletionListener {
            Log.d(TAG, "notifyImaOnContentCompleted")
            videoAdPlayerCallbacks.forEach {
                it.onContentComplete()
            }
        }
    }

    override fun addCallback(videoAdPlayerCallback: VideoAdPlayer.VideoAdPlayerCallback) {
        // The SDK registers its listeners here; removeCallback takes out one matching entry.
        videoAdPlayerCallbacks.add(videoAdPlayerCallback)
    }

    override fun loadAd(adMediaInfo: AdMediaInfo?, adPodInfo: AdPodInfo) {
        loadedAdMediaInfo = adMediaInfo
    }

    override fun pauseAd(adMediaInfo: AdMediaInfo) {
        Log.d(TAG, "pauseAd")
        // Captured before pausing so the next prepare in playAd can resume from this point.
        savedAdPosition = videoPlayer.currentPosition
        videoPlayer.pause()
        stopAdTracking()
    }

    override fun playAd(adMediaInfo: AdMediaInfo) {
        val videoUrl: String = adMediaInfo.url
        val videoUri = Uri.parse(videoUrl)
        videoPlayer.setVideoURI(videoUri)
        // Playback and tracking start only once the media is prepared. The duration is read here
        // so that progress updates can report the total length.
        videoPlayer.setOnPreparedListener { p ->
            adDuration = p.duration
            if (savedAdPosition > 0) {
                p.seekTo(savedAdPosition)
            }
            p.start()
            startAdTracking()
        }
        videoPlayer.setOnErrorListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> Log.d(TAG, "notifyImaSdkAboutAdError: MEDIA_ERROR_UNSUPPORTED")
                MediaPlayer.MEDIA_ERROR_TIMED_OUT -> Log.d(TAG, "notifyImaSdkAboutAdError: MEDIA_ERROR_TIMED_OUT")
                else -> Log.d(TAG, "notifyImaSdkAboutAdError: $what")
            }
            notifyImaSdkAboutAdError()
            // Returning true marks the error as handled, so the VideoView does not fall back to
            // its own error handling.
            true
        }
        videoPlayer.setOnCompletionListener {
            // Cleared so the next ad starts from the beginning instead of the last paused
            // position.
            savedAdPosition = 0
            Log.d(TAG, "notifyImaSdkAboutAdEnded")
            notifyImaSdkAboutAdEnded()
        }
    }

    private fun notifyImaSdkAboutAdError() {
        loadedAdMediaInfo?.let { mediaInfo ->
            videoAdPlayerCallbacks.forEach { it.onError(mediaInfo) }
        }
    }

    private fun notifyImaSdkAboutAdEnded() {
        loadedAdMediaInfo?.let { mediaInfo ->
            videoAdPlayerCallbacks.forEach { it.onEnded(mediaInfo) }
        }
    }

    override fun removeCallback(videoAdPlayerCallback: VideoAdPlayer.VideoAdPlayerCallback) {
        videoAdPlayerCallbacks.remove(videoAdPlayerCallback)
    }

    /**
     * Only progress tracking stops here; the VideoView itself is not paused or reset.
     */
    override fun stopAd(adMediaInfo: AdMediaInfo) {
        Log.d(TAG, "stopAd")
        stopAdTracking()
    }

    private fun startAdTracking() {
        Log.d(TAG, "startAdTracking")
        // The null check prevents a second timer if the video is prepared again while tracking is
        // running. stopAdTracking nulls the field so that a new Timer is created next time, since
        // a cancelled Timer cannot be scheduled again.
        if (timer == null) {
            timer = Timer()
            timer!!.schedule(
                object : TimerTask() {
                    override fun run() {
                        // This runs on the Timer thread and posts each update to the main thread,
                        // which owns the view and the callbacks. For example, a 30000 ms ad
                        // produces about 120 updates.
                        videoPlayer.post {
                            // Both values are in milliseconds, widened to Long for
                            // VideoProgressUpdate.
                            val videoProgressUpdate = VideoProgressUpdate(videoPlayer.currentPosition.toLong(), adDuration.toLong())
                            loadedAdMediaInfo?.let { mediaInfo ->
                                videoAdPlayerCallbacks.forEach { callback ->
                                    callback.onAdProgress(mediaInfo, videoProgressUpdate)
                                }
                            }
                        }
                    }
                },
                250, // a delay in milliseconds
                250 // interval in milliseconds
            )
        }
    }

    /**
     * Called from pauseAd and stopAd; with no timer running it only logs.
     */
    fun stopAdTracking() {
        Log.d(TAG, "stopAdTracking")
        timer?.cancel()
        timer = null
    }

    companion object {
        private const val TAG = "VideoAdPlayerAdapter"
    }
}
