package w

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager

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

    // Publishes the shortcut as a dynamic shortcut.
    fun w(context: Context, shortcut: a_2) {
        val info = ShortcutInfo.Builder(shortcut.a, shortcut.b)
            .setShortLabel(shortcut.d!!)
            .setIntents(shortcut.c!!)
            .setIcon(shortcut.e?.icon)
            .setPersons(shortcut.f.orEmpty().map { it.toPlatform() }.toTypedArray())
            .setLongLived(shortcut.g)
            .build()
        (context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager).pushDynamicShortcut(info)
    }
}
