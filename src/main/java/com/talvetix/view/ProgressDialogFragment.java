/*
 * Shows an AlertDialog whose only content is a horizontal-range progress bar and whose title is a
 * string resource stored in the arguments. The bar is built in onCreateDialog and kept in a public
 * field so progress can be set on it once the dialog exists.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    public interface ProgressDialogFragmentListener {

    }

    /**
     * Stores the title resource as an int under "title", which onCreateDialog passes to setTitle.
     */
    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle(1);
        args.putInt("title", R.string.base_progressing);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until onCreateDialog runs; it is the only handle to the bar once the dialog is built.
     */
    public ProgressBar _progressBar;
    public final int _max = 100;
    /**
     * Read only while the dialog is built, so it must be set before onCreateDialog to take effect.
     */
    public boolean _isIndeterminate = false;

    /**
     * Empty override: cancelling leaves no callback or state change.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Context style;
        if (getTheme() == 0) {
            style = getContext();
        } else {
            style = new ContextThemeWrapper(getContext(), getTheme());
        }

        LayoutInflater inflater = LayoutInflater.from(style);
        // Inflated without a parent because the builder places it as the dialog's content view.
        _progressBar = (ProgressBar)inflater.inflate(R.layout.layout_progressbar, null);
        _progressBar.setMax(_max);
        _progressBar.setProgress(0);
        _progressBar.setIndeterminate(_isIndeterminate);

        AlertDialog.Builder builder = new AlertDialog.Builder(style);
        builder.setView(_progressBar);
        builder.setTitle(args.getInt("title"));
        return builder.create();
    }
}
