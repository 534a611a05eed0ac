// Stand-in for the Android support library's Person: a name, icon, uri, key, and the bot and
// important flags, as a platform Person.
package u

import android.app.Person

import androidx.core.graphics.drawable.IconCompat

class G_2 {
    var a: CharSequence? = null
    var b: IconCompat? = null
    var c: String? = null
    var d: String? = null
    var e = false
    var f = false

    fun toPlatform(): Person = Person.Builder()
        .setName(a).setIcon(b?.icon).setUri(c).setKey(d).setBot(e).setImportant(f).build()

    companion object {
        fun fromPlatform(person: Person): G_2 = G_2().apply {
            a = person.name
            b = person.icon?.let(::IconCompat)
            c = person.uri
            d = person.key
            e = person.isBot
            f = person.isImportant
        }
    }
}
