package com.quavaren.wallaby.feature

/**
 * Implemented by the activity that hosts features; handed to each feature's fragmentForContainer.
 */
interface FeatureSupportInterface
