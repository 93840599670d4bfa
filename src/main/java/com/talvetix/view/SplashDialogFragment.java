/*
 * Shows a full-screen, frameless splash dialog that cannot be cancelled and swallows every touch.
 * onCreate fixes the style, onCreateView picks a text or image layout from the arguments and loads
 * the image from a resource or from the host activity, and onStart turns off the exit animation.
 * The arguments Bundle must be set, since onCreateView reads it without a null check.
 */
package com.talvetix.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class SplashDialogFragment extends DialogFragment {
    public interface SplashDialogFragmentDrawableProvider {
        Drawable getSplashDialogFragmentDrawable();
    }

    public SplashDialogFragment() {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because it must be in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

        setCancelable(false); // can't be cancelled so splash is viewed
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        Bundle args = getArguments();

        // Whether "loadingColor" is present picks the layout: the text layout tinted with that
        // color, or the image-only layout.
        if (args.containsKey("loadingColor")) {
            view = inflater.inflate(R.layout.layout_fullscreen_text, container, false);
            TextView textView = view.findViewById(R.id.fullscreenText);
            int loadingColor = args.getInt("loadingColor");
            textView.setTextColor(loadingColor);
        } else {
            view = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
        }

        // Returning true consumes every touch so none passes through to views behind the splash.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // A missing "backgroundColor" reads as 0, which is a fully transparent color.
        int backgroundColor = args.getInt("backgroundColor");
        view.setBackgroundColor(backgroundColor);

        // An "imageResource" argument wins; without it the drawable must come from the host
        // activity.
        if (args.containsKey("imageResource")) {
            ImageView imageView = view.findViewById(R.id.splashImageView);
            int splashImageResource = args.getInt("imageResource");
            imageView.setImageResource(splashImageResource);
        } else {
            try {
                SplashDialogFragmentDrawableProvider drawableProvider = (SplashDialogFragmentDrawableProvider) getActivity();
                ImageView imageView = view.findViewById(R.id.splashImageView);
                Drawable drawable = drawableProvider.getSplashDialogFragmentDrawable();
                imageView.setImageDrawable(drawable);
            } catch (ClassCastException e) {
                // The failed cast is rethrown with a message naming the activity that lacks the
                // provider interface.
                throw new ClassCastException(getActivity().toString() + " must implement SplashDialogFragmentDrawableProvider.");
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // disable exit animation
        Dialog dialog = getDialog();
        // The dialog and its window are only reachable once the fragment has started, so the exit
        // animation is replaced here.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.NoExit_Dialog_Animation);
            }
        }
    }
}
