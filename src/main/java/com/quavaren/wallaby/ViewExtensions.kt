/*
 * Hides a view and frees its layout space by setting GONE.
 */
package com.quavaren.wallaby

import android.view.View

fun View.gone() {
    visibility = View.GONE
}
