/*
 * Room database whose one table is topics, reached through topicDao. Its schema is not exported to
 * a file.
 */
package com.quavaren.push.repository

import androidx.room.Database
import androidx.room.RoomDatabase
import com.quavaren.push.model.Topic

@Database(entities = [Topic::class], version = 1, exportSchema = false)
abstract class PushDatabase : RoomDatabase() {
    abstract fun topicDao(): TopicDao
}
