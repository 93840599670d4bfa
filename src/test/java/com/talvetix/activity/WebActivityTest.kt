/*
 * Robolectric tests for WebActivity, a WebView screen configured entirely by intent extras: a link
 * or HTML data, a title, an exit animation, extra buttons, a URL that ends the page, a captured
 * callback URL, and a web-settings bundle. Each test builds an activity with start() or
 * controller(), then calls the WebViewClient and chrome client the activity installed on mainWeb
 * directly. Results are checked through the shadow WebView, the started intents, result codes and
 * window flags. The shadow package manager and MimeTypeMap are primed first so that links can be
 * routed to a dialer, a mail app, VideoPlayerActivity or an audio viewer.
 */
package com.talvetix.activity

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import com.talvetix.R
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * setClass is applied to the intent passed in, so callers give only data and extras; setup()
     * brings the activity to resumed, so the initial load has already happened.
     */
    private fun controller(intent: Intent = Intent()): ActivityController<WebActivity> =
        Robolectric.buildActivity(WebActivity::class.java, intent.setClass(context, WebActivity::class.java)).setup()

    /**
     * Picks the putExtra overload from each value's runtime type; anything other than Boolean, Int
     * or Bundle is cast to String.
     */
    private fun start(vararg extras: Pair<String, Any>) = controller(Intent().apply {
        extras.forEach { (k, v) -> when (v) { is Boolean -> putExtra(k, v); is Int -> putExtra(k, v); is Bundle -> putExtra(k, v); else -> putExtra(k, v as String) } }
    }).get()

    /**
     * The WebViewClient registered on mainWeb, read back through the shadow so its callbacks can
     * be invoked without a real page load.
     */
    private val WebActivity.client get() = shadowOf(mainWeb).webViewClient
    private fun WebActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    @Test fun loadsLinkOrHtmlWithTitleAndAnimation() {
        val page = start("link" to "https://example.com/a", "title" to "Help", "anim" to android.R.anim.fade_out)
        assertEquals("https://example.com/a", shadowOf(page.mainWeb).lastLoadedUrl)
        assertEquals("Help", page.title)
        // A title puts the home-as-up arrow on the action bar.
        assertTrue(page.actionBar!!.displayOptions and android.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
        // Closing applies the anim extra as the exit transition.
        page.click(R.id.webCloseBt)
        assertEquals(android.R.anim.fade_out, shadowOf(page).pendingTransitionExitAnimationResourceId)

        // Data that is not a link is loaded as text/html markup, and hideTitle leaves the activity
        // without an action bar.
        val html = controller(Intent().setData(Uri.parse("<b>hi</b>")).putExtra("hideTitle", true).putExtra("zoomout", true)).get()
        assertEquals("<b>hi</b>", shadowOf(html.mainWeb).lastLoadDataWithBaseURL.data)
        assertEquals("text/html", shadowOf(html.mainWeb).lastLoadDataWithBaseURL.mimeType)
        assertNull(html.actionBar)
    }

    @Test fun buttonsNavigateCloseAndShowProgress() {
        val activity = start("link" to "https://example.com/a", "buttons" to Bundle().apply { putInt("https://example.com/more", R.id.webPrgBar) })
        val web = shadowOf(activity.mainWeb)
        // Back does nothing until the WebView reports it can go back; forward is never invoked
        // because canGoForward stays false.
        activity.click(R.id.webBackBt)
        assertEquals(0, web.goBackInvocations)
        web.setCanGoBack(true)
        activity.click(R.id.webBackBt)
        assertEquals(1, web.goBackInvocations)
        activity.click(R.id.webForwardBt)
        assertEquals(0, web.goForwardInvocations)
        activity.click(R.id.webRefreshBt)

        // A page start shows the progress bar and selects the stop button; the finish hides the
        // bar and leaves back selected and forward unselected, matching the WebView's history
        // state set above.
        activity.client.onPageStarted(activity.mainWeb, "https://example.com/a", null)
        assertEquals(View.VISIBLE, activity.prgBar.visibility)
        assertTrue(activity.stopBt.isSelected)
        activity.client.onPageFinished(activity.mainWeb, "https://example.com/a")
        assertEquals(View.INVISIBLE, activity.prgBar.visibility)
        assertEquals(listOf(true, false, false), listOf(activity.backBt.isSelected, activity.forwardBt.isSelected, activity.stopBt.isSelected))

        // The buttons bundle maps a URL to a view id, here the progress bar's id; clicking that
        // view loads the mapped URL, and performClick returning true shows a listener is attached
        // even while the bar is invisible.
        activity.prgBar.visibility = View.INVISIBLE
        assertTrue(activity.click(R.id.webPrgBar))
        assertEquals("https://example.com/more", web.lastLoadedUrl)
        // The close button finishes with RESULT_OK.
        activity.click(R.id.webCloseBt)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        // Back with no history finishes, and the home menu item is consumed and also sets
        // RESULT_OK.
        val back = start("link" to "https://example.com/a")
        back.onBackPressed()
        assertTrue(back.isFinishing)
        val home = start("link" to "https://example.com/a")
        assertTrue(home.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertEquals(Activity.RESULT_OK, shadowOf(home).resultCode)
    }

    @Test fun finishOnMatchAndCaptureUrlReturnResults() {
        val match = start("link" to "https://example.com/a", "finishOnMatch" to "https://example.com/done")
        // A different URL leaves the page open, while one that extends the finishOnMatch value
        // with a query still matches, returning result code 75 with the full URL under the
        // finishOnMatch extra.
        match.client.onPageFinished(match.mainWeb, "https://example.com/other")
        assertFalse(match.isFinishing)
        match.client.onPageFinished(match.mainWeb, "https://example.com/done?ok=1")
        assertEquals(75, shadowOf(match).resultCode)
        assertEquals("https://example.com/done?ok=1", shadowOf(match).resultIntent.getStringExtra("finishOnMatch"))

        val capture = start("link" to "https://example.com/a", "captureUrl" to "app://callback", "returnValueKey" to "code")
        // A URL under captureUrl is intercepted (true is returned) and the whole URL is returned
        // under the key named by returnValueKey, with RESULT_OK.
        assertTrue(capture.client.shouldOverrideUrlLoading(capture.mainWeb, "app://callback?code=7"))
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)
        assertEquals("app://callback?code=7", shadowOf(capture).resultIntent.getStringExtra("code"))
        assertTrue(capture.isFinishing)
    }

    @Test fun handsLinksToOtherApps() {
        val activity = start("link" to "https://example.com/a")
        val pm = shadowOf(context.packageManager)
        // Registers an activity of another package with an intent filter, so the shadow package
        // manager can resolve the intent the activity builds.
        fun handles(action: String, filter: IntentFilter.() -> Unit) = ComponentName("other.app", action).also {
            pm.addActivityIfNotPresent(it)
            pm.addIntentFilterForActivity(it, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); filter() })
        }
        fun opens(url: String) = activity.client.shouldOverrideUrlLoading(activity.mainWeb, url)
        val started = shadowOf(context)

        // A tel: link is consumed even when nothing can dial, and then nothing starts; once a
        // dialer exists it receives ACTION_DIAL with the original URI.
        assertTrue(opens("tel:123"))
        assertNull(started.nextStartedActivity)
        handles(Intent.ACTION_DIAL) { addDataScheme("tel") }
        assertTrue(opens("tel:123"))
        assertEquals(Intent.ACTION_DIAL to "tel:123", started.nextStartedActivity.run { action to dataString })

        handles(Intent.ACTION_SEND) { addDataType("message/rfc822") }
        // A mailto link becomes ACTION_SEND: the address goes to EXTRA_EMAIL, the cc value to
        // EXTRA_CC, and subject and body to EXTRA_SUBJECT and EXTRA_TEXT.
        assertTrue(opens("mailto:a@example.com?cc=c@example.com&subject=Hi&body=Text"))
        val mail = started.nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("a@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertArrayEquals(arrayOf("c@example.com"), mail.getStringArrayExtra(Intent.EXTRA_CC))
        assertEquals(listOf("Hi", "Text"), listOf(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))

        // The MIME type is looked up from the file extension, so the mappings must be registered
        // first; video/mp4 opens VideoPlayerActivity with the URL as data, and audio/mpeg opens an
        // ACTION_VIEW intent typed with that MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg")
        assertTrue(opens("http://127.0.0.1/clip.mp4"))
        val video = started.nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name to "http://127.0.0.1/clip.mp4", video.component!!.className to video.dataString)
        assertTrue(opens("http://127.0.0.1/song.mp3"))
        assertEquals(Intent.ACTION_VIEW to "audio/mpeg", started.nextStartedActivity.run { action to type })
        // An ordinary web link returns false, so the WebView loads it itself and nothing is
        // started.
        assertFalse(opens("https://example.com/next"))
        assertNull(started.nextStartedActivity)
    }

    @Test fun appliesWebSettingsBundle() {
        val settings = Bundle().apply {
            putBoolean("builtInZoomControls", false); putBoolean("displayZoomControls", false)
            putBoolean("loadWithOverviewMode", true); putBoolean("useWideViewPort", true); putString("layoutAlgorithm", "SINGLE_COLUMN")
        }
        // Boolean keys in the bundle are applied to WebSettings by name; JavaScript and DOM
        // storage come out enabled although the bundle does not set them.
        val web = start("websettings" to settings).mainWeb.settings
        assertEquals(listOf(false, false, true, true, true, true), listOf(web.builtInZoomControls, web.displayZoomControls,
            web.loadWithOverviewMode, web.useWideViewPort, web.javaScriptEnabled, web.domStorageEnabled))
        // layoutAlgorithm is given as the name of the enum constant.
        assertEquals(WebSettings.LayoutAlgorithm.SINGLE_COLUMN, web.layoutAlgorithm)

        // An unknown name does not change the layout algorithm and is logged under the WebActivity
        // tag.
        val unknown = start("websettings" to Bundle().apply { putString("layoutAlgorithm", "BOGUS") }).mainWeb.settings
        assertFalse(unknown.layoutAlgorithm == WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        assertTrue(ShadowLog.getLogsForTag("WebActivity").any { it.msg.endsWith("web settings bundle: BOGUS") })
    }

    @Test fun customViewShowsFullScreenUntilBackOrPause() {
        val controller = controller(Intent().putExtra("link", "https://example.com/a"))
        val activity = controller.get()
        val parent = activity.findViewById<View>(R.id.webParent)!!
        // The full-screen container stays GONE until the chrome client shows a custom view.
        assertEquals(View.GONE, parent.visibility)
        val hidden = mutableListOf<View>()
        // Each custom view's callback records that view when it is hidden, so the test can see
        // which views were dismissed and in what order.
        fun show() = View(activity).also { v -> activity._chromeClient.onShowCustomView(v, WebChromeClient.CustomViewCallback { hidden += v }) }

        val first = show()
        assertEquals(View.VISIBLE, parent.visibility)
        assertTrue(first.parent === parent)
        // Showing a custom view sets FLAG_FULLSCREEN and hides the action bar.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertFalse(activity.actionBar!!.isShowing)
        // Back first leaves the custom view rather than finishing; the action bar returns only
        // after the main looper runs, hence the idle.
        activity.onBackPressed()
        assertEquals(listOf(first), hidden)
        assertEquals(View.GONE, parent.visibility)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.actionBar!!.isShowing)
        assertFalse(activity.isFinishing)

        val second = show()
        // Pausing also hides a custom view that is still showing.
        controller.pause()
        assertEquals(listOf(first, second), hidden)
        assertEquals(View.GONE, parent.visibility)
    }
}
