/*
 * Base list fragment that inflates a layout chosen by its subclass and switches between a progress
 * container and a list container. onCreateView looks up both containers and the empty-text view by
 * id, and setListShown later changes their visibility, so setListShown must not run before
 * onCreateView. _listShown records the current state, so a repeated call with the same value does
 * nothing.
 */
package com.talvetix.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.talvetix.utilslibrary.R;

public abstract class ListWithProgressFragment extends ListFragment {
    public View _progressContainer;
    public View _listContainer;
    /**
     * Starts true, so a first setListShown(true, ...) returns at once without touching either
     * container.
     */
    public boolean _listShown = true;
    public TextView _emptyText;

    public final int _layoutResourceId;

    public ListWithProgressFragment(int contentLayoutId) {
        _layoutResourceId = contentLayoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself.
        View v = inflater.inflate(_layoutResourceId, container, false);

        _progressContainer = v.findViewById(R.id.progressContainer);
        _listContainer = v.findViewById(R.id.listContainer);
        _emptyText = v.findViewById(android.R.id.empty);
        return v;
    }

    public final void setListShown(boolean shown, boolean animate) {
        if (_listShown == shown) {
            return;
        }
        _listShown = shown;
        if (shown) {
            if (animate) {
                // The animations only fade; the visibility calls below set the final state whether
                // or not animate is true.
                _progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                _listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            }
            _progressContainer.setVisibility(View.GONE);
            _listContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                _progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                _listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            }
            _progressContainer.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list container's space in the layout while
            // progress is showing.
            _listContainer.setVisibility(View.INVISIBLE);
        }
    }
}
