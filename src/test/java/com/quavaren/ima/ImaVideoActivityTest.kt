/*
 * Robolectric tests of ImaVideoActivity and its VideoAdPlayerAdapter, with no real media or ad
 * service involved. The tests fire the shadowed VideoView's prepared, completion and error
 * listeners by hand, using FakePlayer to record what the code asks of the player and
 * RecordingCallback to record what the adapter reports. They check playback of an ad URI given as
 * intent data, finishing afterwards, stopping the progress timer when the screen is left, the
 * empty or missing data cases, and resuming at the paused position.
 */
package com.quavaren.ima

import android.app.Application
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.MediaController
import android.widget.VideoView
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView

/** The device's player: records seeks and starts. */
class FakePlayer : MediaPlayer() {
    /**
     * Holds entries such as "seek 1500" and "start" in call order, so tests can check sequence as
     * well as content.
     */
    val calls = mutableListOf<String>()
    override fun seekTo(msec: Int) { calls += "seek $msec" }
    override fun start() { calls += "start" }
    /**
     * A fixed duration, so code asking for the length gets a positive value without any media
     * loaded.
     */
    override fun getDuration() = 5000
}

/** Records what a VideoAdPlayer tells its callbacks. */
class RecordingCallback : VideoAdPlayer.VideoAdPlayerCallback {
    val calls = mutableListOf<String>()
    override fun onAdProgress(adMediaInfo: AdMediaInfo, videoProgressUpdate: VideoProgressUpdate) {}
    override fun onContentComplete() { calls += "contentComplete" }
    override fun onEnded(adMediaInfo: AdMediaInfo) { calls += "ended ${adMediaInfo.url}" }
    override fun onError(adMediaInfo: AdMediaInfo) { calls += "error ${adMediaInfo.url}" }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImaVideoActivityTest {
    /**
     * Serves as the intent data, the expected video URI and the AdMediaInfo url, so each check
     * compares against this one string.
     */
    private val tag = "http://127.0.0.1/ads/ad.mp4"

    /**
     * Returns the controller so a test can drive later lifecycle steps; setup carries the activity
     * through create, start and resume.
     */
    private fun launch(data: String?) = Robolectric.buildActivity(ImaVideoActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ImaVideoActivity::class.java).setData(data?.let(Uri::parse))).setup()

    private fun start(data: String?) = launch(data).get()

    /**
     * VideoView offers no getter for its media controller, so the private field is read by
     * reflection; null means none is attached.
     */
    private fun VideoView.controller() = VideoView::class.java.getDeclaredField("mMediaController").apply { isAccessible = true }.get(this)

    /**
     * With data present the ad plays at once: the spinner is hidden, the URI is set and no
     * controller is shown during the ad. Completion must report both the end of the ad and content
     * completion; only the set is compared, so their order may vary. A controller is then attached
     * and the activity finishes.
     */
    @Test fun playsTheAdThenFinishes() {
        val activity = start(tag)
        val video = activity.binding.videoImaVideo
        assertEquals(View.GONE, activity.binding.progressImaVideo.visibility)
        assertEquals(tag, shadowOf(video).videoURIString)
        assertNull(video.controller())
        val player = FakePlayer()
        shadowOf(video).onPreparedListener.onPrepared(player)
        assertEquals(listOf("start"), player.calls)

        val callback = RecordingCallback()
        activity.videoAdPlayerAdapter.addCallback(callback)
        shadowOf(video).onCompletionListener.onCompletion(player)
        assertEquals(setOf("ended $tag", "contentComplete"), callback.calls.toSet())
        assertTrue(video.controller() is MediaController)
        assertTrue(activity.isFinishing)
    }

    /**
     * Threads that exist before launch are excluded, so exactly the one timer started when
     * playback is prepared is found; pausing, stopping and destroying must let it end within two
     * seconds.
     */
    @Test fun leavingDuringAnAdStopsItsProgressTimer() {
        val before = Thread.getAllStackTraces().keys
        val screen = launch(tag)
        shadowOf(screen.get().binding.videoImaVideo).onPreparedListener.onPrepared(FakePlayer())
        val timers = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Timer") }
        assertEquals(1, timers.size)
        screen.pause().stop().destroy()
        timers.single().join(2000)
        assertFalse(timers.single().isAlive)
    }

    /**
     * Null data finishes at once, but an empty string still parses to a Uri, so loading proceeds
     * and logs an empty-tag error, then resumes content. The spinner stays visible, the activity's
     * own controller is attached and the screen stays open.
     */
    @Test fun noDataFinishesAndEmptyTagResumesContent() {
        assertTrue(start(null).isFinishing)

        val activity = start("")
        assertEquals(listOf("Ad Load Error: ad tag url is empty", "resumeContent"),
            ShadowLog.getLogsForTag("ImaVideoActivity").map { it.msg }.filter { "Load" in it || "resume" in it })
        assertEquals(View.VISIBLE, activity.binding.progressImaVideo.visibility)
        assertTrue(activity.binding.videoImaVideo.controller() === activity.mediaController)
        assertFalse(activity.isFinishing)
    }

    /**
     * The adapter is tested without the activity: seeking the VideoView to 1500 and pausing saves
     * that position, so the next prepare makes the player seek to 1500 before starting. The error
     * listener returns true and reports one error carrying the ad's url.
     */
    @Test fun adapterResumesWhereItPausedAndReportsErrors() {
        val video = VideoView(RuntimeEnvironment.getApplication())
        val adapter = VideoAdPlayerAdapter(video, RuntimeEnvironment.getApplication().getSystemService(android.media.AudioManager::class.java)!!)
        val callback = RecordingCallback()
        adapter.addCallback(callback)
        val ad = AdMediaInfo(tag)
        adapter.loadAd(ad, AdPodInfo())
        adapter.playAd(ad)
        video.seekTo(1500)
        adapter.pauseAd(ad)
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
        val player = FakePlayer()
        shadowOf(video).onPreparedListener.onPrepared(player)
        assertEquals(listOf("seek 1500", "start"), player.calls)

        assertTrue(shadowOf(video).onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 0))
        assertEquals(listOf("error $tag"), callback.calls)
        adapter.stopAd(ad)
    }
}
