/*
 * Shows an AlertDialog holding a single text field, with optional title, message and button labels
 * taken from the arguments. The listener and an optional configurator are set through public
 * fields before the dialog is built; when the configurator is set, the field becomes an email
 * field prefilled from the configurator's own field. The positive button reports the typed text,
 * while cancel and neutral reach only a TextDialogFragmentListener2.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.quavaren.registration.EmailFieldConfigurator;

public class TextDialogFragment extends DialogFragment {

    public interface TextDialogFragmentListener {
        void onTextDialogComplete(String text);
    }

    public interface TextDialogFragmentListener2 extends TextDialogFragmentListener {
        void onTextDialogNeutral();
        void onTextDialogCancelled();
    }

    public interface TextDialogConfigurator {}

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created to have any
     * effect.
     */
    public EmailFieldConfigurator _configurator;
    public TextDialogFragmentListener _listener;
    public EditText _textField;

    /**
     * Empty public constructor, which the fragment system needs to recreate the fragment.
     */
    public TextDialogFragment() {
    }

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
        // Kept in a field so the positive button can read the text at click time.
        _textField = (EditText) inflater.inflate(R.layout.layout_edittext, null);
        // With a configurator set, the field switches to email-address input and is prefilled from
        // the text of its emailField.
        if (_configurator != null) {
            _textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            String text = _configurator.emailField.getText().toString();
            _textField.setText(text);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(style);
        builder.setView(_textField);

        // An int under "neg" replaces the default Cancel label; the button always appears.
        int negButton = args.containsKey("neg") ? args.getInt("neg") : android.R.string.cancel;
            builder.setNegativeButton(negButton, new DialogInterface.OnClickListener()  {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A listener of the base type gets no cancel callback; the dialog just closes.
                    if (_listener instanceof TextDialogFragmentListener2) {
                        TextDialogFragmentListener2 listener2 = (TextDialogFragmentListener2) _listener;
                        listener2.onTextDialogCancelled();
                    }
                }
            });

        // An int under "pos" replaces the default OK label; the text is read when the button is
        // pressed.
        int posButton = args.containsKey("pos") ? args.getInt("pos") : android.R.string.ok;
            builder.setPositiveButton(posButton, new DialogInterface.OnClickListener()  {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onTextDialogComplete(_textField.getText().toString());
                    }
                }
            });

        // A neutral button appears only when "neu" holds a nonzero resource.
        if (args.containsKey("neu") && args.getInt("neu") != 0) {
            int neuButton = args.getInt("neu");
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()  {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener instanceof TextDialogFragmentListener2) {
                        TextDialogFragmentListener2 listener2 = (TextDialogFragmentListener2) _listener;
                        listener2.onTextDialogNeutral();
                    }
                }
            };
            builder.setNeutralButton(neuButton, listener);
        }

        // A resource id under "title" takes precedence over a plain string under "titleString";
        // the same holds for "message" and "messageString".
        if (args.containsKey("title")) {
            builder.setTitle(args.getInt("title"));
        } else if (args.containsKey("titleString")) {
            builder.setTitle(args.getString("titleString"));
        }

        if (args.containsKey("message")) {
            builder.setMessage(args.getInt("message"));
        } else if (args.containsKey("messageString")) {
            builder.setMessage(args.getString("messageString"));
        }

        AlertDialog dialog = builder.create();

        // A missing "ssi" reads as false; when true, the keyboard is asked to show as soon as the
        // dialog window appears.
        boolean showSoftInput = args.getBoolean("ssi");
        if (showSoftInput) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        return dialog;
    }
}
