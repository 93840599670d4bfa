package com.quavaren.push

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * An id made once for this installation and kept in the app's files.
 */
object InstanceId {
    private const val FILE_NAME = "com.quavaren.push.INSTANCE_ID"

    /**
     * Synchronized so two first calls in this process cannot each write a different id.
     */
    @JvmStatic
    @Synchronized
    @Throws(IOException::class)
    fun get(context: Context): String {
        val file = File(context.filesDir, FILE_NAME)
        // Written only once; every later call reads back the same text.
        if (!file.exists()) {
            file.writeText(UUID.randomUUID().toString())
        }
        return file.readText()
    }
}
