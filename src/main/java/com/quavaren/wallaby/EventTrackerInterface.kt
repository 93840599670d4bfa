package com.quavaren.wallaby

/**
 * Implemented by the activity that hosts features, which tracks their events.
 */
interface EventTrackerInterface
