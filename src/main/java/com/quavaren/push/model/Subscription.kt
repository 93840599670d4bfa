package com.quavaren.push.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * This device's subscription state of one topic.
 */
@JsonClass(generateAdapter = true)
data class Subscription(
    @Json(name = "topic_id") val topicId: String,
    @Json(name = "subscribed") val isSubscribed: Boolean
)
