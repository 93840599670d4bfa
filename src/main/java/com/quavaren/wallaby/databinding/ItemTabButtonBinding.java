/*
 * Binding for one tab button. bind finds its NetworkImageView and TextView by id, checks both, and
 * keeps the LinearLayout root. FragmentTabContainerBinding builds five of these from included
 * buttons.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

/**
 * View binding of layout item_tab_button, written in the form the binding generator gives.
 */
public final class ItemTabButtonBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A Volley NetworkImageView, so the tab image can be loaded from a URL through an ImageLoader.
   */
  @NonNull
  public final NetworkImageView imageItemTabButton;

  @NonNull
  public final TextView textItemTabButton;

  private ItemTabButtonBinding(@NonNull LinearLayout rootView,
      @NonNull NetworkImageView imageItemTabButton, @NonNull TextView textItemTabButton) {
    this.rootView = rootView;
    this.imageItemTabButton = imageItemTabButton;
    this.textItemTabButton = textItemTabButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTabButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added by hand when attachToParent is true; a null parent
    // then throws.
    View root = inflater.inflate(R.layout.item_tab_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTabButtonBinding bind(@NonNull View rootView) {
    NetworkImageView imageItemTabButton = rootView.findViewById(R.id.imageItemTabButton);
    TextView textItemTabButton = rootView.findViewById(R.id.textItemTabButton);
    // Both views are required; a missing one throws an exception naming the layout.
    if (imageItemTabButton == null || textItemTabButton == null) {
      throw new NullPointerException("Missing required view in item_tab_button");
    }
    // rootView must be a LinearLayout, or the cast throws.
    return new ItemTabButtonBinding((LinearLayout) rootView, imageItemTabButton, textItemTabButton);
  }
}
