package com.quavaren.push.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The push hub's reply to a registration, an event or a subscription update.
 */
@JsonClass(generateAdapter = true)
data class PushResponse(
    @Json(name = "success") val isSuccess: Boolean,
    val message: String? = null
)
