package com.quavaren.push.model

/**
 * The outcome of one push work attempt, for the app's PushResultLogger.
 */
data class PushWorkResult(
    val action: PushAction,
    val success: Boolean,
    val attempt: Int,
    val enqueueTime: Long
) {
    /**
     * One value per kind of push call that reports a result.
     */
    enum class PushAction { CLICK, RECEIVE, REGISTER, SUBSCRIBE, TOPICS }
}
