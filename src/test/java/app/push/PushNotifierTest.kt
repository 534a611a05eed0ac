/*
 * Robolectric tests of the push path end to end. Each test feeds a data map through
 * PushMessagingService and reads back what NotificationManager holds under a tag and id. It then
 * fires the notification's own action PendingIntents so that PushActionReceiver runs. Helpers
 * build c1 conversation messages, find posted notifications and their message texts, and read the
 * pending-action queue. Other tests call PushNotifier's avatar, download, cache and queue helpers
 * directly, against the app cache directory, shared preferences and a local HTTP server.
 */
package app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper

import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import uz.alochi.alochi_app.MainActivity
import uz.alochi.alochi_app.R
import uz.alochi.alochi_app.push.PushActionReceiver
import uz.alochi.alochi_app.push.PushMessagingService

// Pushes go in through the messaging service; actions come back through the receiver.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushNotifierTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Notifications are read back from this manager's activeNotifications, which the shadow fills
     * as the code posts.
     */
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * This is the tag that NotificationPayload.tag gives a push with conversation_id c1.
     */
    private val conversationTag = "conversation_c1"

    /**
     * A fresh service instance is set up for each push, so nothing held in a service object
     * carries from one push to the next.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(PushMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf(*data)))

    /**
     * The body also forms the notification id, so "Hello" gives nHello and each message has its
     * own id.
     */
    private fun message(body: String) = push(
        "channel" to "messages", "conversation_id" to "c1", "title" to "Ann", "body" to body,
        "sender_name" to "Ann", "sender_id" to "u1", "notification_id" to "n$body"
    )

    /**
     * Returns null when nothing active matches both tag and id; tests use this to check that a
     * notification was cancelled or never posted.
     */
    private fun posted(tag: String, id: Int): Notification? =
        notificationManager.activeNotifications.firstOrNull { it.tag == tag && it.id == id }?.notification

    /**
     * Reads the MessagingStyle messages stored in the extras. Each entry is a Bundle with "text"
     * and "sender" keys, and the !! fail the test when there are none.
     */
    private fun texts(notification: Notification?) =
        notification!!.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.map { (it as Bundle).getCharSequence("text").toString() }

    // Taps the notification's action, with typed text for a reply.
    private fun tap(notification: Notification, semanticAction: Int, typed: String? = null) {
        // single fails the test unless exactly one action carries that semantic action.
        val action = notification.actions.single { it.semanticAction == semanticAction }
        val fillIn = Intent()
        if (typed != null) {
            // Puts the typed text into the fill-in intent under the receiver's key, the way the
            // system does for a RemoteInput.
            RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, Bundle().apply { putCharSequence(PushActionReceiver.KEY_TEXT_REPLY, typed) })
        }
        // The fill-in is merged into the action's PendingIntent. The broadcast reaches
        // PushActionReceiver only once the main looper is idled on the next line.
        action.actionIntent.send(app, 0, fillIn)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the queued actions as PushNotifier stores them, oldest first.
     */
    private fun pending() = PushNotifier.loadPending(app)

    @Test
    fun postsPlainPush() {
        // With no channel key the payload falls back to GENERAL. With no conversation id, the tag
        // is the notification id n1.
        push("title" to "Hi", "body" to "Body", "notification_id" to "n1")
        // Plain pushes are found under id 10770; conversations are found under 10769.
        val notification = posted("n1", 10770)!!
        assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(R.drawable.ic_stat_notify, notification.smallIcon.resId)
        assertEquals(app.getColor(R.color.ic_launcher_background), notification.color)
        // The content intent opens MainActivity and carries the whole payload as JSON under
        // notification_payload.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("n1", JSONObject(open.getStringExtra("notification_payload")!!).getString("notification_id"))
        // A plain push with a notification id gets exactly one action, mark-as-read.
        assertEquals(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ, notification.actions.single().semanticAction)
        // On GENERAL nothing is hidden on the lock screen.
        assertNull(notification.publicVersion)
    }

    @Test
    fun usesDefaultTitleAndHidesOtherChannelsOnLockScreen() {
        push("channel" to "messages", "body" to "Body")
        // With neither a conversation id nor a notification id, the tag falls back to the
        // channel's id, "messages".
        val notification = posted("messages", 10770)!!
        // A body without a title gets default_title, and this push carries no actions at all.
        assertEquals(app.getString(R.string.default_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(notification.actions.isNullOrEmpty())
        // Off GENERAL, the lock screen shows a public version with the app name and a generic body
        // instead of the message.
        val public = notification.publicVersion!!.extras
        assertEquals(app.getString(R.string.app_name), public.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(app.getString(R.string.public_body), public.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Neither title nor body: nothing is posted.
        push("channel" to "general", "notification_id" to "n2")
        assertNull(posted("n2", 10770))
    }

    @Test
    fun postsConversationAndAppendsMessages() {
        message("Hello")
        // A conversation posts under its conversation tag and id 10769, with the message category.
        var notification = posted(conversationTag, 10769)!!
        assertEquals(Notification.CATEGORY_MESSAGE, notification.category)
        // The shortcut id equals the tag, which ties the notification to the dynamic shortcut
        // checked below.
        assertEquals(conversationTag, notification.shortcutId)
        // A large icon is present even though this push has no avatar_url.
        assertNotNull(notification.getLargeIcon())
        assertEquals(listOf("Hello"), texts(notification))
        val shortcuts = (app.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager).dynamicShortcuts
        assertEquals(listOf(conversationTag), shortcuts.map { it.id })
        // Shortcut ids are also kept in the alochi_push_shortcuts preferences, and the
        // conversation's state is saved under its tag in alochi_push_conv_state.
        assertEquals(setOf(conversationTag), app.getSharedPreferences("alochi_push_shortcuts", 0).getStringSet("ids", null))
        val saved = app.getSharedPreferences("alochi_push_conv_state", 0).getString(conversationTag, null)!!
        assertEquals("c1", JSONObject(saved).getString("conversation_id"))

        // A second message to the same tag replaces the notification and appends to the earlier
        // history instead of starting over.
        message("Again")
        notification = posted(conversationTag, 10769)!!
        assertEquals(listOf("Hello", "Again"), texts(notification))
        assertEquals("Ann", (notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!![1] as Bundle).getCharSequence("sender").toString())
    }

    @Test
    fun keepsTheNewest25Messages() {
        // After 30 messages the first five are dropped, so m6 through m30 remain in order.
        for (i in 1..30) message("m$i")
        assertEquals((6..30).map { "m$it" }, texts(posted(conversationTag, 10769)))
    }

    @Test
    fun addsReplyWithoutAlertingAndQueuesIt() {
        message("Hello")
        // The reply goes through the receiver, which both queues the reply and redraws the
        // conversation.
        tap(posted(conversationTag, 10769)!!, Notification.Action.SEMANTIC_ACTION_REPLY, "Thanks")
        val notification = posted(conversationTag, 10769)!!
        assertEquals(listOf("Hello", "Thanks"), texts(notification))
        assertEquals(app.getString(R.string.reply_pending_note), notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        // FLAG_ONLY_ALERT_ONCE keeps the redrawn notification from alerting again.
        assertTrue(notification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
        val reply = pending().single()
        assertEquals(listOf("reply", "c1", "Thanks"), listOf(reply.getString("type"), reply.getString("conversation_id"), reply.getString("text")))

        // An empty reply adds no message.
        tap(notification, Notification.Action.SEMANTIC_ACTION_REPLY, "")
        assertEquals(listOf("Hello", "Thanks"), texts(posted(conversationTag, 10769)))
    }

    @Test
    fun doesNotReviveDismissedConversation() {
        message("Hello")
        val notification = posted(conversationTag, 10769)!!
        // The notification is dismissed before the reply arrives, so the refresh finds nothing
        // active and must leave it gone.
        notificationManager.cancel(conversationTag, 10769)
        tap(notification, Notification.Action.SEMANTIC_ACTION_REPLY, "Late")
        assertNull(posted(conversationTag, 10769))
    }

    @Test
    fun marksReadAndClears() {
        push("title" to "Hi", "body" to "Body", "notification_id" to "n1")
        // Mark-as-read cancels the plain notification and queues a mark_read entry carrying its
        // notification id.
        tap(posted("n1", 10770)!!, Notification.Action.SEMANTIC_ACTION_MARK_AS_READ)
        assertNull(posted("n1", 10770))
        val markRead = pending().single()
        assertEquals(listOf("mark_read", "n1"), listOf(markRead.getString("type"), markRead.getString("notification_id")))
    }

    @Test
    fun acceptsOnlyAllowedAvatarUrls() {
        // These pass: https on school.example or one of its subdomains, on the default port, with
        // no user info, matching the host without regard to case. A look-alike host either ending
        // or starting with the name is refused.
        assertTrue(PushNotifier.isAvatarUrl("https://school.example/a.png"))
        assertTrue(PushNotifier.isAvatarUrl("https://CDN.School.Example:443/a.png"))
        assertFalse(PushNotifier.isAvatarUrl("http://school.example/a.png"))
        assertFalse(PushNotifier.isAvatarUrl("https://user@school.example/a.png"))
        assertFalse(PushNotifier.isAvatarUrl("https://school.example:8443/a.png"))
        assertFalse(PushNotifier.isAvatarUrl("https://evilschool.example/a.png"))
        assertFalse(PushNotifier.isAvatarUrl("https://school.example.evil/a.png"))
        // loadAvatar returns null for a URL that the check refuses.
        assertNull(PushNotifier.loadAvatar(app, "http://school.example/a.png"))
    }

    @Test
    fun loadsAvatarFromFreshCacheOnlyAndRounds() {
        val url = "https://school.example/ann.png"
        // The file name comes from avatarFileName, so the test plants the very file that
        // loadAvatar looks for.
        val file = File(File(app.cacheDir, "push_avatars").apply { mkdirs() }, PushNotifier.avatarFileName(url))
        file.writeBytes(png(200, 100))
        // The host can't be reached, so a bitmap can only come from the cache.
        val avatar = PushNotifier.loadAvatar(app, url)!!
        // A 200 by 100 image comes back 100 wide. The transparent corner and opaque centre show it
        // was cut to a circle.
        assertEquals(100, avatar.width)
        assertEquals(0, Color.alpha(avatar.getPixel(0, 0)))
        assertEquals(255, Color.alpha(avatar.getPixel(50, 50)))
        // At 25 hours old the cached file is no longer used, and with no reachable host the result
        // is null.
        file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000)
        assertNull(PushNotifier.loadAvatar(app, url))

        // The avatar of a conversation push is loaded by the service and shown.
        file.setLastModified(System.currentTimeMillis())
        // No channel is given, but the conversation id alone makes this a conversation
        // notification tagged conversation_c2.
        push("conversation_id" to "c2", "body" to "Hi", "avatar_url" to url)
        val shown = (posted("conversation_c2", 10769)!!.getLargeIcon().loadDrawable(app) as BitmapDrawable).bitmap
        // Red at the centre shows that the cached image became the large icon.
        assertEquals(Color.RED, shown.getPixel(shown.width / 2, shown.height / 2))
    }

    @Test
    fun fetchesWithinTheSizeLimit() {
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = ByteArray(if (exchange.requestURI.path == "/big") 1_000_001 else 1_000)
            // The chunked reply has no declared length, so the limit applies while reading.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/gone") 404 else 200, if (exchange.requestURI.query == "chunked") 0 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals(1_000, PushNotifier.fetchBytes("$base/small")!!.size)
            // A declared length just over a million bytes is refused, while 1,000 bytes is
            // accepted.
            assertNull(PushNotifier.fetchBytes("$base/big"))
            assertNull(PushNotifier.fetchBytes("$base/big?chunked"))
            // A 404 gives null, even though a body is sent.
            assertNull(PushNotifier.fetchBytes("$base/gone"))
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun trimsAvatarCache() {
        val now = System.currentTimeMillis()
        // Files made i minutes ago, or days ago when given.
        fun cache(name: String, count: Int, days: Int = 0) = File(app.cacheDir, name).apply {
            mkdirs()
            // f0 is the newest file, and each later file is one minute older.
            for (i in 0 until count) File(this, "f$i").apply { writeText("x"); setLastModified(now - i * 60_000L) }
            if (days > 0) File(this, "old").apply { writeText("x"); setLastModified(now - days * 86_400_000L) }
            // Trims the directory in place; each assertion then checks the set of names that
            // remain.
            PushNotifier.trimAvatarCache(this)
        }.list()!!.toSet()
        // Of 52 recent files, the two oldest, f50 and f51, are removed, leaving 50.
        assertEquals((0 until 50).map { "f$it" }.toSet(), cache("full", 52))
        // A six-day-old file survives while the count is under the limit.
        assertEquals(setOf("f0", "f1", "old"), cache("week", 2, days = 6))
        // An eight-day-old file is removed even though only three files exist.
        assertEquals(setOf("f0", "f1"), cache("stale", 2, days = 8))
    }

    @Test
    fun keepsNewest50PendingAndDropsExpired() {
        val first = JSONObject().put("type", "reply")
        // enqueuePending stamps the object it is given with an id and created_at, and it returns
        // that id.
        val id = PushNotifier.enqueuePending(app, first)
        assertEquals(id, first.getString("id"))
        assertTrue(first.has("created_at"))
        // That makes 56 entries in all. The six oldest, including first, are dropped, leaving n
        // from 6 to 55 in order.
        for (i in 1..55) PushNotifier.enqueuePending(app, JSONObject().put("n", i))
        assertEquals((6..55).toList(), pending().map { it.getInt("n") })

        // This entry is one millisecond past a day old, so loadPending drops it. It keeps n 1,
        // which has no created_at.
        val old = JSONObject().put("n", 0).put("created_at", System.currentTimeMillis() - 86_400_001L)
        // Writes the queue's store directly, as a JSON array under "actions". commit finishes the
        // write before pending() reads it.
        app.getSharedPreferences("alochi_push_pending", 0).edit()
            .putString("actions", JSONArray(listOf(old, JSONObject().put("n", 1))).toString()).commit()
        assertEquals(listOf(1), pending().map { it.getInt("n") })
    }

    private fun png(width: Int, height: Int): ByteArray {
        // The image is solid red, so the alpha and colour checks have a known value to test
        // against.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
