// Stand-in for the Android support library's RemoteInput: a text input under a fixed result key,
// as a platform RemoteInput.
package u

import android.app.RemoteInput
import android.os.Bundle

class I_2(
    private val label: CharSequence,
    private val extras: Bundle,
    private val allowedDataTypes: Set<String>
) {
    fun toPlatform(): RemoteInput = RemoteInput.Builder(RESULT_KEY)
        .setLabel(label)
        .addExtras(extras)
        .apply { allowedDataTypes.forEach { setAllowDataType(it, true) } }
        .build()

    companion object {
        const val RESULT_KEY = "key_text_reply"
    }
}
