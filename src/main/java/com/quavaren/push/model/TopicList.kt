package com.quavaren.push.model

import com.squareup.moshi.JsonClass

/**
 * The push hub's topics for this app and device.
 */
@JsonClass(generateAdapter = true)
data class TopicList(val topics: List<Topic>?) {
    /**
     * Only null counts as no topics; an empty list still has topics.
     */
    fun hasTopics() = topics != null

    fun size() = topics?.size ?: 0
}
