package app.push

import java.net.HttpURLConnection
import java.util.TimerTask

// Ends a download that outlives its deadline by disconnecting it.
class ConnectionWatchdog(private val connection: HttpURLConnection) : TimerTask() {
    override fun run() {
        connection.disconnect()
    }
}
