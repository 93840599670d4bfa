/*
 * Dialog fragment that declares both onCreateDialog and onCancel final, so subclasses cannot
 * supply their own dialog or react to cancelling.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return null;
    }

    @Override
    public final void onCancel(@NonNull DialogInterface dialog) {
        // empty implementation
    }
}
