// Stand-in for the Android support library's NotificationCompat.Style: the platform style that
// k_2.a() applies and the compat template name it records. The big picture (i), progress (A),
// decorated custom view (p) and call (n_2) styles are only restored, never shown.
package u

import android.app.Notification
import android.os.Bundle

open class B_2 {
    internal open val templateName: String? = null

    internal open fun platformStyle(): Notification.Style? = null

    // Restores the style from a posted notification's extras.
    open fun d(extras: Bundle) {}
}

class i : B_2()

class A : B_2()

class p : B_2()

class n_2 : B_2()
