/*
 * Builds and posts push notifications. A payload gets either a conversation layout (messaging
 * style, reply action, sharing shortcut) or a plain big-text layout. showNotification assembles
 * and posts the notification. refreshNotification reposts a still-visible conversation after a
 * local reply, reloading the payload JSON that showNotification saved under the tag in
 * "alochi_push_conv_state" and the avatar already on disk. Companion helpers fetch, cache,
 * downsample and circle-crop avatars under cacheDir/push_avatars. They also restore the style of a
 * posted notification so new messages extend its history, and keep a short queue of pending
 * actions in preferences.
 */
package app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.app.newMessagingStyle
import androidx.core.app.restoreFrom
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import model.ReplyInfo

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Timer
import java.util.UUID

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

import uz.alochi.alochi_app.MainActivity
import uz.alochi.alochi_app.R
import uz.alochi.alochi_app.push.PushActionReceiver

/**
 * Holds no fields; state lives in the notification manager, shared preferences and the avatar
 * cache directory, so any instance sees the same data.
 */
class PushNotifier {

    /**
     * A null reply means an incoming message; a non-null reply means reposting after the user
     * answered. bitmap is an already circled avatar, or null to use the drawn placeholder.
     */
    fun showNotification(
        context: Context,
        payload: NotificationPayload,
        bitmap: Bitmap?,
        reply: ReplyInfo?
    ) {
        // Runs before building, because on Android 8 and later a notification posted to a channel
        // that does not exist is not shown.
        NotificationChannels.create(context)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Tag plus id identify a posted notification, so a conversation and a plain notification
        // with the same tag do not replace each other; refreshNotification looks up 10769 directly
        // and must stay in step with this choice.
        val notificationId = if (payload.isConversation()) 10769 else 10770
        val tag = payload.tag()
        val builder = NotificationCompat.Builder(context, payload.channel.id)
        builder.setSmallIcon(R.drawable.ic_stat_notify)
        builder.setColor(context.getColor(R.color.ic_launcher_background))
        builder.setAutoCancel(true)
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // With CLEAR_TOP and SINGLE_TOP, a running MainActivity at the top receives the intent
            // as a new intent instead of being stacked again.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notification_payload", payload.toJson())
        }
        // The tag hash as request code gives each tag its own PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the newest payload extra when one already exists for that
        // tag.
        val launchPendingIntent = PendingIntent.getActivity(
            context,
            payload.tag().hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(launchPendingIntent)
        // A reply repost uses the current time so the notification sorts as fresh; otherwise the
        // payload timestamp wins when present.
        val fallbackWhen = payload.timestamp?.takeIf { reply == null } ?: System.currentTimeMillis()
        builder.setWhen(fallbackWhen)
        builder.setShowWhen(true)

        // For non-general channels the lock screen shows only this public copy, which has the app
        // name and a generic body, so sender and message text stay hidden.
        if (payload.channel != Channel.GENERAL) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            val publicBuilder = NotificationCompat.Builder(context, payload.channel.id)
            publicBuilder.setSmallIcon(R.drawable.ic_stat_notify)
            publicBuilder.setColor(context.getColor(R.color.ic_launcher_background))
            val appName = context.applicationInfo.loadLabel(context.packageManager)
            publicBuilder.setContentTitle(appName)
            val publicText = AppStrings.get(context, "public_body")
            publicBuilder.setContentText(publicText)
            builder.setPublicVersion(publicBuilder.build())
        }

        if (payload.isConversation()) {
            val selfName = AppStrings.get(context, "self_name")
            // The user's own side of the conversation; replies are added as messages from this
            // person.
            val selfPerson = Person.Builder().apply {
                setName(selfName)
                setIcon(null)
                setUri(null)
                setKey("self")
                setBot(false)
                setImportant(false)
            }.build()

            val avatarBitmap = bitmap ?: createPlaceholderAvatar(context)
            val avatarIcon = IconCompat.createWithBitmap(avatarBitmap)
            // Falls back step by step: empty senderName and title "Math" gives "Math"; if both are
            // empty the tag is used.
            val displayName = payload.senderName.ifEmpty { payload.title }.ifEmpty { payload.tag() }
            // The key separates senders inside the messaging style, so a missing senderId falls
            // back to the tag to keep it non-empty.
            val senderKey = payload.senderId.ifEmpty { payload.tag() }
            val sender = Person.Builder().apply {
                setName(displayName)
                setIcon(avatarIcon)
                setUri(null)
                setKey(senderKey)
                setBot(false)
                setImportant(true)
            }.build()

            // Finds the notification currently shown for this conversation so its message history
            // can be carried forward rather than lost on repost.
            val existingNotification = notificationManager.activeNotifications.firstOrNull {
                it.tag == tag && it.id == notificationId
            }?.notification
            // A restored non-messaging style, or none, fails the cast and a fresh style with
            // selfPerson is started; a restored style keeps its own stored user.
            val existingStyle = existingNotification?.extras?.let { parseExistingStyle(it) }
            val style = (existingStyle as? NotificationCompat.MessagingStyle)
                ?: NotificationCompat.MessagingStyle(selfPerson)

            if (reply == null) {
                // messages is the style's live list, so adding to it changes the style directly.
                val messages = style.messages
                messages.add(
                    NotificationCompat.MessagingStyle.Message(
                        payload.body,
                        payload.timestamp ?: System.currentTimeMillis(),
                        sender
                    )
                )
                // Only one message is added per call, so dropping the oldest keeps a full history
                // at the library's retention cap.
                if (messages.size > NotificationCompat.MessagingStyle.MAXIMUM_RETAINED_MESSAGES) {
                    messages.removeAt(0)
                }
            } else {
                // An empty reply adds nothing but still reposts, which lets the pending note below
                // change without a new bubble.
                if (reply.text.isNotEmpty()) {
                    val messages = style.messages
                    messages.add(
                        NotificationCompat.MessagingStyle.Message(
                            reply.text,
                            System.currentTimeMillis(),
                            selfPerson
                        )
                    )
                    if (messages.size > NotificationCompat.MessagingStyle.MAXIMUM_RETAINED_MESSAGES) {
                        messages.removeAt(0)
                    }
                }
                // Keeps the repost after a reply from sounding or vibrating again.
                builder.setOnlyAlertOnce(true)
                if (reply.pending) {
                    builder.setSubText(AppStrings.get(context, "reply_pending_note"))
                }
            }

            builder.setStyle(style)
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
            // Same fallback as the person icon, but drawn a second time, so the two placeholders
            // are separate bitmaps.
            builder.setLargeIcon(bitmap ?: createPlaceholderAvatar(context))
            // Shortcut id and locus id both equal the tag, matching the dynamic shortcut pushed
            // below so the system ties the notification to that conversation.
            builder.setShortcutId(tag)
            builder.setLocusId(LocusIdCompat(tag))

            // PushActionReceiver reads the typed text back under this same key.
            val replyInput = RemoteInput.Builder(PushActionReceiver.KEY_TEXT_REPLY)
                .setLabel(AppStrings.get(context, "reply_hint"))
                .build()
            val replyIntent = Intent(context, PushActionReceiver::class.java)
                .setAction("uz.alochi.alochi_app.push.REPLY")
                .putExtra("push_tag", payload.tag())
                .putExtra("push_conversation_id", payload.conversationId)
            // Must be mutable because the system writes the RemoteInput result into this intent;
            // sharing the tag hash with the launch intent is harmless since activity and broadcast
            // PendingIntents are kept apart.
            val replyPendingIntent = PendingIntent.getBroadcast(
                context,
                payload.tag().hashCode(),
                replyIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val replyAction = NotificationCompat.Action.Builder(
                null,
                AppStrings.get(context, "action_reply"),
                replyPendingIntent
            ).apply {
                addRemoteInput(replyInput)
                setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                setShowsUserInterface(false)
                // The device must be unlocked before the reply is delivered to the receiver.
                setAuthenticationRequired(true)
                setAllowGeneratedReplies(true)
            }.build()
            builder.addAction(replyAction)

            // Shortcut and saved state are only written for incoming messages; a reply repost
            // reuses what the first post stored.
            if (reply == null) {
                try {
                    val messageIntent = Intent(context, MainActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("notification_payload", payload.toJson())
                    // build() throws when the shortcut has no label or no intent.
                    val shortcut = ShortcutInfoCompat.Builder(context, tag).apply {
                        setLongLived(true)
                        setShortLabel(payload.senderName
                            .ifEmpty { payload.title }
                            .ifEmpty { tag })
                        setPersons(arrayOf(sender))
                        setIcon(avatarIcon)
                        setIntents(arrayOf(messageIntent))
                    }.build()
                    // Adds or updates the shortcut with id tag; when the dynamic shortcut limit is
                    // reached the system may drop an older one.
                    ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)

                    // The read, add and write of the id set run under this instance's lock so two
                    // calls on the same instance do not drop each other's tag; ids + tag builds a
                    // new set instead of editing the one preferences returned.
                    synchronized(this) {
                        val prefs = context.getSharedPreferences("alochi_push_shortcuts", Context.MODE_PRIVATE)
                        val ids = prefs.getStringSet("ids", emptySet()).orEmpty()
                        prefs.edit().putStringSet("ids", ids + tag).apply()
                    }
                } catch (_: Exception) {
                }
                // Stores the payload JSON under the tag for refreshNotification; it sits outside
                // the try so it is saved even when the shortcut step fails.
                context.getSharedPreferences("alochi_push_conv_state", Context.MODE_PRIVATE)
                    .edit().putString(tag, payload.toJson()).apply()
            }
        } else {
            // Plain notifications expand to the full body via BigTextStyle; an empty title uses
            // the localized default.
            val title = if (payload.title.isEmpty()) AppStrings.get(context, "default_title") else payload.title
            builder.setContentTitle(title)
            builder.setContentText(payload.body)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(payload.body))
        }

        // The mark-read action is offered only when the payload carries a server notification id,
        // which the receiver gets as push_notification_id.
        if (payload.notificationId.isNotEmpty()) {
            val markReadIntent = Intent(context, PushActionReceiver::class.java)
                .setAction("uz.alochi.alochi_app.push.MARK_READ")
                .putExtra("push_tag", payload.tag())
                .putExtra("push_notification_id", payload.notificationId)
            // Request code is the tag hash plus one, distinct from the reply broadcast; immutable
            // because nothing needs to be filled in.
            val markReadPendingIntent = PendingIntent.getBroadcast(
                context,
                payload.tag().hashCode() + 1,
                markReadIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val markReadAction = NotificationCompat.Action.Builder(
                null,
                AppStrings.get(context, "action_mark_read"),
                markReadPendingIntent
            ).apply {
                setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                setShowsUserInterface(false)
            }.build()
            builder.addAction(markReadAction)
        }

        // Posting with the same tag and id replaces the earlier notification in place.
        notificationManager.notify(tag, notificationId, builder.build())
    }

    /**
     * Rebuilds a conversation after a local reply with the saved payload and ReplyInfo; it returns
     * without posting when the notification is gone, no payload was saved, or parsing fails.
     */
    fun refreshNotification(
        context: Context,
        tag: String,
        localMessageText: String,
        isPending: Boolean
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Checked first so a notification the user already dismissed is not brought back.
        nm.activeNotifications.firstOrNull {
            it.tag == tag && it.id == 10769
        } ?: return

        val sp = context.getSharedPreferences("alochi_push_conv_state", Context.MODE_PRIVATE)
        val payloadRaw = sp.getString(tag, null) ?: return
        val data = try {
            val json = JSONObject(payloadRaw)
            // Every key is read with optString, so all values reach fromData as strings; a null
            // result also ends the call.
            NotificationPayload.fromData(json.keys().asSequence().associateWith { json.optString(it) })
        } catch (_: Exception) {
            return
        } ?: return

        val avatarUrl = data.avatarUrl
        // Only the disk cache is read here, with no network call; a missing or unreadable file
        // yields null and the placeholder is drawn.
        val bitmap = if (avatarUrl.isNotEmpty() && isAvatarUrl(avatarUrl)) {
            val file = File(File(context.cacheDir, "push_avatars"), avatarFileName(avatarUrl))
            try {
                if (file.exists()) decodeSampled(file.readBytes())?.let { toCircle(it) } else null
            } catch (_: Exception) { null }
        } else null

        showNotification(context, data, bitmap, ReplyInfo(localMessageText, isPending))
    }

    companion object {
        val shared = PushNotifier()
        val fallback = PushNotifier()

        /**
         * Cache first: a file younger than 24 hours is decoded and returned; otherwise, or if that
         * decode fails, the URL is downloaded and the bytes are written only when they decode. Any
         * exception gives null.
         */
        fun loadAvatar(ctx: Context, url: String): Bitmap? {
            val retryCutoffMs = 24L * 60 * 60 * 1000
            if (!isAvatarUrl(url)) return null
            val dir = File(ctx.cacheDir, "push_avatars").also { it.mkdirs() }
            val file = File(dir, avatarFileName(url))
            return try {
                if (file.exists() && System.currentTimeMillis() - file.lastModified() < retryCutoffMs)
                    // This return leaves loadAvatar itself, skipping the download.
                    decodeSampled(file.readBytes())?.let { return toCircle(it) }
                fetchBytes(url)?.let { b ->
                    decodeSampled(b)?.also { _ ->
                        file.writeBytes(b)
                        trimAvatarCache(dir)
                    }?.let(::toCircle)
                }
            } catch (_: Exception) { null }
        }

        fun isAvatarUrl(url: String): Boolean {
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            val host = uri.host?.lowercase() ?: return false
            return uri.scheme == "https" && uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port == 443) && (host == "school.example" || host.endsWith(".school.example"))
        }

        /**
         * Each connect or read waits at most 2.5 s, while the daemon timer runs ConnectionWatchdog
         * at 6 s and is cancelled in finally. Redirects are not followed, so a 3xx response
         * returns null and the host check above cannot be bypassed.
         */
        fun fetchBytes(url: String): ByteArray? {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 2500
            connection.readTimeout = 2500
            connection.instanceFollowRedirects = false
            val watchdog = Timer(true).apply {
                schedule(ConnectionWatchdog(connection), 6000)
            }
            try {
                // An unknown length (-1) passes this check; the loop below enforces the
                // 1,000,000-byte limit as data arrives.
                if (connection.responseCode != 200 || connection.contentLength > 1_000_000) return null
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                connection.inputStream.use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        // Returning inside use still closes the stream, and finally then
                        // disconnects.
                        if (read < 0) return output.toByteArray()
                        output.write(buffer, 0, read)
                        if (output.size() > 1_000_000) return null
                    }
                }
            } finally {
                watchdog.cancel()
                connection.disconnect()
            }
        }

        /**
         * The first pass reads only dimensions. The sample doubles while both halved sides stay at
         * least 192: 1000x800 goes 1 to 2 to 4, then stops at 125, decoding 250x200.
         */
        fun decodeSampled(bytes: ByteArray): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= 192 && bounds.outHeight / (sample * 2) >= 192)
                sample *= 2
            return BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }
            )
        }

        /**
         * Crops to a centered square of the shorter side: an opaque circle is drawn first, and
         * SRC_IN keeps image pixels only inside it. For 250x200, size is 200 and the x offset is
         * -25.
         */
        fun toCircle(bitmap: Bitmap): Bitmap {
            val size = min(bitmap.width, bitmap.height)
            val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(
                bitmap,
                (size - bitmap.width) / 2f,
                (size - bitmap.height) / 2f,
                paint
            )
            return output
        }

        /**
         * Draws a 192-pixel launcher-colored disc with a white head and a shoulder oval that runs
         * past the bottom edge; toCircle then clips it round.
         */
        fun createPlaceholderAvatar(ctx: Context): Bitmap {
            val size = 192
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            paint.color = ctx.getColor(R.color.ic_launcher_background)
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

            paint.color = android.graphics.Color.WHITE
            canvas.drawCircle(size / 2f, size * 0.38f, size * 0.17f, paint)
            canvas.drawOval(
                RectF(size * 0.22f, size * 0.60f, size * 0.78f, size * 1.10f),
                paint
            )

            return toCircle(bitmap)
        }

        /**
         * Upper bound on files kept by trimAvatarCache.
         */
        private const val CACHED_AVATARS = 50

        // Restores the style of an already posted notification, as the compat library would
        private fun parseExistingStyle(extras: Bundle): NotificationCompat.Style? {
            // Tries the compat template marker first, then platform extras keys, then the platform
            // template class name; ProgressStyle by platform template is only matched on SDK 36
            // and later.
            val style: NotificationCompat.Style = when (extras.getString("androidx.core.app.extra.COMPAT_TEMPLATE")) {
                "androidx.core.app.NotificationCompat\$ProgressStyle" -> NotificationCompat.ProgressStyle()
                "androidx.core.app.NotificationCompat\$DecoratedCustomViewStyle" -> NotificationCompat.DecoratedCustomViewStyle()
                "androidx.core.app.NotificationCompat\$BigPictureStyle" -> NotificationCompat.BigPictureStyle()
                "androidx.core.app.NotificationCompat\$CallStyle" -> NotificationCompat.CallStyle()
                "androidx.core.app.NotificationCompat\$InboxStyle" -> NotificationCompat.InboxStyle()
                "androidx.core.app.NotificationCompat\$BigTextStyle" -> NotificationCompat.BigTextStyle()
                "androidx.core.app.NotificationCompat\$MessagingStyle" -> newMessagingStyle()
                else -> null
            } ?: when {
                extras.containsKey(Notification.EXTRA_SELF_DISPLAY_NAME) ||
                    extras.containsKey("android.messagingStyleUser") -> newMessagingStyle()
                extras.containsKey(Notification.EXTRA_PICTURE) ||
                    extras.containsKey(Notification.EXTRA_PICTURE_ICON) -> NotificationCompat.BigPictureStyle()
                extras.containsKey(Notification.EXTRA_BIG_TEXT) -> NotificationCompat.BigTextStyle()
                extras.containsKey(Notification.EXTRA_TEXT_LINES) -> NotificationCompat.InboxStyle()
                extras.containsKey(Notification.EXTRA_CALL_TYPE) -> NotificationCompat.CallStyle()
                extras.containsKey("android.progressSegments") ||
                    extras.containsKey("android.progressPoints") -> NotificationCompat.ProgressStyle()
                else -> extras.getString(Notification.EXTRA_TEMPLATE)?.let { template ->
                    when {
                        template == Notification.BigPictureStyle::class.java.name -> NotificationCompat.BigPictureStyle()
                        template == Notification.BigTextStyle::class.java.name -> NotificationCompat.BigTextStyle()
                        template == Notification.InboxStyle::class.java.name -> NotificationCompat.InboxStyle()
                        Build.VERSION.SDK_INT >= 36 &&
                            template == "android.app.Notification\$ProgressStyle" -> NotificationCompat.ProgressStyle()
                        template == Notification.MessagingStyle::class.java.name -> newMessagingStyle()
                        template == Notification.DecoratedCustomViewStyle::class.java.name -> NotificationCompat.DecoratedCustomViewStyle()
                        else -> null
                    }
                }
            } ?: return null
            // restoreFrom can throw ClassCastException when extras hold unexpected types; null
            // then lets the caller start a fresh style.
            return try {
                style.restoreFrom(extras)
                style
            } catch (_: ClassCastException) {
                null
            }
        }

        /**
         * SHA-1 of the URL as 40 lowercase hex characters, giving a fixed-length file name with no
         * path characters.
         */
        fun avatarFileName(url: String): String =
            MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Sorted newest first, a file is deleted if its index is 50 or more or it is older than 7
         * days: with 60 fresh files, indexes 50 to 59 go.
         */
        fun trimAvatarCache(dir: File) {
            val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            dir.listFiles()?.sortedByDescending { it.lastModified() }?.forEachIndexed { index, file ->
                if (index >= CACHED_AVATARS || file.lastModified() < cutoff) file.delete()
            }
        }

        /**
         * Adds id and created_at to the caller's object, appends it to the unexpired entries and
         * keeps only the last 50 before saving; returns the new id.
         */
        fun enqueuePending(context: Context, action: JSONObject): String {
            val id = UUID.randomUUID().toString()
            action.put("id", id).put("created_at", System.currentTimeMillis())
            val pending = (loadPending(context) + action).takeLast(50)
            context.getSharedPreferences("alochi_push_pending", Context.MODE_PRIVATE)
                .edit().putString("actions", JSONArray(pending).toString()).apply()
            return id
        }

        /**
         * Entries 24 hours old or more are filtered out, and one without created_at counts as new;
         * filtered entries stay stored until the next enqueue rewrites the list. Corrupt JSON
         * gives an empty list.
         */
        fun loadPending(context: Context): List<JSONObject> {
            val raw = context.getSharedPreferences("alochi_push_pending", Context.MODE_PRIVATE)
                .getString("actions", null) ?: return emptyList()
            val now = System.currentTimeMillis()
            return try {
                val array = JSONArray(raw)
                (0 until array.length()).map(array::getJSONObject)
                    .filter { now - it.optLong("created_at", now) < 86_400_000L }
            } catch (_: Exception) {
                emptyList()
            }
        }

    }
}
