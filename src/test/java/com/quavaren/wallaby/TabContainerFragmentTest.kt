/*
 * Robolectric tests of the tab container fragment, shown inside MainActivity, so the launcher's
 * own data file is loaded first and its root is replaced when a test builds its own tree. show and
 * leaf build trees whose tab names are single letters, and the helpers read back the fragment's
 * own views, its content child and the TabContainer in that child's arguments. The tests cover bar
 * placement, colours, styles, images and selection, tab taps and recreation, then the swipe
 * helper's drawing through RecordingCanvas and the list item click listener. Because MainActivity
 * starts Jacapush, each test clears the push singletons afterwards.
 */
package com.quavaren.wallaby

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.NetworkImageView
import com.quavaren.push.PushTestSupport
import com.quavaren.wallaby.feature.ListFeatureInterface
import com.quavaren.wallaby.feature.TabContainer
import com.quavaren.wallaby.util.RecyclerItemTouchHelper
import com.talvetix.kcck.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Allows only left swipes and ignores moves and swipes, so the base class's drawing can be checked
 * on its own.
 */
class SwipeToDelete(context: android.content.Context) : RecyclerItemTouchHelper(context) {
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = makeMovementFlags(0, ItemTouchHelper.LEFT)
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}

/** Records the rectangles drawn, with their paint's colour or clearing mode. */
class RecordingCanvas : Canvas() {
    /**
     * Entries look like "rect" plus the rectangle plus either a hex colour or "clear" when the
     * paint has a transfer mode set.
     */
    val drawn = mutableListOf<String>()
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        drawn += "rect ${Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())} ${if (paint.xfermode != null) "clear" else Integer.toHexString(paint.color)}"
    }
    /**
     * Routes the Rect form into the float form, so both overloads are recorded the same way.
     */
    override fun drawRect(r: Rect, paint: Paint) = drawRect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), paint)
}

@RunWith(RobolectricTestRunner::class)
class TabContainerFragmentTest {
    /**
     * Built when the test class is instantiated, so each test starts with MainActivity created,
     * started and resumed.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()

    @After fun tearDown() = PushTestSupport.forget()

    /**
     * A tab with no children whose image URL ends with its own name, which lets tests tell buttons
     * apart by URL.
     */
    private fun leaf(name: String) = TabContainer(name, "http://127.0.0.1:1/$name.png", 0, false, 0, 1, 0, false, false, true,
        TabContainer.Colors(0, 0), 0, false, emptyList())

    /**
     * The root has a 40 dp bar and one leaf per letter of names; commitNow makes the views exist
     * before the assertions run.
     */
    private fun show(names: String = "FBAECD", navAtTop: Boolean = false, navStyle: Int = 1, imageShown: Boolean = false,
                     imageScaleFill: Boolean = false, textShown: Boolean = true, initial: Int = 0, firstHidden: Boolean = false): Fragment {
        val container = TabContainer("root", null, 40, navAtTop, 0xFF102030.toInt(), navStyle, 0xFFFF8800.toInt(), imageShown,
            imageScaleFill, textShown, TabContainer.Colors(0xFF777777.toInt(), 0xFFFFFFFF.toInt()), initial, firstHidden, names.map { leaf("$it") })
        val fragment = container.fragmentForContainer(activity, true)
        activity.supportFragmentManager.beginTransaction().replace(com.talvetix.R.id.mainContent, fragment).commitNow()
        return fragment
    }

    /**
     * Looks only at direct children, so a nested container's views with the same id are not
     * matched.
     */
    private fun Fragment.own(id: Int) = (requireView() as ViewGroup).children.first { it.id == id }
    private fun Fragment.child() = childFragmentManager.findFragmentById(R.id.content)
    /**
     * Null when there is no fragment or it has no TabContainer under FEATURE.
     */
    private fun Fragment?.name() = this?.requireArguments()?.getParcelable<TabContainer>(TabContainer.FEATURE)?.name
    private fun View.params() = layoutParams as ConstraintLayout.LayoutParams
    private fun View.drawableId() = shadowOf(background).createdFromResId
    /**
     * NetworkImageView keeps its URL in a private field with no getter, so reflection reads it.
     */
    private fun NetworkImageView.url() = NetworkImageView::class.java.getDeclaredField("mUrl").apply { isAccessible = true }.get(this)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** The content's and the bar's places after a layout pass of the launcher's window. */
    private fun Fragment.contentAndBar() = idle().let { listOf(R.id.content, R.id.navBackground).map { own(it).run { Rect(left, top, right, bottom) } } }

    /**
     * Names "FBAECD" appear sorted; six children but only five buttons, so the bottom bar shows A
     * to E, with B selected as initial child 1. With firstHidden, A is left out of the bar, so its
     * buttons show B to F, none is selected, and A is still the child shown. The bar height is 40
     * dp times density, set as the guideline's end at the bottom and its begin at the top. Style
     * numbers 1 to 4 pick the flat, boxed, integrated and round backgrounds, with the round one
     * following the bar's side. An initial index of 9 with two children shows no child, and the
     * three unused buttons are GONE.
     */
    @Test fun tabBarShowsSortedContentsAsTheContainerSays() {
        val height = (40 * activity.resources.displayMetrics.density).toInt()
        val bottom = show(initial = 1)
        val tabs = tabsOf(bottom)
        assertEquals(listOf("A", "B", "C", "D", "E"), tabs.map { it.textItemTabButton.text.toString() })
        assertTrue(tabs.all { it.root.visibility == View.VISIBLE && it.imageItemTabButton.visibility == View.GONE })
        assertEquals(listOf(false, true, false, false, false), tabs.map { it.root.isSelected })
        assertEquals(0xFFFFFFFF.toInt(), tabs[1].textItemTabButton.currentTextColor)
        assertEquals(0xFF777777.toInt(), tabs[0].textItemTabButton.currentTextColor)
        assertEquals(0xFF102030.toInt(), (bottom.own(R.id.navBackground).background as ColorDrawable).color)
        assertEquals(height, bottom.own(R.id.topGuideline).params().guideEnd)
        assertEquals(R.drawable.button_background_flat, tabs[0].root.drawableId())
        assertEquals("B", bottom.child().name())
        val (below, bottomBar) = bottom.contentAndBar()
        assertTrue("$below above $bottomBar", below.height() > 0 && below.bottom <= bottomBar.top)

        val top = show(navAtTop = true, navStyle = 4, imageShown = true, imageScaleFill = true, textShown = false, firstHidden = true)
        val topTabs = tabsOf(top)
        assertEquals(height, top.own(R.id.topGuideline).params().guideBegin)
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID to R.id.guideline3, topTabs[0].root.params().run { topToTop to bottomToTop })
        assertEquals(R.drawable.button_background_round_classic_top, topTabs[0].root.drawableId())
        assertEquals(listOf(View.GONE, ImageView.ScaleType.CENTER_CROP, "http://127.0.0.1:1/B.png", "B"),
            topTabs[0].run { listOf(textItemTabButton.visibility, imageItemTabButton.scaleType, imageItemTabButton.url(), imageItemTabButton.contentDescription) })
        assertEquals("http://127.0.0.1:1/F.png", topTabs[4].imageItemTabButton.url())
        assertTrue(topTabs.none { it.root.isSelected })
        assertEquals("A", top.child().name())
        val (content, topBar) = top.contentAndBar()
        assertTrue("$content below $topBar", content.height() > 0 && content.top >= topBar.bottom)

        assertEquals(ImageView.ScaleType.FIT_CENTER, tabsOf(show(imageShown = true)).first().imageItemTabButton.scaleType)
        assertEquals(listOf(R.drawable.button_background_boxed, R.drawable.button_background_integrated, R.drawable.button_background_round_classic_bottom),
            listOf(2, 3, 4).map { tabsOf(show(navStyle = it)).first().root.drawableId() })
        val two = show(names = "AB", initial = 9)
        assertNull(two.child())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE), tabsOf(two).map { it.root.visibility })
    }

    /**
     * Uses the tree from the launcher's data file: tapping the third tab selects it and makes
     * Videos the primary navigation child, and tapping it again keeps the same fragment instance.
     * The tree survives a Parcel round trip with nested children and values intact. After
     * recreation there is still one top-level fragment with one child, and Videos is still shown.
     */
    @Test fun tappingATabShowsItsContentAndSurvivesRecreation() {
        val root = activity.supportFragmentManager.findFragmentById(com.talvetix.R.id.mainContent)!!
        val tabs = tabsOf(root)
        tabs[2].root.performClick()
        idle()
        assertEquals(listOf(false, false, true), tabs.take(3).map { it.root.isSelected })
        val videos = root.child()
        assertEquals("Videos", videos.name())
        assertTrue(root.childFragmentManager.primaryNavigationFragment === videos)
        tabs[2].root.performClick()
        idle()
        assertTrue(root.child() === videos)

        val parcel = android.os.Parcel.obtain()
        parcel.writeParcelable(root.requireArguments().getParcelable<TabContainer>(TabContainer.FEATURE), 0)
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<TabContainer>(TabContainer::class.java.classLoader)!!
        assertEquals(listOf("Latest", "Popular", "Saved"), copy.contents.sorted().first().let { (it as TabContainer).contents.map { c -> c.name } })
        assertEquals(listOf(56, 4, 0xFFF28C00.toInt(), 0xFFB0BEC5.toInt()), copy.run { listOf(navHeight, navStyle, navSelectionColor, colors.text) })
        parcel.recycle()

        controller.recreate()
        val restored = activity.supportFragmentManager.findFragmentById(com.talvetix.R.id.mainContent)!!
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        assertEquals("Videos", restored.child().name())
        assertEquals(1, restored.childFragmentManager.fragments.size)
    }

    /**
     * A swipe of -100 on a 200-wide, 72-high row draws a red rectangle from x 100 to 200 over the
     * full height, with the icon inset from the right and centred by the margin (72 minus icon
     * height) / 2. When not active with dX 0, one empty rectangle is drawn in clearing mode. The
     * click listener reports the position it was built with, here 2, whatever view is clicked.
     */
    @Test fun swipedRowShowsRedDeleteAreaAndListItemClicksReachFeature() {
        val helper = SwipeToDelete(activity)
        val row = object : RecyclerView.ViewHolder(View(activity).apply { layout(0, 0, 200, 72) }) {}
        val swiping = RecordingCanvas()
        helper.onChildDraw(swiping, RecyclerView(activity), row, -100f, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, true)
        val margin = (72 - helper.intrinsicHeight) / 2
        assertEquals("rect ${Rect(100, 0, 200, 72)} ffd32f2f", swiping.drawn.first())
        assertEquals(Rect(200 - margin - helper.intrinsicWidth, margin, 200 - margin, margin + helper.intrinsicHeight), helper.deleteDrawable.bounds)

        val cancelled = RecordingCanvas()
        helper.onChildDraw(cancelled, RecyclerView(activity), row, 0f, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, false)
        assertEquals(listOf("rect ${Rect(200, 0, 200, 72)} clear"), cancelled.drawn)

        val clicks = mutableListOf<Int>()
        val feature = object : ListFeatureInterface { override fun onListItemClick(position: Int) { clicks += position } }
        ListItemClickListener(feature, 2, ArrayAdapter(activity, android.R.layout.simple_list_item_1, listOf("a", "b", "c"))).onClick(View(activity))
        assertEquals(listOf(2), clicks)
    }
}
