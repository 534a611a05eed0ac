/*
 * Runs a verified self-update in stages. An "install" call checks its arguments, stores the
 * Flutter result, arms a timeout and starts a worker thread. The worker checks the archive against
 * the installed package, copies and hashes it into a session, then posts back to the main thread
 * to commit it. A broadcast receiver then reports success, failure or a needed user confirmation.
 * Every ending goes through finish(), which clears the shared fields. Posts from an older attempt
 * are dropped by comparing attemptId.
 */
package installer

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest

import uz.alochi.alochi_app.InstallRejected

// Installs an update APK through a PackageInstaller session. The file is only
// committed after it matches the expected SHA-256 and the archive has the installed
// package name, the installed signer and a higher versionCode.
class InstallerPlugin(private val context: Context) :
    MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Set by onListen and cleared by onCancel; while it is null, emit() drops progress events.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * The result of the pending "install" call; only finish() answers it, and it nulls the field
     * first so the call is answered once.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Volatile because it is read across threads. It blocks a second "install" with "busy", stops
     * "cleanupStaleSessions" and backs "isInstallInFlight".
     */
    @Volatile
    private var installInFlight = false

    // Incremented by every install(); results of an older attempt are ignored.
    private var attemptId = 0

    /**
     * Non-null only from commitSession() until finish(), so "cancel" uses it to tell that a
     * committed session is waiting for its outcome.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Written on the main thread and polled by the worker's copy loop, hence volatile.
     */
    @Volatile
    private var cancelled = false
    /**
     * Every post goes to the main looper, so commit, finish and progress events run on the main
     * thread in order.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * -1 means no session; streamApkToSession() sets it and finish() resets it.
     */
    @Volatile
    private var sessionId = -1

    // Ends an install that has not been resolved within INSTALL_TIMEOUT_MS.
    private val installTimeout = Runnable {
        // Makes the worker's copy loop throw on its next buffer if the transfer is still running.
        cancelled = true
        // A local copy, because the worker or finish() can change the field between the check and
        // the call.
        val id = sessionId
        if (id >= 0) {
            try {
                context.packageManager.packageInstaller.abandonSession(id)
            } catch (_: Exception) {
            }
        }
        // A later error post from the same attempt still reaches finish(), but pendingResult is
        // already null, so nothing is answered twice.
        finish(mapOf("status" to "timeout"))
    }

    // Host activity the confirmation is launched from, and the confirmation intent
    // to (re)fire.
    var activityRef: WeakReference<Activity>? = null
    /**
     * The confirmation intent taken from a STATUS_PENDING_USER_ACTION broadcast; finish() clears
     * it.
     */
    private var pendingIntent: Intent? = null
    // Set once the confirmation has been started.
    private var launched = false
    /**
     * Clears launched two seconds after a confirmation was started.
     */
    private val reopenTask = Runnable { launched = false }
    private val confirmTimeout = Runnable {
        finish(mapOf("status" to "timeout"))
    }

    // --- StreamHandler ---

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // --- MethodCall ---

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every branch answers its result right away except "install", which is answered later by
        // finish().
        when (call.method) {
            "isSupported" -> result.success(true)
            "canInstall" -> result.success(context.packageManager.canRequestPackageInstalls())
            "isInstallInFlight" -> result.success(installInFlight)
            "reopenConfirm" -> result.success(
                pendingResult != null && isSessionIdle() && relaunchConfirmation(true)
            )
            "cancel" -> {
                // Always set, so the worker also sees it between reads and again before
                // committing.
                cancelled = true
                // Once the session is committed and its outcome awaited, it is
                // abandoned and resolved here; earlier the transfer stops on its own.
                if (receiver != null && sessionId >= 0) {
                    // The abandon is best effort; failures are swallowed so the pending result is
                    // still resolved.
                    try {
                        context.packageManager.packageInstaller.abandonSession(sessionId)
                    } catch (_: Exception) {
                    }
                    finish(mapOf("status" to "cancelled"))
                }
                // This only acknowledges the cancel; the install call gets its own "cancelled"
                // status through finish() or the worker.
                result.success(null)
            }
            "networkInfo" -> {
                var metered = false
                try {
                    val cm =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Without an active network the connection is reported as unmetered.
                    metered = cm.activeNetwork != null && cm.isActiveNetworkMetered
                } catch (_: Exception) {
                    // no readable state: report unmetered rather than block the flow
                }
                // -1 tells the caller that free space could not be read.
                var free = -1L
                try {
                    // Measures the bytes available on the volume that holds the cache directory.
                    free = StatFs(context.cacheDir.absolutePath).availableBytes
                } catch (_: Exception) {
                    free = -1L
                }
                result.success(mapOf("metered" to metered, "freeBytes" to free))
            }
            "cleanupStaleSessions" -> {
                // Only when nothing is in flight, so the current session is never abandoned.
                var cleaned = 0
                if (!installInFlight) {
                    try {
                        val installer = context.packageManager.packageInstaller
                        for (info in installer.mySessions) {
                            // Skips the session this plugin last created.
                            if (info.sessionId == sessionId) continue
                            // Active sessions are being processed and are left alone.
                            if (info.isActive) continue
                            // Committed sessions are left to finish on their own.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                && info.isCommitted) continue
                            try {
                                installer.abandonSession(info.sessionId)
                                cleaned++
                            } catch (_: Exception) {
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
                // Reports how many sessions were abandoned; it is 0 when an install is in flight.
                result.success(cleaned)
            }
            "install" -> {
                val path = call.argument<String>("path")
                // Trimmed and lowercased so that, for example, " ABC…" compares equal to the
                // digest's lowercase hex output.
                val sha256 = call.argument<String>("sha256")?.trim()?.lowercase()
                if (path == null) {
                    result.error("bad_args", "path is required", null)
                    return
                }
                // Exactly 64 lowercase hex characters, anchored at both ends.
                if (sha256 == null || !SHA256_PATTERN.matches(sha256)) {
                    result.error("bad_args", "a valid sha256 is required", null)
                    return
                }
                // Checked after argument validation, so malformed calls get "bad_args" even while
                // busy.
                if (installInFlight) {
                    result.error("busy", "An install is already in progress", null)
                    return
                }
                val apk = File(path)
                // A missing file is answered as a normal outcome, and no in-flight state has been
                // set yet.
                if (!apk.isFile) {
                    result.success(
                        mapOf(
                            "status" to "other",
                            "message" to "apk file is missing",
                        ),
                    )
                    return
                }
                // All state is in place before the thread starts, so the worker's first post
                // already finds it.
                pendingResult = result
                installInFlight = true
                cancelled = false
                // The worker carries this number; each of its posts is ignored once a newer
                // install has raised attemptId.
                val id = ++attemptId
                // Removes any earlier timer, so only one timeout is pending.
                handler.removeCallbacks(installTimeout)
                handler.postDelayed(installTimeout, INSTALL_TIMEOUT_MS)
                // Parsing, copying and hashing are file I/O and run off the main thread.
                Thread(InstallWorker(apk, sha256, id)).start()
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Performs verify, stream and commit for one attempt and turns each exception into a status on
     * the main thread.
     */
    private inner class InstallWorker(
        private val apk: File,
        private val sha256: String,
        private val attempt: Int,
    ) : Runnable {
        override fun run() {
            try {
                // Runs before any session is created, so a rejection here has no session to
                // abandon.
                verifyApk(apk)
                val id = streamApkToSession(apk, sha256)
                handler.post {
                    // A superseded attempt posts nothing further.
                    if (attemptId != attempt) return@post
                    // Catches a cancel that arrives after the copy finished but before the commit;
                    // the session is abandoned.
                    if (cancelled) {
                        resolveError(attempt, id, mapOf("status" to "cancelled"))
                        return@post
                    }
                    try {
                        commitSession(id)
                    } catch (e: Exception) {
                        resolveError(attempt, id, mapOf("status" to "other", "message" to e.message))
                    }
                }
            } catch (e: InterruptedException) {
                // Thrown by the copy loop on cancel; the session already created is reached
                // through the sessionId field.
                handler.post { resolveError(attempt, sessionId, mapOf("status" to "cancelled")) }
            } catch (e: InstallRejected) {
                // Passes the rejection's own status, such as "downgrade" or "checksum_mismatch",
                // to the caller.
                handler.post {
                    resolveError(attempt, sessionId, mapOf("status" to e.status, "message" to e.message))
                }
            } catch (e: Exception) {
                handler.post {
                    resolveError(attempt, sessionId, mapOf("status" to "other", "message" to e.message))
                }
            }
        }
    }

    // --- Verification: the archive must match installed package + signing chain and
    //     carry a higher versionCode, or the installer is never started ---

    private fun verifyApk(file: File) {
        val pm = context.packageManager
        // From API 28 the signing-certificate flag gives SigningInfo, which includes rotation
        // history; older versions use the plain signatures.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
        // Returns null when the archive cannot be parsed.
        val archive = pm.getPackageArchiveInfo(file.path, flags)
            ?: throw InstallRejected("other", "apk could not be parsed")
        if (archive.packageName != context.packageName) {
            throw InstallRejected(
                "wrong_package",
                "package ${archive.packageName}",
            )
        }
        val installed = pm.getPackageInfo(context.packageName, flags)
        // Equal codes are rejected too: archive 42 against installed 42 gives "42 <= 42".
        if (archive.versionCodeCompat() <= installed.versionCodeCompat()) {
            throw InstallRejected(
                "downgrade",
                "${archive.versionCodeCompat()} <= ${installed.versionCodeCompat()}",
            )
        }

        // The installed package counts only its current signers, while the archive also counts its
        // history. An archive whose rotated key's history contains the installed certificate
        // therefore passes.
        val current = installed.signatureDigests(accountHistory = false)
        val offered = archive.signatureDigests(accountHistory = true)
        // An empty current set is rejected because containsAll on an empty set is always true.
        if (current.isEmpty() || !offered.containsAll(current)) {
            throw InstallRejected(
                "signature_mismatch",
                "signing certificate differs",
            )
        }
    }

    // --- Transfer: the single copy of the file; the same pass hashes it, a mismatch
    //     against the expected SHA-256 aborts before anything can be committed ---

    private fun streamApkToSession(file: File, sha256: String): Int {
        val installer = context.packageManager.packageInstaller
        val params =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Declares the expected size to the installer ahead of the write.
        params.setSize(file.length())
        // setRequireUserAction exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyInstallerFlags(params)
        }
        val id = installer.createSession(params)
        // Published before the copy starts so that cancel, timeout and error paths can abandon
        // this session.
        sessionId = id
        installer.openSession(id).use { session ->
            val total = file.length().coerceAtLeast(1L)
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            // Starts at -1 so that 0% is also emitted.
            var lastPercent = -1

            FileInputStream(file).use { input ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // A cancel that lands between reads stops the transfer within
                        // one buffer.
                        if (cancelled) throw InterruptedException("cancelled")
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        copied += read
                        // For example, 65,536 of 1,000,000 bytes gives 6553600 / 1000000 = 6, so
                        // events fire only when the whole percent changes.
                        val percent = ((copied * 100) / total).toInt()
                        if (percent != lastPercent) {
                            // Progress is posted so the event sink is used from the main thread
                            // only.
                            handler.post { emit(mapOf("progress" to percent)) }
                            lastPercent = percent
                        }
                    }

                    // Two lowercase hex digits per byte, matching the normalized expected value.
                    val hex = digest.digest().joinToString("") { "%02x".format(it) }
                    // Thrown before fsync and commit; the worker's catch abandons the session.
                    if (hex != sha256) {
                        throw InstallRejected("checksum_mismatch", "sha-256 differs from the published value")
                    }
                    // Flushes the written bytes to storage before the stream closes.
                    session.fsync(output)
                }
            }
        }
        // The id is returned rather than read back from the field, which cancel or finish may
        // reset.
        return id
    }

    // --- Commit + outcome ---

    private fun commitSession(id: Int) {
        val installer = context.packageManager.packageInstaller
        // Built from the package name, so the receiver filter and the commit intent use the same
        // action.
        val action = context.packageName + ".INSTALL_STATUS"
        val statusReceiver = object : BroadcastReceiver() {
            @Suppress("DEPRECATION")
            override fun onReceive(ctx: Context, intent: Intent) {
                // A missing status counts as a failure and falls into the last branch.
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    // The session stays committed and the receiver stays registered, because the
                    // final status arrives as a later broadcast.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        pendingIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                        relaunchConfirmation(true)
                    }
                    PackageInstaller.STATUS_SUCCESS -> finish(mapOf("status" to "success"))
                    else -> finish(
                        mapOf(
                            "status" to "other",
                            "message" to intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                        ),
                    )
                }
            }
        }
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver must declare export state; NOT_EXPORTED keeps it to this
            // app's broadcasts.
            context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(statusReceiver, filter)
        }
        // Stored so finish() can unregister it and "cancel" can see that a commit happened.
        receiver = statusReceiver
        // The explicit package makes the status broadcast go only to this app.
        val intent = Intent(action).setPackage(context.packageName)
        // The installer fills in the outcome extras, so the intent must be mutable on S+.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
            else 0
        // Using the session id as request code gives each session its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces stale extras.
        val pending = PendingIntent.getBroadcast(context, id, intent, flags)
        installer.openSession(id).use { session ->
            session.commit(pending.intentSender)
        }
    }

    // Ends the given attempt with an error outcome, abandoning its session;
    // a stale attempt is ignored.
    private fun resolveError(attempt: Int, sessionId: Int, payload: Map<String, Any?>) {
        // Guards against the worker's posts for an attempt that a newer install has replaced.
        if (attemptId != attempt) return
        if (sessionId >= 0) {
            try {
                context.packageManager.packageInstaller.abandonSession(sessionId)
            } catch (_: Exception) {
            }
        }
        finish(payload)
    }

    private fun finish(payload: Map<String, Any?>) {
        // Removes all three timers, so none of them can end a later attempt.
        handler.removeCallbacks(installTimeout)
        handler.removeCallbacks(reopenTask)
        handler.removeCallbacks(confirmTimeout)
        pendingIntent = null
        launched = false
        installInFlight = false
        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        receiver = null
        // Read into a local and nulled before success is called, so the result is answered only
        // once.
        val result = pendingResult
        pendingResult = null
        sessionId = -1
        result?.success(payload)
    }

    private fun emit(payload: Map<String, Any?>) {
        eventSink?.success(payload)
    }

    private fun applyInstallerFlags(params: PackageInstaller.SessionParams) {
        // Asks the platform to skip the confirmation where allowed; otherwise a
        // STATUS_PENDING_USER_ACTION broadcast still arrives.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }

    // True while the current session still exists and is not being processed.
    private fun isSessionIdle(): Boolean {
        val id = sessionId
        if (id < 0) return false
        val info = try {
            // Yields null once the session no longer exists, for example after an abandon.
            context.packageManager.packageInstaller.getSessionInfo(id)
        } catch (_: Exception) {
            null
        }
        // For example, a session waiting on the user's confirmation is idle, so "reopenConfirm"
        // may fire the intent again.
        return info != null && !info.isActive
    }

    /**
     * Starts the pending confirmation from the host activity; with [permit] it falls
     * back to starting it as a new task from the application context.
     */
    private fun relaunchConfirmation(permit: Boolean): Boolean {
        // Returns false when no confirmation is pending.
        val intent = pendingIntent ?: return false
        val activity = activityRef?.get()
        var relaunched = if (activity != null) {
            try {
                activity.startActivity(intent)
                true
            } catch (_: Exception) {
                false
            }
        } else {
            false
        }
        if (!relaunched && permit) {
            relaunched = try {
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK;
                // the copy leaves the stored intent unchanged.
                context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (_: Exception) {
                false
            }
        }
        if (relaunched) {
            // launched stays true for two seconds after each successful start, and a fresh start
            // restarts that timer.
            launched = true
            handler.removeCallbacks(reopenTask)
            handler.postDelayed(reopenTask, 2000L)
        }
        return relaunched
    }

    private companion object {
        // Upper bound for a whole install attempt.
        const val INSTALL_TIMEOUT_MS = 600_000L

        val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")

        @Suppress("DEPRECATION")
        fun PackageInfo.versionCodeCompat(): Long =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode includes the major version bits, so codes compare as 64-bit
                // values.
                longVersionCode
            } else {
                versionCode.toLong()
            }

        // SHA-256 digests of the signing certificates; with accountHistory the
        // rotation history of a single signer is included.
        @Suppress("DEPRECATION")
        fun PackageInfo.signatureDigests(accountHistory: Boolean): Set<String> {
            val signers: List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = signingInfo ?: return emptySet()
                val current = info.apkContentsSigners?.toList() ?: emptyList()
                // Rotation history applies only to a single signer; with several signers only the
                // current ones count.
                if (accountHistory && !info.hasMultipleSigners()) {
                    current + (info.signingCertificateHistory?.toList() ?: emptyList())
                } else {
                    current
                }
            } else {
                signatures?.toList() ?: emptyList()
            }
            // Each certificate becomes lowercase hex of its SHA-256, and the set drops
            // certificates listed both as signer and in the history.
            return signers.map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            }.toSet()
        }
    }
}
