package com.talvetix.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date dialog whose start date comes from arguments; the picked date is forwarded to _listener.
 */
public class DatePickerFragment
        extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    public interface DatePickerFragmentListener {
        // month is 0-based
        void onDateSet(int year, int month, int day);

    }

    public DatePickerFragmentListener _listener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = this.getArguments();
        // Throws if arguments are absent, since args is not checked for null.
        final int resource = args.getInt("titleResource");
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");

        // use today/now for starting date if the default starting date is zeroish
        Calendar c = Calendar.getInstance();
        if (year == 0) {
            year = c.get(Calendar.YEAR);
        }
        // Month is 0-based, so a zero month means January when a year is given and the current
        // month only when the year is zero too; year and day default field by field.
        if (month == 0 && args.getInt("year") == 0) {
            month = c.get(Calendar.MONTH);
        }
        if (day == 0) {
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        Context context = this.getTheme() == 0 ? this.getContext() : new ContextThemeWrapper(this.getContext(), this.getTheme());

        Dialog dialog = new DatePickerDialog(context, this, year, month, day);

        if (resource != 0) {
            dialog.setTitle(resource);
        }

        return dialog;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Dismisses before notifying so the listener can show another dialog without overlap.
        this.dismiss();
        if (_listener != null) {
            _listener.onDateSet(year, month, dayOfMonth);
        }

    }

    /**
     * Pass 0 for year or day to default it to today; month uses Calendar numbering, 0 to 11, and
     * defaults to today's month only with a zero year.
     */
    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment frag = new DatePickerFragment();
        Bundle args = new Bundle(4);
        args.putInt("titleResource", 0);

        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);

        frag.setArguments(args);
        return frag;
    }
}
