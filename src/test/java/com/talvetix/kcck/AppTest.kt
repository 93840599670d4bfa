/*
 * End-to-end Robolectric tests that start MainActivity. One checks the tab container and the
 * nested tabs of its home fragment, then feeds a new push token to the messaging service and waits
 * until a local PushHub on port 8099 records a registration for it. The other launches with a push
 * message extra and checks that a message link opens WebActivity, while a message without a link
 * opens nothing. PushTestSupport.forget() runs after each test, and the hub is stopped in a
 * finally block.
 */
package com.talvetix.kcck

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import com.quavaren.push.Jacapush
import com.quavaren.push.JacapushMessagingService
import com.quavaren.push.PushTestSupport
import com.quavaren.push.model.Message
import com.quavaren.pushhub.PushHub
import com.quavaren.wallaby.TabContainerFragment
import com.quavaren.wallaby.tabsOf
import com.talvetix.R
import com.talvetix.activity.WebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = PushTestSupport.forget()

    @Test fun startShowsTabsAndRegistersTokenAtHub() {
        // Stopped in finally, so a failing assertion still shuts the hub down before the next
        // test.
        val hub = PushHub(8099)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = activity.supportFragmentManager.findFragmentById(R.id.mainContent) as TabContainerFragment
            val tabs = tabsOf(root)
            // Four tab buttons are checked: only the first is selected, and the fourth has an
            // empty label and is GONE.
            assertEquals(listOf("Home", "Settings", "Videos", ""), tabs.take(4).map { it.textItemTabButton.text.toString() })
            assertEquals(listOf(true, false, false, false), tabs.take(4).map { it.root.isSelected })
            assertEquals(View.GONE, tabs[3].root.visibility)
            // The home tab's fragment is the root's primary navigation fragment and carries its
            // own tab row.
            val home = root.childFragmentManager.findFragmentById(R.id.content)!!
            assertEquals("Latest", tabsOf(home)[0].textItemTabButton.text.toString())
            assertTrue(root.childFragmentManager.primaryNavigationFragment === home)
            // the device's part: a validated network, as WorkManager's network constraint asks
            val network = app.getSystemService(ConnectivityManager::class.java)!!
            val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
            shadowOf(network).setNetworkCapabilities(network.activeNetwork, validated)
            // Registration runs in the background; idleUntil keeps going until the hub holds a
            // registration with this token, and single() then requires exactly one registration.
            Robolectric.setupService(JacapushMessagingService::class.java).onNewToken("tok-app")
            PushTestSupport.idleUntil { hub.registrations.values.any { it["token"] == "tok-app" } }
            assertEquals("kcck-app-key", hub.registrations.values.single()["app_key"])
        } finally {
            hub.stop()
        }
    }

    @Test fun pushLinkOpensWebActivity() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val message = Message("m1", "Hello", "https://example.com/news", null)
        // A message with a link starts WebActivity with that URL under the link extra; the copy
        // with a null link starts nothing.
        Robolectric.buildActivity(MainActivity::class.java, Intent(launch).putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", message)).setup()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, opened.component!!.className)
        assertEquals("https://example.com/news", opened.getStringExtra("link"))

        Robolectric.buildActivity(MainActivity::class.java, Intent(launch).putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", message.copy(linkUrl = null))).setup()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
