package com.quavaren.registration;

import android.widget.EditText;

import com.talvetix.view.TextDialogFragment;

/**
 * Configurator for TextDialogFragment that carries the EditText whose text pre-fills the dialog's
 * field.
 */
public final class OAuthClient$$ExternalSyntheticLambda0 implements TextDialogFragment.TextDialogConfigurator {
    public final EditText f$0;

    public OAuthClient$$ExternalSyntheticLambda0(EditText f$0) {
        this.f$0 = f$0;
    }
}
