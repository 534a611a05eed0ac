package w

import app.push.Channel
import app.push.NotificationPayload

object c_2 {
    // Builds the payload from a push's data map; null when it has neither title nor body.
    fun l(data: Map<String, String>): NotificationPayload? {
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
