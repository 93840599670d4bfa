package com.quavaren.volley

import com.android.volley.toolbox.ImageLoader

/**
 * Implemented by the activity that hosts features: the app's one Volley ImageLoader.
 */
interface VolleyProvider {
    /**
     * One loader for all features, so they share its request queue and cache.
     */
    val imageLoader: ImageLoader
}
