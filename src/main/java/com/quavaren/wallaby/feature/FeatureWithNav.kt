package com.quavaren.wallaby.feature

/**
 * A feature fragment that handles its own navigation, so it becomes the primary navigation
 * fragment of its container.
 */
interface FeatureWithNav
