package com.quavaren.wallaby.ext

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Edits this view's ConstraintLayout.LayoutParams with [block] and sets them back, so the layout
 * is requested again.
 */
fun View.applyConstraintLayoutParams(block: ConstraintLayout.LayoutParams.() -> Unit) {
    // Fails when the params are not ConstraintLayout's, for example while the view has no
    // ConstraintLayout parent.
    layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply(block)
}
