package com.quavaren.push.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * This device's FCM token as registered at the push hub.
 */
@JsonClass(generateAdapter = true)
data class DeviceRegistration(
    @Json(name = "package_name") val packageName: String,
    @Json(name = "version_name") val versionName: String,
    val token: String,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "device_type") val deviceType: String
)
