package com.talvetix.kcck

import android.app.Application
import android.graphics.Bitmap
import android.util.LruCache
import androidx.work.Configuration
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import com.google.firebase.FirebaseApp
import com.quavaren.push.Jacapush
import com.talvetix.R

/**
 * The app: sets up Firebase and the push library from the app's settings, and holds the app's one
 * Volley image loader. WorkManager starts on demand with its default configuration, as the push
 * library first needs it in onCreate, which can run before the manifest's providers.
 */
class KcckApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * The queue and cache are made once, on first use.
     */
    val imageLoader: ImageLoader by lazy {
        // sizeOf is not overridden, so the cache counts entries: at most 20 bitmaps, whatever
        // their bytes.
        val cache = LruCache<String, Bitmap>(IMAGE_CACHE_SIZE)
        ImageLoader(Volley.newRequestQueue(this), object : ImageLoader.ImageCache {
            override fun getBitmap(url: String): Bitmap? = cache.get(url)
            override fun putBitmap(url: String, bitmap: Bitmap) {
                cache.put(url, bitmap)
            }
        })
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        // The app key and the hub base URL come from string resources.
        Jacapush.initialize(Jacapush.Builder(this, getString(R.string.push_app_key))
            .baseUrl(getString(R.string.push_hub_base_url)))
    }

    companion object {
        private const val IMAGE_CACHE_SIZE = 20
    }
}
