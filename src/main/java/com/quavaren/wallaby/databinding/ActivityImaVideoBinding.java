/*
 * Inflates activity_ima_video and looks up its three views by id once, so callers use typed fields
 * instead of findViewById. bind fails fast if any of the views is missing.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.R;

/**
 * View binding of layout activity_ima_video, written in the form the binding generator gives.
 */
public final class ActivityImaVideoBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout containerImaAd;

  @NonNull
  public final ProgressBar progressImaVideo;

  @NonNull
  public final VideoView videoImaVideo;

  private ActivityImaVideoBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout containerImaAd, @NonNull ProgressBar progressImaVideo,
      @NonNull VideoView videoImaVideo) {
    this.rootView = rootView;
    this.containerImaAd = containerImaAd;
    this.progressImaVideo = progressImaVideo;
    this.videoImaVideo = videoImaVideo;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImaVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout params on the XML root element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImaVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root by hand, so bind gets the layout's own root
    // either way. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_ima_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImaVideoBinding bind(@NonNull View rootView) {
    FrameLayout containerImaAd = rootView.findViewById(R.id.containerImaAd);
    ProgressBar progressImaVideo = rootView.findViewById(R.id.progressImaVideo);
    VideoView videoImaVideo = rootView.findViewById(R.id.videoImaVideo);
    // A missing id means the layout and this class disagree; the exception names the layout.
    if (containerImaAd == null || progressImaVideo == null || videoImaVideo == null) {
      throw new NullPointerException("Missing required view in activity_ima_video");
    }
    // The cast requires the layout's root to be a FrameLayout.
    return new ActivityImaVideoBinding((FrameLayout) rootView, containerImaAd, progressImaVideo,
        videoImaVideo);
  }
}
