package A2

import android.content.Context

object a_2 {
    // The app's string resource of that name.
    fun v(context: Context, key: String): String =
        context.getString(context.resources.getIdentifier(key, "string", context.packageName))
}
