package com.quavaren.push.model

/**
 * The state of the topic or subscription work.
 */
enum class Status { NONE, LOADING, ERROR }
