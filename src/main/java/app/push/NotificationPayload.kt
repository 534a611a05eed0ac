package app.push

import org.json.JSONObject

// One push as PushNotifier shows it. Absent text fields are empty strings.
data class NotificationPayload(
    val channel: Channel,
    val title: String,
    val body: String,
    val senderName: String,
    val senderId: String,
    val conversationId: String,
    val notificationId: String,
    val avatarUrl: String,
    val timestamp: Long?
) {
    fun isConversation(): Boolean = conversationId.isNotEmpty()

    // One tag per conversation; otherwise the notification id, or the channel's id.
    fun tag(): String = when {
        isConversation() -> "conversation_$conversationId"
        notificationId.isNotEmpty() -> notificationId
        else -> channel.id
    }

    // The keys are the ones that fromData reads; a missing timestamp is left out.
    fun toJson(): String = JSONObject()
        .put("channel", channel.id)
        .put("title", title)
        .put("body", body)
        .put("sender_name", senderName)
        .put("sender_id", senderId)
        .put("conversation_id", conversationId)
        .put("notification_id", notificationId)
        .put("avatar_url", avatarUrl)
        .put("timestamp", timestamp)
        .toString()

    companion object {
        // Builds the payload from a push's data map; null when it has neither title nor body.
        fun fromData(data: Map<String, String>): NotificationPayload? {
            val title = data["title"].orEmpty()
            val body = data["body"].orEmpty()
            if (title.isEmpty() && body.isEmpty()) return null
            return NotificationPayload(
                channel = Channel.values().firstOrNull { it.id == data["channel"] } ?: Channel.GENERAL,
                title = title,
                body = body,
                senderName = data["sender_name"].orEmpty(),
                senderId = data["sender_id"].orEmpty(),
                conversationId = data["conversation_id"].orEmpty(),
                notificationId = data["notification_id"].orEmpty(),
                avatarUrl = data["avatar_url"].orEmpty(),
                timestamp = data["timestamp"]?.toLongOrNull()
            )
        }
    }
}
