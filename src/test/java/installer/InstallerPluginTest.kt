/*
 * Robolectric tests of the installer as Dart would drive it. A real MainActivity is built, and its
 * method handler and event stream are taken from the engine's messenger. Calls go in as
 * MethodCalls, and Answer records each reply. The package manager shadow stands in for the device:
 * the installed app is at versionCode 5, and archive() describes the update APK. Once a session is
 * committed, the test plays the system by sending the app's INSTALL_STATUS PendingIntent with a
 * status, and runUntil pumps the main looper until a reply arrives.
 */
package installer

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.StatFs

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.security.MessageDigest
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowStatFs

import uz.alochi.alochi_app.MainActivity

// Plays the Dart side: calls MainActivity's installer channel and listens to its events.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerPluginTest.HostSession::class])
class InstallerPluginTest {

    // Robolectric's commit answers at once with no status; here the test sends the outcome.
    @Implements(PackageInstaller.Session::class)
    class HostSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(statusReceiver: IntentSender) {}
    }

    /**
     * Records whichever reply the handler gives; done turns true on any of the three.
     */
    private class Answer : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var done = false

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = errorCode
            done = true
        }

        override fun notImplemented() {
            error = "notImplemented"
            done = true
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use reads the package manager's current installer.
     */
    private val installer get() = app.packageManager.packageInstaller
    private lateinit var activity: Activity
    private lateinit var handler: MethodChannel.MethodCallHandler
    /**
     * Holds every event sent on the stream, in order; progress maps land here.
     */
    private val events = ArrayList<Any?>()
    /**
     * Writes 200,000 bytes of a repeating pattern on first use.
     */
    private val apk by lazy { File(app.cacheDir, "update.apk").apply { writeBytes(ByteArray(200_000) { it.toByte() }) } }
    /**
     * Computes the lowercase 64-character hex digest that install expects by default.
     */
    private val apkSha by lazy {
        MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    }
    /**
     * The installed app and, by default, the archive share this signature; the signature test
     * swaps in a different one.
     */
    private val signer = Signature("a1b2c3")

    @Before
    fun launch() {
        // setup() runs through create and resume, so configureFlutterEngine has registered both
        // channels before they are looked up.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = (activity as MainActivity).flutterEngine!!.dartExecutor.binaryMessenger
        handler = messenger.methodHandlers[MainActivity.INSTALLER_CHANNEL]!!
        // Subscribes to the event stream as Dart would, collecting each event.
        messenger.streamHandlers[MainActivity.INSTALLER_EVENTS]!!.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }
        })
        // The installed app: versionCode 5, signed by signer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // archive() defaults to versionCode 6, one above this.
            longVersionCode = 5
            signingInfo = signing(signer)
        }
    }

    private fun signing(vararg signers: Signature) =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(*signers)) }

    // The host's part: what the package manager reads from the archive.
    private fun archive(packageName: String = app.packageName, versionCode: Long = 6, signer: Signature = this.signer) {
        // Registered for apk.path, so whatever the installer reads from that file gets this info;
        // the APK bytes are not a real package.
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode
            signingInfo = signing(signer)
        })
    }

    /**
     * Calls the handler directly. The Answer is returned at once, but its reply may only arrive
     * later.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) =
        Answer().also { handler.onMethodCall(MethodCall(method, args), it) }

    /**
     * The defaults make a valid call, and tests override one argument to break it.
     */
    private fun install(sha256: String? = apkSha, path: String? = apk.path) =
        call("install", mapOf("path" to path, "sha256" to sha256))

    // Lets the worker thread and the main looper run until done holds.
    private fun runUntil(done: () -> Boolean) {
        // Allows ten seconds before the test fails as timed out.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            // Idling the main looper on each turn lets posted replies and broadcast deliveries
            // run.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun outcome(answer: Answer): Any? {
        runUntil { answer.done }
        // The cast fails the test if the reply is not a map.
        return (answer.value as Map<*, *>)["status"]
    }

    // Runs an install up to its commit and answers the session id awaiting the outcome.
    private fun committed(answer: Answer): Int {
        // Waits until the status receiver is registered, which marks the commit, or until an early
        // reply arrives.
        runUntil { committedReceiver() || answer.done }
        // An early reply means a check rejected the install before commit.
        assertFalse("answered before commit: ${answer.value}", answer.done)
        // Takes the highest session id as this install's session.
        return installer.mySessions.maxOf { it.sessionId }
    }

    private fun committedReceiver() = shadowOf(app).registeredReceivers.any {
        // Looks for a receiver registered for the app's INSTALL_STATUS action.
        it.intentFilter.hasAction(app.packageName + ".INSTALL_STATUS")
    }

    // The installer's outcome, through the app's own status PendingIntent.
    private fun deliver(sessionId: Int, fillIn: Intent) {
        val intent = Intent(app.packageName + ".INSTALL_STATUS").setPackage(app.packageName)
        // Same action, package and request code as the app's status intent. FLAG_NO_CREATE returns
        // that existing PendingIntent, and send merges fillIn's status extras into it.
        PendingIntent.getBroadcast(app, sessionId, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)
            .send(app, 0, fillIn)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun answersSupportAndPermission() {
        // isSupported needs no setup. canInstall follows the package manager's permission to
        // request installs.
        assertEquals(true, call("isSupported").value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstall").value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(false, call("canInstall").value)
        assertEquals(false, call("isInstallInFlight").value)
        // An unknown method answers notImplemented.
        assertEquals("notImplemented", call("unknown").error)
    }

    @Test
    fun reportsNetworkAndFreeSpace() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Sets up a connected mobile network whose metered flag is compared with the manager's own
        // answer.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
        )
        // Registers 100 total, 20 free and 10 available blocks; freeBytes follows the available
        // count.
        ShadowStatFs.registerStats(app.cacheDir, 100, 20, 10)
        val info = call("networkInfo").value as Map<*, *>
        assertEquals(cm.isActiveNetworkMetered, info["metered"])
        assertEquals(StatFs(app.cacheDir.path).availableBytes, info["freeBytes"])
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, info["freeBytes"])
    }

    @Test
    fun cleansUpIdleSessionsOnly() {
        // Creates three sessions: busy stays active, the second is idle and uncommitted, and done
        // is idle but committed.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val busy = installer.createSession(params)
        installer.getSessionInfo(installer.createSession(params))!!.active = false
        val done = installer.createSession(params)
        installer.getSessionInfo(done)!!.apply { active = false; isCommitted = true }
        // Only the idle uncommitted session is removed, and the call answers how many were
        // removed.
        assertEquals(1, call("cleanupStaleSessions").value)
        assertEquals(setOf(busy, done), installer.mySessions.map { it.sessionId }.toSet())
    }

    @Test
    fun installsAndReportsProgress() {
        archive()
        // The install is answered only with its outcome, so it stays in flight from here on.
        val answer = install()
        assertEquals(true, call("isInstallInFlight").value)
        val session = committed(answer)
        // Progress events arrive while the APK is written, ending at 100 before commit.
        assertEquals(mapOf("progress" to 100), events.last())
        assertTrue(events.size > 1)
        // A success status delivered through the app's own PendingIntent completes the install.
        deliver(session, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("success", outcome(answer))
        // The install is no longer in flight once it has answered.
        assertEquals(false, call("isInstallInFlight").value)
    }

    @Test
    fun rejectsBadArgumentsBeforeBusy() {
        archive()
        val first = install()
        // Argument checks answer bad_args at once, even while another install is in flight; "abc"
        // is too short to be a digest.
        assertEquals("bad_args", install(path = null).error)
        assertEquals("bad_args", install(sha256 = "abc").error)
        // A valid second install is refused as busy.
        assertEquals("busy", install().error)
        committed(first)
        // The install is still busy after commit: busy is checked before the file, whereas the
        // next test's missing file gets a status.
        val missing = install(path = File(app.cacheDir, "none.apk").path)
        assertEquals("busy", missing.error)
    }

    @Test
    fun answersOtherForMissingFile() {
        // With nothing in flight, a missing file is answered as a status map rather than an error.
        val answer = install(path = File(app.cacheDir, "none.apk").path)
        assertEquals(mapOf("status" to "other", "message" to "apk file is missing"), answer.value)
    }

    @Test
    fun rejectsMismatchedArchives() {
        archive()
        // A wrong digest is rejected and leaves no session behind.
        assertEquals("checksum_mismatch", outcome(install(sha256 = "0".repeat(64))))
        assertTrue(installer.mySessions.isEmpty())
        // Each archive() call replaces the info for the same path. The installs below fail on
        // package name, then on a versionCode equal to the installed 5, then on signer.
        archive(packageName = "other.app")
        assertEquals("wrong_package", outcome(install()))
        archive(versionCode = 5)
        assertEquals("downgrade", outcome(install()))
        archive(signer = Signature("d4e5f6"))
        assertEquals("signature_mismatch", outcome(install()))
        // None of these installs reached commit, since no status receiver was ever registered.
        assertFalse(committedReceiver())
    }

    @Test
    fun reportsFailureAndConfirmsUserAction() {
        archive()
        var answer = install()
        // A failure other than user action answers "other" with the installer's message.
        deliver(committed(answer), Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"))
        assertEquals(mapOf("status" to "other", "message" to "conflict"), answer.value)

        answer = install()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val session = committed(answer)
        deliver(session, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // PENDING_USER_ACTION starts the carried intent from the activity, and the install stays
        // unanswered.
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        assertFalse(answer.done)
        // The user left the confirmation, and the session waits: it is fired again.
        installer.getSessionInfo(session)!!.active = false
        assertEquals(true, call("reopenConfirm").value)
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun cancelsDuringTransferAndAfterCommit() {
        archive()
        var answer = install()
        // Cancelling before commit answers "cancelled" and removes the session.
        call("cancel")
        assertEquals("cancelled", outcome(answer))
        assertTrue(installer.mySessions.isEmpty())

        answer = install()
        committed(answer)
        // After commit, cancel answers at once with a bare cancelled map and abandons the session.
        call("cancel")
        assertEquals(mapOf("status" to "cancelled"), answer.value)
        assertTrue(installer.mySessions.isEmpty())
    }

    @Test
    fun timesOutAnUnansweredInstall() {
        archive()
        val answer = install()
        committed(answer)
        // Ten minutes of main-looper time with no status delivered end the wait with timeout, and
        // the session is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(mapOf("status" to "timeout"), answer.value)
        assertTrue(installer.mySessions.isEmpty())
    }
}
