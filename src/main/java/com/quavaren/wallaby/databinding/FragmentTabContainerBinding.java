/*
 * Binding for fragment_tab_container. bind finds ten views by id and checks that all exist. It
 * then wraps each of the five tab-button roots in its own ItemTabButtonBinding, so each button's
 * image and text arrive as typed nested fields. inflate builds the view tree first and then calls
 * bind, so every path goes through the same null checks.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.quavaren.wallaby.R;

/**
 * View binding of layout fragment_tab_container, written in the form the binding generator gives.
 */
public final class FragmentTabContainerBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline bottomGuideline;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final Space guideline3;

  @NonNull
  public final View navBackground;

  /**
   * Five nested bindings, one per tab slot, each built by ItemTabButtonBinding.bind on an included
   * item_tab_button root.
   */
  @NonNull
  public final ItemTabButtonBinding radioItemTabButton1;

  @NonNull
  public final ItemTabButtonBinding radioItemTabButton2;

  @NonNull
  public final ItemTabButtonBinding radioItemTabButton3;

  @NonNull
  public final ItemTabButtonBinding radioItemTabButton4;

  @NonNull
  public final ItemTabButtonBinding radioItemTabButton5;

  @NonNull
  public final Guideline topGuideline;

  private FragmentTabContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline bottomGuideline, @NonNull FrameLayout content, @NonNull Space guideline3,
      @NonNull View navBackground, @NonNull ItemTabButtonBinding radioItemTabButton1,
      @NonNull ItemTabButtonBinding radioItemTabButton2,
      @NonNull ItemTabButtonBinding radioItemTabButton3,
      @NonNull ItemTabButtonBinding radioItemTabButton4,
      @NonNull ItemTabButtonBinding radioItemTabButton5, @NonNull Guideline topGuideline) {
    this.rootView = rootView;
    this.bottomGuideline = bottomGuideline;
    this.content = content;
    this.guideline3 = guideline3;
    this.navBackground = navBackground;
    this.radioItemTabButton1 = radioItemTabButton1;
    this.radioItemTabButton2 = radioItemTabButton2;
    this.radioItemTabButton3 = radioItemTabButton3;
    this.radioItemTabButton4 = radioItemTabButton4;
    this.radioItemTabButton5 = radioItemTabButton5;
    this.topGuideline = topGuideline;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabContainerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout params on the root element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTabContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root's layout params are generated; attaching is done by hand.
    // A null parent fails when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_tab_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabContainerBinding bind(@NonNull View rootView) {
    Guideline bottomGuideline = rootView.findViewById(R.id.bottomGuideline);
    FrameLayout content = rootView.findViewById(R.id.content);
    Space guideline3 = rootView.findViewById(R.id.guideline3);
    View navBackground = rootView.findViewById(R.id.navBackground);
    // The buttons are fetched as plain Views, since each is the root of an included layout that
    // ItemTabButtonBinding.bind checks and casts itself.
    View button1 = rootView.findViewById(R.id.radioItemTabButton1);
    View button2 = rootView.findViewById(R.id.radioItemTabButton2);
    View button3 = rootView.findViewById(R.id.radioItemTabButton3);
    View button4 = rootView.findViewById(R.id.radioItemTabButton4);
    View button5 = rootView.findViewById(R.id.radioItemTabButton5);
    Guideline topGuideline = rootView.findViewById(R.id.topGuideline);
    // All ten views must exist. Any null aborts with one message naming the layout, before any
    // nested binding is built.
    if (bottomGuideline == null || content == null || guideline3 == null || navBackground == null
        || button1 == null || button2 == null || button3 == null || button4 == null
        || button5 == null || topGuideline == null) {
      throw new NullPointerException("Missing required view in fragment_tab_container");
    }
    // Each nested bind can itself throw if a button lacks its image or text view, and it casts the
    // button root to LinearLayout. The outer root must be a ConstraintLayout.
    return new FragmentTabContainerBinding((ConstraintLayout) rootView, bottomGuideline, content,
        guideline3, navBackground, ItemTabButtonBinding.bind(button1),
        ItemTabButtonBinding.bind(button2), ItemTabButtonBinding.bind(button3),
        ItemTabButtonBinding.bind(button4), ItemTabButtonBinding.bind(button5), topGuideline);
  }
}
