/*
 * Turns each incoming FCM message into a Message and hands it, and each new FCM token, to the
 * Jacapush singleton.
 */
package com.quavaren.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quavaren.push.model.Message

/**
 * Receives FCM's messages and tokens and hands them to Jacapush.
 */
class JacapushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // Data keys win: the id falls back to FCM's message id or to empty, and the body to the
        // notification body. Link and media come only from data.
        val message = Message(
            data["id"] ?: remoteMessage.messageId.orEmpty(),
            data["body"] ?: remoteMessage.notification?.body,
            data["link_url"],
            data["media_url"]
        )
        Jacapush.getInstance().onMessageReceived(this, message)
    }

    override fun onNewToken(token: String) {
        Jacapush.getInstance().registerDevice(token)
    }
}
