/*
 * Hosts the Flutter UI and wires the installer into the engine. A single InstallerPlugin serves
 * both the method channel for calls and the event channel for progress, and it gets a weak handle
 * on this activity.
 */
package uz.alochi.alochi_app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import installer.InstallerPlugin

import java.lang.ref.WeakReference

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // One plugin answers the installer's calls and streams its progress.
        val installer = InstallerPlugin(applicationContext)
        MethodChannel(messenger, INSTALLER_CHANNEL).setMethodCallHandler(installer)
        EventChannel(messenger, INSTALLER_EVENTS).setStreamHandler(installer)
        // The reference is weak, so the plugin, which was built on the application context, does
        // not keep a finished activity alive.
        installer.activityRef = WeakReference(this)
    }

    companion object {
        const val INSTALLER_CHANNEL = "app/installer"
        const val INSTALLER_EVENTS = "app/installer/events"
    }
}
