package uz.alochi.alochi_app.push

import app.push.NotificationPayload
import app.push.PushNotifier

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Where a push starts: its data becomes a notification, with the sender's avatar if it has one.
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val payload = NotificationPayload.fromData(message.data) ?: return
        val bitmap = if (payload.avatarUrl.isNotEmpty()) PushNotifier.loadAvatar(this, payload.avatarUrl) else null
        PushNotifier.shared.showNotification(this, payload, bitmap, null)
    }
}
