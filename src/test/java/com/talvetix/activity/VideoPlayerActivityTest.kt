/*
 * Robolectric tests that drive VideoPlayerActivity through its intent extras and through the
 * listeners it installs on its SimpleVideoPlayer view. Each scenario builds a fresh activity with
 * controller(), then fires prepared, info, error and completion callbacks through the video view's
 * shadow, using a FakePlayer that records the calls made on it. The assertions read the progress
 * container, the optional button, the latest toast, the finishing state and the result code. Audio
 * focus is tested by calling onAudioFocusChange directly, and by making the shadow AudioManager
 * refuse the next focus request before an activity is built.
 */
package com.talvetix.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.Button
import com.quavaren.ima.FakePlayer
import com.quavaren.video.SimpleVideoPlayer
import com.talvetix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoPlayerActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val url = "http://127.0.0.1/video.mp4"

    /**
     * Puts the URL in the intent data and runs setup() (create, start, resume), so the listeners
     * and the audio-focus request already exist when it returns. Any extra that is not a Boolean
     * is cast to String, so an Int or Bundle here would throw ClassCastException.
     */
    private fun controller(vararg extras: Pair<String, Any>): ActivityController<VideoPlayerActivity> {
        val intent = Intent(context, VideoPlayerActivity::class.java).setData(Uri.parse(url))
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
    }

    /**
     * The !! makes a missing view fail at the lookup instead of at a later shadow call.
     */
    private val VideoPlayerActivity.video get() = findViewById<SimpleVideoPlayer>(R.id.video_vew)!!

    /**
     * The default case is walked through in order: before prepare the spinner shows and the button
     * stays GONE, prepare calls start exactly once and hides the spinner, and buffering start and
     * end show and hide it again.
     */
    @Test fun playsVideoAndHandlesItsEvents() {
        val activity = controller().get()
        assertEquals(url, shadowOf(activity.video).videoURIString)
        assertEquals(View.VISIBLE, activity._progressContainer.visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.button)!!.visibility)
        val player = FakePlayer()
        shadowOf(activity.video).onPreparedListener.onPrepared(player)
        assertEquals(listOf("start"), player.calls)
        assertEquals(View.GONE, activity._progressContainer.visibility)
        assertTrue(activity.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0))
        assertEquals(View.VISIBLE, activity._progressContainer.visibility)
        assertTrue(activity.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0))
        assertEquals(View.GONE, activity._progressContainer.visibility)
        // Without EXTRA_CLOSE_ON_ERROR the error listener reports the error as handled and shows a
        // toast, but the activity keeps running until completion.
        assertTrue(shadowOf(activity.video).onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0))
        assertEquals("This video can't be played.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        shadowOf(activity.video).onCompletionListener.onCompletion(player)
        assertTrue(activity.isFinishing)

        // With the close-on-error flag set, the same unknown error finishes the activity instead.
        val closing = controller(VideoPlayerActivity.EXTRA_CLOSE_ON_ERROR to true).get()
        shadowOf(closing.video).onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertTrue(closing.isFinishing)

        // A button-text extra makes the button visible with that label; clicking it sets
        // RESULT_BUTTON_PRESSED and finishes.
        val withButton = controller(VideoPlayerActivity.EXTRA_BUTTON_TEXT to "Skip").get()
        val button = withButton.findViewById<Button>(R.id.button)!!
        assertEquals("Skip", button.text.toString())
        button.performClick()
        assertEquals(VideoPlayerActivity.RESULT_BUTTON_PRESSED, shadowOf(withButton).resultCode)
        assertTrue(withButton.isFinishing)
    }

    @Test fun playsDfpAdsThenFinishes() {
        val controller = controller(VideoPlayerActivity.EXTRA_IS_DFP_AD to true)
        val activity = controller.get()
        assertEquals(url, shadowOf(activity.video).videoURIString)
        val player = FakePlayer()
        shadowOf(activity.video).onPreparedListener.onPrepared(player)
        assertEquals(View.GONE, activity._progressContainer.visibility)
        assertEquals(listOf("start"), player.calls)

        // The position is saved on pause and restored on resume: seek to 2000 ms, pause, move to 0
        // while paused, resume, and currentPosition is 2000 again.
        activity.video.seekTo(2000)
        controller.pause()
        activity.video.seekTo(0)
        controller.resume()
        assertEquals(2000, activity.video.currentPosition)
        // In ad mode back is ignored; only completion finishes, and no result is set, so it stays
        // RESULT_CANCELED.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        shadowOf(activity.video).onCompletionListener.onCompletion(player)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test fun audioFocusPausesOrCloses() {
        val activity = controller().get()
        activity.video.start()
        // Losing focus pauses the view and regaining it resumes it; the shadow keeps only the
        // latest state.
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(ShadowVideoView.PAUSE, shadowOf(activity.video).currentVideoState)
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(ShadowVideoView.RESUME, shadowOf(activity.video).currentVideoState)

        // The refusal only affects the next request, made during setup() of the activity built on
        // the following line, which then finishes at once.
        shadowOf(context.getSystemService(AudioManager::class.java)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        assertTrue(controller().get().isFinishing)
    }
}
