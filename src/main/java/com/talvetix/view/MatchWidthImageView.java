/*
 * Measures an image so it fills the offered width and takes the height that keeps the drawable's
 * aspect ratio, within optional width and height caps. The setters keep the caps in fields that
 * onMeasure reads.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MatchWidthImageView extends AppCompatImageView {
    public Integer _maxWidth;
    public Integer _maxHeight;

    /**
     * If the overridden setters ran during super construction, the null checks keep those values;
     * otherwise both caps default to no limit.
     */
    public MatchWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        if (_maxWidth == null) {
            _maxWidth = Integer.MAX_VALUE;
        }

        if (_maxHeight == null) {
            _maxHeight = Integer.MAX_VALUE;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        // Only the size of each spec is used; its mode is ignored, so the view takes the full
        // offered width up to the cap.
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), _maxWidth);
        int height = Math.min(MeasureSpec.getSize(heightMeasureSpec), _maxHeight);

        if (d != null) {
            int intrinsicWidth = d.getIntrinsicWidth();
            // A zero intrinsic width would make the ratio divide by zero, so such a drawable is
            // measured with zero height.
            if (intrinsicWidth == 0) {
                height = 0;
            } else {
                int intrinsicHeight = d.getIntrinsicHeight();

                float scale = (float) intrinsicHeight / (float) intrinsicWidth;

                height = (int) (width * scale);

                // When the height would exceed its cap, width shrinks to keep the ratio: a 200x100
                // drawable at width 400 gives height 200, and with a max height of 150 the result
                // is 150 by 300.
                if (height > _maxHeight) {
                    height = _maxHeight;
                    width = (int) ((float) height / scale);
                }
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        _maxHeight = maxHeight;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        _maxWidth = maxWidth;
    }
}
