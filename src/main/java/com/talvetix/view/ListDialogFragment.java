/*
 * Shows a titled AlertDialog holding a plain list, a single-choice list or a multi-choice list,
 * and reports the user's choice to listeners held in public fields. The two factories pack the
 * title, items and flags into the arguments Bundle, and onCreateDialog reads them back to pick the
 * list mode and buttons. This fragment is the click listener for list items and for every button
 * it adds, so the two onClick overloads route each click by button code and mode. Listeners must
 * be assigned by the caller; none is taken from the host.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/** A useful dialog fragment that lists items in a scrollable list
 *
 * Essentially a wrapper for AlertDialog which allows for DialogListener connectivity
 *
 */
public class ListDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment fragment, int position);
    }

    public interface ListDialogFragmentListener2 extends ListDialogFragmentListener {
        void onListDialogPositiveButton();
        void onListDialogNegativeButton();
    }

    public interface ListDialogFragmentMultiChoiceListener {
        void onListItemsSelected(ArrayList<Integer> selectedItems);
    }

    public interface ListDialogCancelListener {
    }

    /**
     * Builds a plain-list dialog with a Cancel button; with no "multiChoice" or "singleChoice"
     * key, onCreateDialog falls through to setItems, so tapping a row reports its index directly.
     */
    public static ListDialogFragment newInstance(int titleRes, String[] listItems) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle(3);
        args.putInt("titleResource", titleRes);
        args.putStringArray("items", listItems);
        args.putBoolean("showCancel", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * checkedItems should line up with listItems by index, since it seeds both the checkbox states
     * and _selectedItems.
     */
    public static ListDialogFragment newMultiChoiceInstance(int titleRes, String[] listItems, boolean[] checkedItems) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle(5);
        args.putInt("titleResource", titleRes);
        args.putStringArray("items", listItems);
        args.putBoolean("showCancel", true);
        args.putBoolean("multiChoice", true);
        args.putBooleanArray("checkedItems", checkedItems);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both listeners are plain fields rather than arguments, so they are not kept in the Bundle
     * and are null after the fragment is recreated until the caller sets them again.
     */
    public ListDialogFragmentListener _listener;
    public ListDialogFragmentMultiChoiceListener _multiChoiceListener;
    public boolean _closeOnSelection;
    public int _selectedItem;
    public ArrayList<Integer> _selectedItems;
    public boolean _isMultiChoice;
    public boolean _isSingleChoice;

    public ListDialogFragment() {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d("ListDialogFragment", "onCancel");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Button codes are negative and row indices start at zero, so buttons are tested first. A
        // positive click goes to onListDialogPositiveButton only for a
        // ListDialogFragmentListener2; with any other listener it falls through to the mode checks
        // below.
        if (which == AlertDialog.BUTTON_NEGATIVE) {
            if (_listener instanceof ListDialogFragmentListener2) {
                ((ListDialogFragmentListener2) _listener).onListDialogNegativeButton();
            }
        } else if (_listener instanceof ListDialogFragmentListener2 && which == AlertDialog.BUTTON_POSITIVE) {
            ((ListDialogFragmentListener2)_listener).onListDialogPositiveButton();
        } else if (_isMultiChoice) {
            // Fires when the OK button added in multi-choice mode is pressed, handing over the
            // indices gathered by the checkbox callback.
            if (_multiChoiceListener != null) {
                _multiChoiceListener.onListItemsSelected(_selectedItems);
            }
        } else if (_isSingleChoice) {
            // _selectedItem should NOT be -1
            if (_listener != null) {
                // Reports the row stored by the single-choice item listener, not the button code
                // held in which.
                _listener.onListItemSelected(this, _selectedItem);
            }
        } else if (_listener != null) {
            // Plain-list mode: which is the index of the tapped row.
            _listener.onListItemSelected(this, which);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Keeps _selectedItems in step with each checkbox toggle; its order is the order in which
        // boxes were checked.
        if (isChecked) {
            _selectedItems.add(which);
        } else {
            // Boxing selects ArrayList.remove(Object), so the value is removed rather than the
            // entry at that index; with [3], unchecking row 3 through remove(int) would throw
            // IndexOutOfBoundsException.
            _selectedItems.remove(Integer.valueOf(which));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // The mode flags are cached in fields because the onClick overloads read them later to
        // route clicks.
        _isMultiChoice = args.getBoolean("multiChoice", false);
        _isSingleChoice = args.getBoolean("singleChoice", false);

        int titleRes = args.getInt("titleResource");
        int messageRes = args.getInt("messageResource");

        Log.d("ListDialogFragment", "onCreateDialog: multiChoice = " + _isMultiChoice);

        // A theme of 0 means none was set through setStyle, so the plain context is used;
        // otherwise the builder inflates under that theme.
        Context style;
        if (getTheme() == 0) {
            style = getContext();
        } else {
            style = new ContextThemeWrapper(getContext(), getTheme());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(style);

        if (_isMultiChoice) {
            boolean[] initialState = args.getBooleanArray("checkedItems");
            String[] items = args.getStringArray("items");
            // Seeding from the initial state means pressing OK without touching a box still
            // reports the preset choices: {true, false, true} gives [0, 2].
            _selectedItems = new ArrayList<>(items == null ? 0 : items.length);
            if (initialState != null) {
                for (int i = 0; i < initialState.length; i++) {
                    if (initialState[i]) {
                        _selectedItems.add(i);
                    }
                }
            }
            builder.setMultiChoiceItems(items, initialState, this);
            builder.setPositiveButton(android.R.string.ok, this);
        } else if (_isSingleChoice) {
            // The builder takes -1 as "no row checked"; the listener below overwrites
            // _selectedItem on each tap.
            _selectedItem = args.getInt("checkedItem");
            _closeOnSelection = args.getBoolean("closeOnSelection");
            String[] items = args.getStringArray("items");
            DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _selectedItem = which;
                    // With closeOnSelection the first tap reports and dismisses at once; otherwise
                    // it only records the row and the OK button reports it.
                    if (_closeOnSelection) {
                        if (_listener != null) {
                            _listener.onListItemSelected(ListDialogFragment.this, which);
                        }
                        dismiss();
                    }
                }
            };
            builder.setSingleChoiceItems(items, _selectedItem, ocl);
            if (!_closeOnSelection) {
                builder.setPositiveButton(android.R.string.ok, this);
            }
        } else {
            builder.setItems(args.getStringArray("items"), this);
        }

        // A nonzero title resource wins over a "title" string; with neither, the dialog has no
        // title.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        } else {
            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"));
            }
        }

        if (messageRes != 0) {
            builder.setMessage(messageRes);
        } else {
            if (args.containsKey("message")) {
                builder.setMessage(args.getString("message"));
            }
        }

        // A builder holds one button per slot, so "positiveResource" and "negativeResource" set
        // below replace the label of any OK or Cancel button added earlier, still routing clicks
        // to this fragment.
        if (args.getBoolean("showCancel")) {
            builder.setNegativeButton(android.R.string.cancel, this);
        }

        if (args.containsKey("positiveResource")) {
            builder.setPositiveButton(args.getInt("positiveResource"), this);
        }

        if (args.containsKey("negativeResource")) {
            builder.setNegativeButton(args.getInt("negativeResource"), this);
        }

        AlertDialog dialog = builder.create();
        // Touching outside no longer closes the dialog; the back key can still cancel it, which
        // reaches onCancel and only logs.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
