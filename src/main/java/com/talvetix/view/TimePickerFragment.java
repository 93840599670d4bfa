/*
 * Wraps a TimePickerDialog in a fragment: the start time, 24-hour mode and title come from the
 * arguments, and missing values fall back to the current time and the device setting. The fragment
 * is the dialog's time-set callback and forwards the picked hour and minute to a listener held in
 * a public field.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public interface TimePickerFragmentListener {
        void onTimeSet(int hour, int minute);
    }

    public TimePickerFragmentListener _listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        int titleRes = args.getInt("titleResource");

        // -1 marks a missing value, so a stored -1 is treated the same as an absent key.
        int hr = args.containsKey("hour") ? args.getInt("hour") : -1;
        int min = args.containsKey("minute") ? args.getInt("minute") : -1;

        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // Each missing part is filled from the current time on its own: with "hour" set to 9 and
        // no "minute" at 14:37, the picker opens at 9:37.
        if (hr == -1)
            hr = c.get(Calendar.HOUR_OF_DAY);
        if (min == -1)
            min = c.get(Calendar.MINUTE);

        Context style;
        if (getTheme() == 0) {
            style = getContext();
        } else {
            style = new ContextThemeWrapper(getContext(), getTheme());
        }

        boolean is24h;
        // An explicit "twentyFourHourMode" argument overrides the device's 12/24-hour setting.
        if (args.containsKey("twentyFourHourMode")) {
            is24h = args.getBoolean("twentyFourHourMode");
        } else {
            is24h = DateFormat.is24HourFormat(style);
        }

        // Create a new instance of TimePickerDialog and return it
        // The hour is in 0–23 form, and values taken from the arguments are not range-checked.
        Dialog dialog = new TimePickerDialog(style, this, hr, min, is24h);

        // A missing or zero title resource leaves the picker's default title.
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        return dialog;
    }

    /**
     * The dialog is dismissed before the listener is told, so the callback runs after the
     * dismissal has been requested.
     */
    public void onTimeSet(TimePicker view, int hour, int minute) {
        dismiss();
        if (_listener != null) {
            _listener.onTimeSet(hour, minute);
        }
    }
}
