/*
 * Converts a device id and its topic subscriptions to and from WorkManager Data, and Moshi also
 * reads it from JSON with the id under device_id. Data holds only flat key-value pairs, so
 * toWorkData writes a count plus index-suffixed keys, and fromWorkData must read them back with
 * the same constants.
 */
package com.quavaren.push.model

import androidx.annotation.Keep
import androidx.work.Data
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class SubscriptionUpdate(
    @Json(name = "device_id") val deviceId: String,
    val subscriptions: List<Subscription>
) {
    fun toWorkData() = Data.Builder().apply {
        putString(DATA_DEVICE_ID, deviceId)
        // The count tells fromWorkData how many indexes to read; two subscriptions give
        // TOPIC_ID_0, SUBSCRIBED_0, TOPIC_ID_1 and SUBSCRIBED_1.
        putInt(DATA_COUNT, subscriptions.size)
        subscriptions.forEachIndexed { i, sub ->
            putString(DATA_TOPIC_ID + i, sub.topicId)
            putBoolean(DATA_SUBSCRIBED + i, sub.isSubscribed)
        }
    }.build()

    companion object {
        private const val DATA_COUNT = "COUNT"
        private const val DATA_DEVICE_ID = "DEVICE_ID"
        private const val DATA_TOPIC_ID = "TOPIC_ID_"
        private const val DATA_SUBSCRIBED = "SUBSCRIBED_"

        @JvmStatic
        fun fromWorkData(data: Data): SubscriptionUpdate {
            // Missing keys fall back to a count of zero (an empty list), an empty string and
            // false.
            val count = data.getInt(DATA_COUNT, 0)
            val deviceId: String = data.getString(DATA_DEVICE_ID).orEmpty()
            val subscriptions = (0 until count).map { i ->
                val topicId: String = data.getString(DATA_TOPIC_ID + i).orEmpty()
                val subscribed = data.getBoolean(DATA_SUBSCRIBED + i, false)
                Subscription(topicId, subscribed)
            }
            return SubscriptionUpdate(deviceId, subscriptions)
        }
    }
}
