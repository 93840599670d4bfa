package com.quavaren.wallaby.feature

import android.os.Parcelable
import androidx.fragment.app.Fragment

/**
 * One screen of the app's navigation: a name and an image URL for its tab, and the fragment that
 * shows it. Features sort by name.
 */
abstract class Feature(val name: String, val image: String?) : Parcelable, Comparable<Feature> {
    /**
     * May return null; callers must handle a feature without a fragment.
     */
    abstract fun fragmentForContainer(featureSupport: FeatureSupportInterface, primary: Boolean): Fragment?

    override fun compareTo(other: Feature) = name.compareTo(other.name)

    /**
     * No file descriptors are written, so the flags are 0.
     */
    override fun describeContents() = 0
}
