/*
 * A screenless activity. create builds the Intent that carries a Message; onCreate reads it back,
 * reports the click to Jacapush and finishes at once.
 */
package com.quavaren.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.quavaren.push.model.Message

/**
 * Opened by a push notification: reports the click, which starts the app, and closes.
 */
class NotificationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val message = intent.getParcelableExtra<Message>(EXTRA_MESSAGE)
        // Without the extra the click report is skipped, but the activity still finishes.
        if (message != null) {
            Jacapush.getInstance().onNotificationClicked(this, message)
        }
        finish()
    }

    companion object {
        /**
         * Key shared by create and onCreate; both must use it for the Message to round-trip
         * through the Intent.
         */
        private const val EXTRA_MESSAGE = "com.quavaren.push.EXTRA_MESSAGE"

        @JvmStatic
        fun create(context: Context, message: Message): Intent =
            Intent(context, NotificationActivity::class.java).putExtra(EXTRA_MESSAGE, message)
    }
}
