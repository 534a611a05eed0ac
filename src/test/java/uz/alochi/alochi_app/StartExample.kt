/*
 * Runs the app's Android side under Robolectric with no Dart. It creates the activity, looks up
 * the handler registered under the installer channel and calls it directly. It then hands one
 * data-only push to the messaging service and reads the posted notifications back. Nothing is
 * asserted, and output goes to stdout.
 */
package uz.alochi.alochi_app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import uz.alochi.alochi_app.push.PushMessagingService

// The start: launches MainActivity, calls the installer channel as Dart would, delivers one
// conversation push and prints what came back. Run by the README's start command.
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        // setup() runs onCreate, which builds the engine and calls configureFlutterEngine. This
        // must happen before flutterEngine is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The !! throws if nothing was registered under INSTALLER_CHANNEL.
        val installer = activity.flutterEngine!!.dartExecutor.binaryMessenger.methodHandlers[MainActivity.INSTALLER_CHANNEL]!!
        for (method in listOf("isSupported", "networkInfo")) {
            // Each reply kind prints one line, so success, error and notImplemented all show up.
            installer.onMethodCall(MethodCall(method, null), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method -> error $errorCode")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }

        val data = mapOf(
            "channel" to "messages", "conversation_id" to "42", "title" to "Teacher",
            "sender_name" to "Teacher", "body" to "Homework is due tomorrow"
        )
        // setupService creates the service before the message is delivered.
        Robolectric.setupService(PushMessagingService::class.java).onMessageReceived(RemoteMessage(data))
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (posted in notificationManager.activeNotifications) {
            // orEmpty yields an empty list for notifications without EXTRA_MESSAGES. Each bundle's
            // "sender" and "text" give one line.
            val messages = posted.notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES).orEmpty()
                .map { (it as Bundle).let { m -> "${m.getCharSequence("sender")}: ${m.getCharSequence("text")}" } }
            println("notification ${posted.tag} #${posted.id} on ${posted.notification.channelId}: $messages")
        }
    }
}
