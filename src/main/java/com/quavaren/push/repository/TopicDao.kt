/*
 * Room data access for the topics table, where rows flagged pending are kept out of the observed
 * list and out of the status lookup. updateAll replaces the stored topic list while keeping each
 * known topic's subscription status, and updateSubscriptions writes statuses one row at a time.
 */
package com.quavaren.push.repository

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quavaren.push.model.Subscription
import com.quavaren.push.model.Topic

@Dao
abstract class TopicDao {
    @get:Query("SELECT * FROM topics WHERE pending = 0 ORDER BY sort_order")
    abstract val all: LiveData<List<Topic>>

    @get:Query("SELECT COUNT(*) FROM topics")
    abstract val count: Int

    @Query("SELECT * FROM topics WHERE topic_id IN (:ids) AND pending = 0")
    abstract fun topicsById(ids: List<String>): List<Topic>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(topics: List<Topic>)

    @Query("DELETE FROM topics")
    abstract fun deleteAll()

    @Query("DELETE FROM topics WHERE topic_id NOT IN (:topicIds)")
    abstract fun deleteMissing(topicIds: List<String>)

    /**
     * Carry the subscription statuses of existing topics over to [topics], store them
     * and delete topics that are no longer present; an empty list deletes all topics
     */
    open fun updateAll(topics: List<Topic>) {
        if (topics.isNotEmpty()) {
            val ids = topics.map { it.topicId }
            // Only non-pending stored rows are looked up, so a pending row's status is not carried
            // over.
            val previous = topicsById(ids).associateBy { it.topicId }
            // For incoming A and B with A stored as subscribed, A becomes A.withSubscribed(true)
            // and B is kept as given.
            val updates = topics.map { topic ->
                previous[topic.topicId]?.let {
                    topic.withSubscribed(it.isSubscribed)
                } ?: topic
            }
            insertAll(updates)
            // Runs after the insert, so a stored C that is absent from A and B is deleted.
            deleteMissing(ids)
        } else {
            deleteAll()
        }
    }

    /**
     * Merge the subscription statuses of [subscriptions]
     */
    open fun updateSubscriptions(subscriptions: List<Subscription>) {
        // Each entry is a separate UPDATE; an id with no matching row changes nothing.
        subscriptions.forEach {
            updateSubscription(
                topicId = it.topicId,
                subscribed = if (it.isSubscribed) 1 else 0
            )
        }
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updatePendingTopics(topics: List<Topic>)

    @get:Query("SELECT COUNT(*) FROM topics WHERE pending = 1")
    abstract val pendingCount: Int

    /**
     * Marks every pending row as settled and copies its subscribed value into pending_subscribed.
     */
    @Query("UPDATE topics SET pending = 0, pending_subscribed = subscribed WHERE pending = 1")
    abstract fun clearPendingSubscriptions()

    @Query("UPDATE topics SET subscribed = :subscribed WHERE topic_id = :topicId")
    abstract fun updateSubscription(topicId: String, subscribed: Int)
}
