/*
 * Retrofit declarations of the push hub's four endpoints. Each returns a Call that has not run
 * yet, so the caller chooses when and on which thread to execute it.
 */
package com.quavaren.push

import com.quavaren.push.model.DeviceRegistration
import com.quavaren.push.model.Event
import com.quavaren.push.model.PushResponse
import com.quavaren.push.model.SubscriptionUpdate
import com.quavaren.push.model.TopicList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The push hub's API.
 */
interface PushApi {
    @POST("devices")
    fun registerDevice(@Body registration: DeviceRegistration): Call<PushResponse>

    @POST("events")
    fun logEvent(@Body event: Event): Call<PushResponse>

    /**
     * The only GET: package name and device id travel as query parameters, and the reply is a
     * TopicList rather than a PushResponse.
     */
    @GET("topics")
    fun getTopics(@Query("package_name") packageName: String, @Query("device_id") deviceId: String): Call<TopicList>

    @POST("subscriptions")
    fun updateSubscriptions(@Body subscriptionUpdate: SubscriptionUpdate): Call<PushResponse>
}
