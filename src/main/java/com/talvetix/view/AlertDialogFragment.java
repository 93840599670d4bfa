/*
 * Alert dialog fragment configured entirely through its arguments Bundle. The newInstance
 * factories store titles, messages and button labels under string keys, and onCreateDialog reads
 * them back to build an AlertDialog. Each button calls the matching method on _listener when one
 * is set, and otherwise just dismisses the dialog. Cancelling goes to _cancelListener instead.
 * Both listeners are plain fields and are not saved, so they must be set again after the fragment
 * is recreated; only the arguments survive.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton();
        void onAlertDialogNegativeButton();
        /**
         * Only the neutral callback receives the fragment itself.
         */
        void onAlertDialogNeutralButton(AlertDialogFragment which);
    }

    public interface AlertDialogFragmentCancelListener {
        void onCancelled();
    }

    public AlertDialogFragmentListener _listener;
    public AlertDialogFragmentCancelListener _cancelListener;

    @Override
    public final void onCancel(@NonNull DialogInterface dialog) {
        if (_cancelListener != null) {
            _cancelListener.onCancelled();
        }
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // All configuration comes from the arguments, so a fragment created without a newInstance
        // factory has none and fails here.
        final Bundle args = this.getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing arguments");
        }
        final int titleResource = args.getInt("titleResource");
        final String titleString = args.getString("titleString");
        final int messageResource = args.getInt("messageResource");
        final String messageString = args.getString("messageString");
        final String positiveString = args.getString("positiveString");
        final String negativeString = args.getString("negativeString");

        final boolean showCancel = args.getBoolean("showCancel");
        // Defaults to OK only when the key is absent; the four-int factory can still store 0,
        // which is handled below.
        final int positiveResource = args.getInt("positiveResource", android.R.string.ok);

        // getTheme() is 0 unless a style was set with setStyle; otherwise the builder's context is
        // wrapped in that theme.
        final Context context = this.getTheme() == 0 ? this.getContext() : new ContextThemeWrapper(this.getContext(), this.getTheme());
        if (context == null) {
            throw new RuntimeException("missing context");
        }

        AlertDialog.Builder bldr = new AlertDialog.Builder(context);

        // A non-empty positiveString takes precedence over positiveResource, and null or "" falls
        // back to the resource. For example, newInstance("Delete?", "Yes", null) shows Yes, while
        // the int factories store no string and use positiveResource or OK.
        if (positiveString != null && !positiveString.isEmpty()) {
            bldr.setPositiveButton(positiveString, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogPositiveButton();
                } else {
                    AlertDialogFragment.this.dismiss();
                }
            });
        } else {
            int resource = positiveResource != 0 ? positiveResource : android.R.string.ok;
            bldr.setPositiveButton(resource, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogPositiveButton();
                } else {
                    AlertDialogFragment.this.dismiss();
                }
            });
        }

        // Strings take precedence over resources; a missing int reads as 0, which means no title
        // is set.
        if (titleString != null) {
            bldr.setTitle(titleString);
        } else if (titleResource != 0) {
            bldr.setTitle(titleResource);
        }

        if (messageString != null) {
            bldr.setMessage(messageString);
        } else if (messageResource != 0) {
            bldr.setMessage(messageResource);
        }

        // A negative button appears only with a non-empty negativeString or with showCancel. For
        // example, the four-int factory with negativeResource 0 stores showCancel false, so the
        // dialog gets no negative button.
        if (negativeString != null && !negativeString.isEmpty()) {
            bldr.setNegativeButton(negativeString, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogNegativeButton();
                } else {
                    AlertDialogFragment.this.dismiss();
                }
            });
        } else if (showCancel) {
            // Falls back to Cancel when the key is absent, as in the factories that set only
            // showCancel.
            int cancelResource = args.getInt("negativeResource", android.R.string.cancel);
            bldr.setNegativeButton(cancelResource, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogNegativeButton();
                } else {
                    AlertDialogFragment.this.dismiss();
                }
            });
        }

        // A neutral button is added only for a non-zero neutralResource argument; an absent key
        // reads as 0.
        int neutralResource = args.getInt("neutralResource");
        if (neutralResource != 0) {
            bldr.setNeutralButton(neutralResource, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogNeutralButton(AlertDialogFragment.this);
                } else {
                    AlertDialogFragment.this.dismiss();
                }

            });
        }

        return bldr.create();
    }

    public static AlertDialogFragment newInstance(String message,
                                                           String positive,
                                                           String negative) {
        AlertDialogFragment frag = new AlertDialogFragment();

        // The capacity is only a hint; the bundle grows if more keys are added.
        Bundle args = new Bundle(3);
        args.putString("messageString", message);
        args.putString("positiveString", positive);
        args.putString("negativeString", negative);

        frag.setArguments(args);
        return frag;
    }

    public static AlertDialogFragment newInstance(int titleResource,
                                                           int messageResource,
                                                           boolean cancelable) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle(3);
        args.putInt("titleResource", titleResource);
        args.putInt("messageResource", messageResource);
        // Here cancelable means showing a Cancel button, not whether the dialog itself can be
        // cancelled.
        args.putBoolean("showCancel", cancelable);

        frag.setArguments(args);
        return frag;
    }

    public static AlertDialogFragment newInstance(String title,
                                                           String message,
                                                           boolean cancelable) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle(3);
        args.putString("titleString", title);
        args.putString("messageString", message);
        args.putBoolean("showCancel", cancelable);

        frag.setArguments(args);
        return frag;
    }

    public static AlertDialogFragment newInstance(int titleResource,
                                                           int messageResource,
                                                           int positiveResource,
                                                           int negativeResource) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle(5);
        args.putInt("titleResource", titleResource);
        args.putInt("messageResource", messageResource);
        // A non-zero negativeResource both turns on the negative button and supplies its label.
        args.putBoolean("showCancel", negativeResource != 0);
        args.putInt("positiveResource", positiveResource);
        args.putInt("negativeResource", negativeResource);
        args.putInt("neutralResource", 0);

        frag.setArguments(args);
        return frag;
    }
}
