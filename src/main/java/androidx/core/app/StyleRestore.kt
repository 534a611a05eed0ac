package androidx.core.app

import android.os.Bundle

// PushNotifier restores a posted style the way this library does, through two of its members
// that only this package can reach.

// A messaging style with no user yet, for restoreFrom to fill in.
internal fun newMessagingStyle() = NotificationCompat.MessagingStyle()

internal fun NotificationCompat.Style.restoreFrom(extras: Bundle) = restoreFromCompatExtras(extras)
