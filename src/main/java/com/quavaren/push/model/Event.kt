/*
 * JSON body for the push hub's events endpoint, written with snake_case keys by a Moshi-generated
 * adapter. The two factories set the event field to "clicked" or "received".
 */
package com.quavaren.push.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A message event sent to the push hub: "received" or "clicked".
 */
@JsonClass(generateAdapter = true)
data class Event(
    @Json(name = "message_id") val messageId: String,
    @Json(name = "device_id") val deviceId: String,
    val event: String
) {
    companion object {
        @JvmStatic
        fun newClicked(messageId: String, deviceId: String) = Event(messageId, deviceId, "clicked")

        @JvmStatic
        fun newReceived(messageId: String, deviceId: String) = Event(messageId, deviceId, "received")
    }
}
