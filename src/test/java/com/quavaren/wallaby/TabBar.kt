package com.quavaren.wallaby

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.quavaren.wallaby.databinding.ItemTabButtonBinding

/** The five tab buttons of a TabContainerFragment's own bar, not of a nested one. */
fun tabsOf(fragment: Fragment) =
    (fragment.requireView() as ViewGroup).children.filterIsInstance<LinearLayout>().map { ItemTabButtonBinding.bind(it) }.toList()
