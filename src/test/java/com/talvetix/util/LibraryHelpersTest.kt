/*
 * Robolectric tests for small shared helpers: MatchWidthImageView's measuring,
 * ListWithProgressFragment's container switching, RichTextUtils spans, ReverseEnumMap lookups and
 * a SparseBooleanArrayParcelable parcel round trip. TestListFragment and Size are declared here
 * only to give the generic helpers concrete types to work on.
 */
package com.talvetix.util

import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Parcel
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.View.MeasureSpec
import androidx.fragment.app.FragmentActivity
import com.talvetix.R
import com.talvetix.app.ListWithProgressFragment
import com.talvetix.view.MatchWidthImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A concrete subclass supplying the list layout, so the fragment can be attached in a test.
 */
class TestListFragment : ListWithProgressFragment(R.layout.layout_list_with_progress)

/**
 * Each constant converts to its code, and ReverseEnumMap indexes those codes so that a code maps
 * back to its constant.
 */
enum class Size(private val code: String) : EnumConverter<Size, String> {
    SMALL("s"), LARGE("l");
    override fun convert() = code
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryHelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun matchWidthImageViewKeepsAspectRatioWithinMax() {
        val view = MatchWidthImageView(context, null)
        // The target density keeps the drawable's intrinsic size at 200x100 pixels, so the ratio
        // below is exact.
        view.setImageDrawable(BitmapDrawable(context.resources, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)).apply { setTargetDensity(context.resources.displayMetrics.densityDpi) })
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST))
        // With an exact width of 1080 the height follows the image's 2:1 ratio: 1080 * 100 / 200 =
        // 540.
        assertEquals(listOf(1080, 540), listOf(view.measuredWidth, view.measuredHeight))
        // A max height of 400 caps the height, and the width shrinks to keep the ratio: 400 * 200
        // / 100 = 800, even though 1080 was asked for EXACTLY.
        view.maxHeight = 400
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST))
        assertEquals(listOf(800, 400), listOf(view.measuredWidth, view.measuredHeight))
    }

    @Test fun listWithProgressSwitchesContainers() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = TestListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Hiding without animation shows the progress container, makes the list INVISIBLE, and
        // sets no animation.
        fragment.setListShown(false, false)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(fragment._progressContainer.visibility, fragment._listContainer.visibility))
        assertNull(fragment._progressContainer.animation)
        // Showing with animation makes progress GONE and the list VISIBLE, and leaves an animation
        // on the list container.
        fragment.setListShown(true, true)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(fragment._progressContainer.visibility, fragment._listContainer.visibility))
        val animation = fragment._listContainer.animation
        assertNotNull(animation)
        // Showing again while already shown leaves that same animation in place; the empty text is
        // visible at this point.
        fragment.setListShown(true, false)
        assertEquals(animation, fragment._listContainer.animation)
        assertEquals(View.VISIBLE, fragment._emptyText.visibility)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun richTextColoursAndCustomUrlSpans() {
        val text = RichTextUtils.stringWithColor(0xFFFF0000.toInt(), "hello")
        val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        // The colour span covers the whole string, from 0 to 5 for "hello".
        assertEquals(listOf(0, 5, 0xFFFF0000.toInt()), listOf(text.getSpanStart(span), text.getSpanEnd(span), span.foregroundColor))
        val clicked = mutableListOf<String>()
        // A span with a callback hands its URL to the callback on click; the span without one is
        // clicked too and adds nothing.
        RichTextUtils.CustomUrlSpan("https://a.example/") { clicked += it }.onClick(View(context))
        RichTextUtils.CustomUrlSpan("https://b.example/").onClick(View(context))
        assertEquals(listOf("https://a.example/"), clicked)
    }

    @Test fun reverseEnumMapAndParcelableArray() {
        val map = ReverseEnumMap(Size::class.java)
        // A code with no matching constant gives null.
        assertEquals(listOf(Size.SMALL, Size.LARGE, null), listOf(map.get("s"), map.get("l"), map.get("x")))

        // Three entries put in out of order come back sorted by key (2, 7, 40), and the false
        // value is kept as an entry.
        val array = SparseBooleanArrayParcelable().apply { put(7, true); put(2, false); put(40, true) }
        val parcel = Parcel.obtain()
        array.writeToParcel(parcel, 0)
        // Rewinds before reading, since writing leaves the parcel's position at the end.
        parcel.setDataPosition(0)
        val copy = SparseBooleanArrayParcelable.CREATOR.createFromParcel(parcel)
        assertEquals(listOf(3, 2, 7, 40), listOf(copy.size(), copy.keyAt(0), copy.keyAt(1), copy.keyAt(2)))
        assertEquals(listOf(false, true, true), listOf(copy.get(2), copy.get(7), copy.get(40)))
        parcel.recycle()
    }
}
