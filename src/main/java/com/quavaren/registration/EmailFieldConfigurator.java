package com.quavaren.registration;

import android.widget.EditText;

import com.talvetix.view.TextDialogFragment;

/**
 * Configurator for TextDialogFragment that carries the EditText whose text pre-fills the dialog's
 * field.
 */
public final class EmailFieldConfigurator implements TextDialogFragment.TextDialogConfigurator {
    /**
     * Holds the view itself, not a copy of its text.
     */
    public final EditText emailField;

    public EmailFieldConfigurator(EditText emailField) {
        this.emailField = emailField;
    }
}
