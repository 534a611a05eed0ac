package app.push

import android.content.Context

object AppStrings {
    // The app's string resource of that name.
    fun get(context: Context, key: String): String =
        context.getString(context.resources.getIdentifier(key, "string", context.packageName))
}
