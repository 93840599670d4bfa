/*
 * Helpers for styled text. stringWithColor wraps a string in a SpannableString that is colored
 * from end to end, and CustomUrlSpan is a clickable span that passes its stored URL to an optional
 * listener.
 */
package com.talvetix.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.quavaren.wallaby.FacebookPostFragment;

public class RichTextUtils {
    public static SpannableString stringWithColor(int color, String str) {
        SpannableString ss = new SpannableString(str);
        // INCLUSIVE_INCLUSIVE lets text inserted at either end of the span take the color too; an
        // empty string gets a span from 0 to 0.
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }

    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {

    }

    public static class CustomUrlSpan extends ClickableSpan {
        public interface OnCustomUrlSpanClickListener {
            void onClick(String url);
        }

        public final String _url;
        public OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            _url = url;
            _listener = listener;
        }

        /**
         * _listener stays null here, so clicks do nothing until a listener is assigned.
         */
        public CustomUrlSpan(String url) {
            _url = url;
        }

        @Override
        public void onClick(View widget) {
            if (_listener != null) {
                _listener.onClick(_url);
            }
        }
    }

    public static class CustomUrlSpanConverter implements SpanConverter<URLSpan, CustomUrlSpan> {
        public final FacebookPostFragment _listener;

        public CustomUrlSpanConverter(FacebookPostFragment listener) {
            _listener = listener;
        }
    }
}
