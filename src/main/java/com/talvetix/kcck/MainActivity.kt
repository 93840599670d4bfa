/*
 * Builds the app's navigation from a JSON description in the assets and answers push links. On
 * first creation the file is parsed recursively into a tree of TabContainer objects, and the
 * root's fragment is committed as the main content and primary navigation fragment. On every
 * creation and every new intent the intent goes to the Jacapush singleton, which calls back
 * openPushLink when it carries a link; that opens WebActivity. Images come from the loader the
 * KcckApplication holds.
 */
package com.talvetix.kcck

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.ImageLoader
import com.quavaren.push.Jacapush
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.EventTrackerInterface
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.TabContainer
import com.talvetix.R
import com.talvetix.activity.WebActivity
import org.json.JSONObject

/**
 * The launcher: shows the root tab container of the app's data file, and opens push links.
 */
class MainActivity : AppCompatActivity(), VolleyProvider, FeatureSupportInterface, EventTrackerInterface,
    Jacapush.PushLinkHandler {

    /**
     * Needs the application object to be a KcckApplication; the cast throws for any other class.
     */
    override val imageLoader: ImageLoader
        get() = (application as KcckApplication).imageLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After recreation the fragment manager restores the root fragment and its selected tab
        // itself, so parsing and committing happen only when there is no saved state; the fragment
        // tests check that just one top-level fragment exists after recreation.
        if (savedInstanceState == null) {
            // The reader is closed by use even when parsing throws; a missing file or bad JSON
            // fails onCreate.
            val root = assets.open(DATA_FILE).bufferedReader().use { tabContainerOf(JSONObject(it.readText())) }
            val fragment = root.fragmentForContainer(this, true)
            supportFragmentManager.beginTransaction()
                .replace(R.id.mainContent, fragment)
                .setPrimaryNavigationFragment(fragment)
                .commit()
        }
        // Unlike the fragment setup, push handling runs on recreation too, so the launch intent is
        // offered to Jacapush again.
        val jacapush = Jacapush.getInstance()
        jacapush.handleIntent(intent, this)
        jacapush.monitor(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent)
        Jacapush.getInstance().handleIntent(intent, this)
    }

    override fun openPushLink(link: String) {
        startActivity(Intent(this, WebActivity::class.java).putExtra("link", link))
    }

    companion object {
        private const val DATA_FILE = "app.json"

        /**
         * Keys read with getString must be present or JSONException is thrown; opt keys fall back
         * to 0, false or an empty string, and an empty image becomes null. Colours go through
         * Color.parseColor, so a string such as "#FF8800" is needed. Children are built by
         * recursion, and a missing "contents" array yields an empty list, so the !! runs only when
         * the length is above zero.
         */
        private fun tabContainerOf(json: JSONObject): TabContainer {
            val contents = json.optJSONArray("contents")
            return TabContainer(
                json.getString("name"),
                json.optString("image").ifEmpty { null },
                json.optInt("navHeight"),
                json.optBoolean("navAtTop"),
                Color.parseColor(json.getString("navBackgroundColor")),
                json.optInt("navStyle"),
                Color.parseColor(json.getString("navSelectionColor")),
                json.optBoolean("imageShown"),
                json.optBoolean("imageScaleFill"),
                json.optBoolean("textShown"),
                TabContainer.Colors(Color.parseColor(json.getString("textColor")),
                    Color.parseColor(json.getString("selectedTextColor"))),
                json.optInt("initialChildIndex"),
                json.optBoolean("firstChildHidden"),
                List(contents?.length() ?: 0) { tabContainerOf(contents!!.getJSONObject(it)) }
            )
        }
    }
}
