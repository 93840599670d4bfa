/*
 * Shows up to five tab buttons for a parcelled TabContainer and puts the chosen Feature's fragment
 * into the content area as a child fragment. onAttach takes the image loader and feature support
 * from the host Context. onCreateView reads the container and its sorted contents from the
 * arguments, then sets up the nav layout, button styling and one click listener per shown tab. It
 * also records the initial child, which onViewCreated adds only when the content slot is empty.
 * Later tab clicks swap the content through the same childFragmentManager.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.ImageLoader
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.databinding.FragmentTabContainerBinding
import com.quavaren.wallaby.databinding.ItemTabButtonBinding
import com.quavaren.wallaby.ext.applyConstraintLayoutParams
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.FeatureWithNav
import com.quavaren.wallaby.feature.TabContainer

class TabContainerFragment : Fragment(), FeatureWithNav {
    private lateinit var imageLoader: ImageLoader
    private lateinit var featureSupport: FeatureSupportInterface
    private lateinit var buttons: List<ItemTabButtonBinding>
    private var initialChild: Feature? = null
    private lateinit var eventTracker: EventTrackerInterface

    /**
     * The host Context must implement VolleyProvider, FeatureSupportInterface and
     * EventTrackerInterface, or these casts throw ClassCastException while the fragment attaches.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        imageLoader = (context as VolleyProvider).imageLoader
        featureSupport = context as FeatureSupportInterface
        eventTracker = context as EventTrackerInterface
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Both arguments are required: a missing Bundle or key throws IllegalArgumentException.
        // The TIRAMISU branch only picks the typed getParcelable overload for newer SDKs.
        val tabContainer: TabContainer = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(TabContainer.FEATURE, TabContainer::class.java)
            } else {
                it.getParcelable<TabContainer>(TabContainer.FEATURE)
            }
        } ?: throw IllegalArgumentException("missing args")
        val contents = (arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelableArrayList(TabContainer.CONTENTS, Feature::class.java)
            } else {
                it.getParcelableArrayList<Feature>(TabContainer.CONTENTS)
            }
        } ?: throw IllegalArgumentException("missing args"))
            .sorted()

        // navHeight is in dp and is converted to pixels, so 56 at density 2.0 gives 112; toInt
        // truncates any fraction.
        val independentNavAreaHeight = (tabContainer.navHeight * resources.displayMetrics.density).toInt()
        val bindings = FragmentTabContainerBinding.inflate(inflater, container, false)
        buttons = listOf(bindings.radioItemTabButton1,
            bindings.radioItemTabButton2,
            bindings.radioItemTabButton3,
            bindings.radioItemTabButton4,
            bindings.radioItemTabButton5)

        // With the nav at the top, both guidelines sit navHeight below the top, the buttons
        // and background are re-anchored between the parent top and guideline3, and the content
        // reaches down to the parent bottom.
        if (tabContainer.navAtTop) {
            bindings.topGuideline.applyConstraintLayoutParams {
                guideBegin = independentNavAreaHeight
            }
            bindings.bottomGuideline.applyConstraintLayoutParams {
                guideBegin = independentNavAreaHeight
            }
            buttons.forEach {
                it.root.applyConstraintLayoutParams(SWITCH_NAV_TO_TOP)
            }
            bindings.navBackground.applyConstraintLayoutParams(SWITCH_NAV_TO_TOP)
            bindings.content.applyConstraintLayoutParams {
                bottomToTop = ConstraintLayout.LayoutParams.UNSET
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        } else if (independentNavAreaHeight > 0) {
            bindings.topGuideline.applyConstraintLayoutParams {
                guideEnd = independentNavAreaHeight
            }
        }

        bindings.navBackground.setBackgroundColor(tabContainer.navBackgroundColor)
        // navStyle 4 picks the rounded drawable that matches the nav side, 3 integrated, 2 boxed,
        // and any other value falls back to flat.
        val backgroundResId: Int = when {
            4 == tabContainer.navStyle -> if (tabContainer.navAtTop) R.drawable.button_background_round_classic_top else R.drawable.button_background_round_classic_bottom
            3 == tabContainer.navStyle -> R.drawable.button_background_integrated
            2 == tabContainer.navStyle -> R.drawable.button_background_boxed
            else -> R.drawable.button_background_flat
        }
        // A single tint built from the selection color is shared by all five button backgrounds.
        val tint = ColorStateList.valueOf(tabContainer.navSelectionColor)
        buttons.forEach {
            it.root.apply {
                setBackgroundResource(backgroundResId)
                setBackgroundTintList(tint)
            }
        }

        if (tabContainer.imageShown) {
            val imageScaleType =
                if (tabContainer.imageScaleFill) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            buttons.forEach {
                it.imageItemTabButton.scaleType = imageScaleType
            }
        } else {
            buttons.forEach {
                it.imageItemTabButton.gone()
            }
        }

        if (tabContainer.textShown) {
            val textColors = tabContainer.colors.buttonText()
            buttons.forEach {
                it.textItemTabButton.setTextColor(textColors)
            }
        } else {
            buttons.forEach {
                it.textItemTabButton.gone()
            }
        }

        // If initialChildIndex is not below contents.size, initialChild stays null and
        // onViewCreated adds nothing.
        val initialIndex = tabContainer.initialChildIndex
        if (contents.size > initialIndex) {
            initialChild = contents[initialIndex]
        }
        // When the first child is hidden, button ii shows contents[ii + 1]. With 4 contents,
        // buttons 0 to 2 show contents 1 to 3, and buttons 3 and 4 are hidden.
        val offset = if (tabContainer.firstChildHidden) 1 else 0
        for (ii in 4 downTo 0) {
            if (contents.size > (ii + offset)) {
                val content = contents[ii + offset]
                if (tabContainer.imageShown) {
                    buttons[ii].imageItemTabButton.setImageUrl(content.image, imageLoader)
                    buttons[ii].imageItemTabButton.contentDescription = content.name
                }
                if (tabContainer.textShown) {
                    buttons[ii].textItemTabButton.text = content.name
                }

                // Each listener captures its own ii and content. A click on an already selected
                // button does nothing; otherwise only that button becomes selected.
                buttons[ii].root.setOnClickListener {
                    if (!it.isSelected) {
                        buttons.forEachIndexed { index, tabButton ->
                            tabButton.root.isSelected = index == ii
                        }
                        // Manually change tab.
                        if (isResumed) {
                            // The content fragment is replaced only while this fragment is
                            // resumed; an earlier click changes the selection but not the content.
                            val fragment =
                                content.fragmentForContainer(featureSupport, false)
                            if (fragment != null) {
                                childFragmentManager.beginTransaction()
                                    .replace(R.id.content, fragment).apply {
                                        // Making a FeatureWithNav child the primary navigation
                                        // fragment lets the fragment manager route back-stack
                                        // handling to it.
                                        if (fragment is FeatureWithNav) {
                                            setPrimaryNavigationFragment(fragment)
                                        }
                                    }
                                    .commit()
                            }
                        }
                    }
                }
                // initialIndex is compared with the content index rather than the button index, so
                // with a hidden first child and initialIndex 0 no button starts selected.
                if (initialIndex == ii + offset) {
                    buttons[ii].root.isSelected = true
                }
            } else {
                buttons[ii].root.gone()
            }
        }
        return bindings.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The null check on the content slot keeps the initial fragment from being added a second
        // time when the child fragment manager already holds one, for example after restoring
        // state.
        if (childFragmentManager.findFragmentById(R.id.content) == null && initialChild != null) {
            val fragment =
                initialChild!!.fragmentForContainer(featureSupport, false)
            if (fragment != null) {
                childFragmentManager.beginTransaction()
                    .add(R.id.content, fragment).apply {
                        if (fragment is FeatureWithNav) {
                            setPrimaryNavigationFragment(fragment)
                        }
                    }
                    .commit()
            }
        }
    }

    companion object {
        /**
         * Applied when the nav is at the top: a view's top is pinned to the parent's top and its
         * bottom to guideline3, and topToBottom is cleared so the old constraint no longer
         * applies.
         */
        private val SWITCH_NAV_TO_TOP: (ConstraintLayout.LayoutParams) -> Unit = {
            it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            it.bottomToTop = R.id.guideline3
            it.topToBottom = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
