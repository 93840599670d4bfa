/*
 * Robolectric tests for the app's dialog fragments: alert, date and time pickers, list, text
 * entry, progress and splash. Each dialog is shown through show(), which idles the main looper so
 * the dialog exists. Button presses and list clicks then go through the real widgets, and listener
 * calls are appended to the shared calls list so both their content and order can be checked. The
 * host activity gets AppTheme before setup, and SplashHost supplies the drawable that
 * SplashDialogFragment asks its host for.
 */
package com.talvetix.view

import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.quavaren.registration.EmailFieldConfigurator
import com.talvetix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/**
 * The splash test checks that the fragment shows this very drawable instance.
 */
class SplashHost : FragmentActivity(), SplashDialogFragment.SplashDialogFragmentDrawableProvider {
    val drawable = ColorDrawable(0xFF00FF00.toInt())
    override fun getSplashDialogFragmentDrawable(): Drawable = drawable
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DialogsTest {
    /**
     * Listener callbacks append here, in order, across all the dialogs shown in a test.
     */
    private val calls = mutableListOf<Any>()
    private val activity: FragmentActivity = host(FragmentActivity::class.java)

    private fun <T : FragmentActivity> host(type: Class<T>): T =
        Robolectric.buildActivity(type).also { it.get().setTheme(R.style.AppTheme) }.setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * show() commits the transaction asynchronously, so the looper is idled before reading dialog;
     * the picker dialogs are not AlertDialogs and come back as null.
     */
    private fun show(f: DialogFragment, on: FragmentActivity = activity): AlertDialog? {
        f.show(on.supportFragmentManager, "dialog")
        idle()
        return f.dialog as? AlertDialog
    }

    /**
     * Null means the view is either absent or not VISIBLE.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    /**
     * The which values -1, -2 and -3 are BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL; a
     * hidden button gives null.
     */
    private fun AlertDialog.button(which: Int) = getButton(which).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    /**
     * Idles after the click so that dismissals and callbacks posted to the looper run before the
     * next assertion.
     */
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

    private val alertListener = object : AlertDialogFragment.AlertDialogFragmentListener {
        override fun onAlertDialogPositiveButton() { calls += "positive" }
        override fun onAlertDialogNegativeButton() { calls += "negative" }
        override fun onAlertDialogNeutralButton(which: AlertDialogFragment) { calls += "neutral" }
    }

    @Test fun alertDialogFormsButtonsAndCancel() {
        // The string form gives a message plus positive and negative labels, and no neutral
        // button.
        val strings = AlertDialogFragment.newInstance("Body", "Yes", "No").apply { _listener = alertListener }
        val d1 = show(strings)!!
        assertEquals("Body", d1.text(android.R.id.message))
        assertEquals(listOf("Yes", "No", null), listOf(d1.button(-1), d1.button(-2), d1.button(-3)))
        d1.press(DialogInterface.BUTTON_POSITIVE); d1.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf<Any>("positive", "negative"), calls)
        strings.dismiss(); idle()

        // With a title resource, a message resource and true, the dialog shows default OK and
        // Cancel buttons, and the negative one closes it.
        val d2 = show(AlertDialogFragment.newInstance(R.string.app_name, R.string.base_progressing, true))!!
        assertEquals("KCCK", d2.text(androidx.appcompat.R.id.alertTitle))
        assertEquals(listOf("OK", "Cancel"), listOf(d2.button(-1), d2.button(-2)))
        d2.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(d2.isShowing)

        // With false there is no negative button, and cancelling reaches the cancel listener.
        val titled = AlertDialogFragment.newInstance("Title", "Message", false)
        titled._cancelListener = AlertDialogFragment.AlertDialogFragmentCancelListener { calls += "cancelled" }
        val d3 = show(titled)!!
        assertEquals("Title", d3.text(androidx.appcompat.R.id.alertTitle))
        assertNull(d3.button(-2))
        d3.cancel(); idle()
        assertEquals("cancelled", calls.last())

        // In this four-argument form the positive label comes from the third argument, there is no
        // negative button, and a neutral label is added through the neutralResource argument
        // before showing; with the listener cleared, positive still dismisses.
        val resources = AlertDialogFragment.newInstance(0, R.string.app_name, R.string.error_playing_video, 0)
        resources.requireArguments().putInt("neutralResource", R.string.base_progressing)
        resources._listener = alertListener
        val d4 = show(resources)!!
        assertEquals(listOf("This video can't be played.", null, "Working…"), listOf(d4.button(-1), d4.button(-2), d4.button(-3)))
        d4.press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("neutral", calls.last())
        resources._listener = null
        d4.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(d4.isShowing)
    }

    @Test fun datePickerStartsOnDateAndReportsPick() {
        // Months are zero-based as in Calendar, so 5 is June.
        val picker = DatePickerFragment.newInstance(2020, 5, 15)
        // Records whether the dialog is still showing when the pick arrives; the test expects it
        // already dismissed.
        picker._listener = DatePickerFragment.DatePickerFragmentListener { y, m, d -> calls.add(listOf(y, m, d, picker.dialog!!.isShowing)) }
        show(picker)
        val dialog = picker.dialog as DatePickerDialog
        assertEquals(listOf(2020, 5, 15), dialog.datePicker.run { listOf(year, month, dayOfMonth) })
        dialog.updateDate(2021, 1, 2)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf<Any>(listOf(2021, 1, 2, false)), calls)

        // Month 0 stays January rather than being treated as unset.
        val january = DatePickerFragment.newInstance(2020, 0, 15)
        show(january)
        assertEquals(listOf(2020, 0, 15), (january.dialog as DatePickerDialog).datePicker.run { listOf(year, month, dayOfMonth) })

        // All zeros fall back to today's date; only month and day are compared.
        val today = DatePickerFragment.newInstance(0, 0, 0)
        show(today)
        val now = Calendar.getInstance()
        assertEquals(listOf(now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)), (today.dialog as DatePickerDialog).datePicker.run { listOf(month, dayOfMonth) })
    }

    @Test fun timePickerStartsOnTimeAndReportsPick() {
        val picker = TimePickerFragment().apply {
            // The hour, minute and 24-hour flag are read from these argument keys.
            arguments = Bundle().apply { putInt("hour", 7); putInt("minute", 30); putBoolean("twentyFourHourMode", true) }
            _listener = TimePickerFragment.TimePickerFragmentListener { h, m -> calls.add(listOf(h, m)) }
        }
        show(picker)
        val dialog = shadowOf(picker.dialog as TimePickerDialog)
        assertEquals(listOf<Any>(7, 30, true), listOf(dialog.hourOfDay, dialog.minute, dialog.is24HourView))
        (picker.dialog as TimePickerDialog).updateTime(9, 5)
        (picker.dialog as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf<Any>(listOf(9, 5)), calls)
        // After the pick the fragment is removed from its manager.
        assertFalse(picker.isAdded)

        // A minute of -1 with no hour makes the picker start at the current time; only the hour is
        // compared.
        val now = TimePickerFragment().apply { arguments = Bundle().apply { putInt("minute", -1) } }
        show(now)
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), shadowOf(now.dialog as TimePickerDialog).hourOfDay)
    }

    private val listListener = object : ListDialogFragment.ListDialogFragmentListener2 {
        override fun onListItemSelected(fragment: ListDialogFragment, position: Int) { calls += position }
        override fun onListDialogPositiveButton() { calls += "positive" }
        override fun onListDialogNegativeButton() { calls += "negative" }
    }

    @Test fun listDialogPlainSingleAndMultiChoice() {
        val items = arrayOf("a", "b", "c")
        val plain = ListDialogFragment.newInstance(R.string.app_name, items)
        // A plain list reports the clicked position, here 2, to a single-method listener.
        plain._listener = ListDialogFragment.ListDialogFragmentListener { _, p -> calls += p }
        val d1 = show(plain)!!
        assertEquals("KCCK", d1.text(androidx.appcompat.R.id.alertTitle))
        shadowOf(d1.listView).performItemClick(2); idle()
        assertEquals(listOf<Any>(2), calls)

        val single = ListDialogFragment().apply {
            // Single choice starts with checkedItem checked; with closeOnSelection the click is
            // reported and the fragment is removed, and no positive button is shown.
            arguments = Bundle().apply { putStringArray("items", items); putBoolean("singleChoice", true); putInt("checkedItem", 1)
                putBoolean("closeOnSelection", true); putString("title", "Pick"); putString("message", "One") }
            _listener = listListener
        }
        val d2 = show(single)!!
        assertEquals(listOf("Pick", null), listOf(d2.text(androidx.appcompat.R.id.alertTitle), d2.button(-1)))
        assertEquals(1, d2.listView.checkedItemPosition)
        shadowOf(d2.listView).performItemClick(0); idle()
        assertEquals(0, calls.last()); assertFalse(single.isAdded)

        val picked = mutableListOf<Any>()
        // Items 1 and 2 start checked; clicking 1 unchecks it and clicking 0 checks it, so
        // positive reports [2, 0], with the list kept in the order in which items became checked.
        val multi = ListDialogFragment.newMultiChoiceInstance(0, items, booleanArrayOf(false, true, true))
        // Copies the reported list so the assertion sees it as it was at the callback.
        multi._multiChoiceListener = ListDialogFragment.ListDialogFragmentMultiChoiceListener { picked.add(ArrayList(it)) }
        val d3 = show(multi)!!
        shadowOf(d3.listView).performItemClick(1); shadowOf(d3.listView).performItemClick(0)
        d3.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf<Any>(listOf(2, 0)), picked)

        // A null checked array starts with nothing checked; the negative button goes to the
        // listener's negative callback.
        val buttons = ListDialogFragment.newMultiChoiceInstance(0, items, null).apply { _listener = listListener }
        val d4 = show(buttons)!!
        d4.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("negative", calls.last())
    }

    @Test fun textDialogButtonsConfiguratorAndKeyboard() {
        val source = EditText(activity).apply { setText("me@example.com") }
        val fragment = TextDialogFragment().apply {
            arguments = Bundle().apply { putInt("neu", R.string.base_progressing); putString("titleString", "Name"); putBoolean("ssi", true) }
            // The configurator seeds the field from the source EditText and gives it an email
            // input type.
            _configurator = EmailFieldConfigurator(source)
            _listener = object : TextDialogFragment.TextDialogFragmentListener2 {
                override fun onTextDialogComplete(text: String) { calls += "ok:$text" }
                override fun onTextDialogNeutral() { calls += "neutral" }
                override fun onTextDialogCancelled() { calls += "cancel" }
            }
        }
        val dialog = show(fragment)!!
        assertEquals("Name", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("me@example.com", fragment._textField.text.toString())
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, fragment._textField.inputType)
        // With ssi set to true, the window's soft-input state is expected to be ALWAYS_VISIBLE.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
            dialog.window!!.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
        dialog.press(DialogInterface.BUTTON_NEUTRAL)
        // Positive reports the field's text even when it is empty, giving "ok:".
        fragment._textField.setText("")
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf<Any>("neutral", "ok:"), calls)

        // The message is given as a resource id and shown as the dialog's message; negative
        // reaches the cancelled callback.
        val plain = TextDialogFragment().apply { arguments = Bundle().apply { putInt("message", R.string.app_name) } }
        plain._listener = object : TextDialogFragment.TextDialogFragmentListener2 {
            override fun onTextDialogComplete(text: String) {}
            override fun onTextDialogNeutral() {}
            override fun onTextDialogCancelled() { calls += "cancel" }
        }
        val d2 = show(plain)!!
        assertEquals("KCCK", d2.text(android.R.id.message))
        d2.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("cancel", calls.last())
    }

    @Test fun progressDialogHasTitledBar() {
        // The title comes from the progressing string, and the bar's max is 100.
        val fragment = ProgressDialogFragment.newInstance().apply { _isIndeterminate = true }
        val dialog = show(fragment)!!
        assertEquals("Working…", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals(100, fragment._progressBar.max)
        assertTrue(fragment._progressBar.isIndeterminate)
    }

    @Test fun splashIsFullScreenAndTakesItsImage() {
        val host = host(SplashHost::class.java)
        // loadingColor colours the text and backgroundColor the root view's background.
        val fromProvider = SplashDialogFragment().apply { arguments = Bundle().apply { putInt("loadingColor", 0xFFFF0000.toInt()); putInt("backgroundColor", 0xFF112233.toInt()) } }
        show(fromProvider, host)
        val view = fromProvider.requireView()
        // The splash cannot be cancelled, and its root consumes touches.
        assertFalse(fromProvider.isCancelable)
        assertEquals(0xFFFF0000.toInt(), view.findViewById<TextView>(R.id.fullscreenText)!!.currentTextColor)
        assertEquals(0xFF112233.toInt(), (view.background as ColorDrawable).color)
        assertTrue(view.findViewById<ImageView>(R.id.splashImageView)!!.drawable === host.drawable)
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))

        // With imageResource the image comes from resources, so a host that doesn't implement the
        // provider interface is enough.
        val fromResource = SplashDialogFragment().apply { arguments = Bundle().apply { putInt("imageResource", R.drawable.icon) } }
        show(fromResource)
        assertTrue(fromResource.requireView().findViewById<ImageView>(R.id.splashImageView)!!.drawable != null)

        // With neither an image resource nor a providing host, showing fails with a
        // ClassCastException that names the interface.
        val missing = SplashDialogFragment().apply { arguments = Bundle() }
        val error = runCatching { show(missing) }.exceptionOrNull()
        assertTrue(error.toString(), error is ClassCastException && error.message!!.endsWith("must implement SplashDialogFragmentDrawableProvider."))
    }
}
