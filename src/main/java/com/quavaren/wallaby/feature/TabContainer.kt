/*
 * A Feature that carries tab bar settings and child features. fragmentForContainer hands itself
 * and its contents to a new TabContainerFragment as Parcelable arguments. Parceling packs seven
 * ints and five booleans into two arrays, followed by the contents list, and CREATOR unpacks them
 * by index, so both sides must keep the same order.
 */
package com.quavaren.wallaby.feature

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.quavaren.wallaby.TabContainerFragment

/**
 * A feature that shows its contents behind a tab bar of up to five buttons.
 */
class TabContainer(
    name: String,
    image: String?,
    val navHeight: Int,
    val navAtTop: Boolean,
    val navBackgroundColor: Int,
    val navStyle: Int,
    val navSelectionColor: Int,
    val imageShown: Boolean,
    val imageScaleFill: Boolean,
    val textShown: Boolean,
    val colors: Colors,
    val initialChildIndex: Int,
    val firstChildHidden: Boolean,
    val contents: List<Feature>
) : Feature(name, image) {

    /** The tab buttons' text colour, normal and selected. */
    class Colors(val text: Int, val selectedText: Int) {
        /**
         * Selected buttons get selectedText. The empty state set matches every other state, so it
         * must stay last.
         */
        fun buttonText() = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(selectedText, text)
        )
    }

    override fun fragmentForContainer(featureSupport: FeatureSupportInterface, primary: Boolean): Fragment =
        TabContainerFragment().apply {
            arguments = Bundle().apply {
                putParcelable(FEATURE, this@TabContainer)
                // The contents go in twice: inside the parcelled TabContainer and as a separate
                // list under CONTENTS.
                putParcelableArrayList(CONTENTS, ArrayList(contents))
            }
        }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(image)
        // Index order: 0 navHeight, 1 background colour, 2 style, 3 selection colour, 4 text, 5
        // selected text, 6 initial child.
        dest.writeIntArray(intArrayOf(navHeight, navBackgroundColor, navStyle, navSelectionColor,
            colors.text, colors.selectedText, initialChildIndex))
        // Boolean order: 0 navAtTop, 1 imageShown, 2 imageScaleFill, 3 textShown, 4
        // firstChildHidden.
        dest.writeBooleanArray(booleanArrayOf(navAtTop, imageShown, imageScaleFill, textShown, firstChildHidden))
        dest.writeList(contents)
    }

    companion object {
        const val FEATURE = "com.quavaren.wallaby.FEATURE"
        const val CONTENTS = "com.quavaren.wallaby.CONTENTS"

        @JvmField
        val CREATOR = object : Parcelable.Creator<TabContainer> {
            override fun createFromParcel(source: Parcel): TabContainer {
                val name = source.readString().orEmpty()
                val image = source.readString()
                val ints = source.createIntArray()!!
                val flags = source.createBooleanArray()!!
                val contents = ArrayList<Feature>()
                @Suppress("DEPRECATION")
                source.readList(contents, Feature::class.java.classLoader)
                // ints[4] and ints[5] rebuild Colors. All of these are Ints, so a wrong index
                // would silently swap two settings without any error.
                return TabContainer(name, image, ints[0], flags[0], ints[1], ints[2], ints[3], flags[1], flags[2],
                    flags[3], Colors(ints[4], ints[5]), ints[6], flags[4], contents)
            }

            override fun newArray(size: Int) = arrayOfNulls<TabContainer>(size)
        }
    }
}
