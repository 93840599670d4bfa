package com.quavaren.wallaby.feature

/**
 * A list feature that is told which row was tapped.
 */
interface ListFeatureInterface {
    /**
     * position is the tapped row's index.
     */
    fun onListItemClick(position: Int)
}
