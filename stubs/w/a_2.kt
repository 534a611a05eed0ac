// Stand-in for the Android support library's ShortcutInfoCompat: the fields of a shortcut, which
// w.c_2.w publishes.
package w

import android.content.Context
import android.content.Intent

import androidx.core.graphics.drawable.IconCompat

import u.G_2

class a_2 {
    lateinit var a: Context
    lateinit var b: String
    var c: Array<Intent>? = null
    var d: CharSequence? = null
    var e: IconCompat? = null
    var f: Array<G_2>? = null
    var g = false
}
