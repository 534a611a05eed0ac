// Stand-in for the Android support library's IconCompat: a platform Icon.
package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.drawable.Icon

class IconCompat(val icon: Icon) {
    companion object {
        // An icon of the bitmap.
        fun d(bitmap: Bitmap): IconCompat = IconCompat(Icon.createWithBitmap(bitmap))
    }
}
