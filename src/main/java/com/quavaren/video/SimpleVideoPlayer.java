package com.quavaren.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView that plays both the video and its ads.
 */
public class SimpleVideoPlayer extends VideoView {
    /**
     * This two-argument constructor lets layouts inflate the view from XML.
     */
    public SimpleVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
