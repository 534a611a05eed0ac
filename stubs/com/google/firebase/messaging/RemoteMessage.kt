// Stand-in for Firebase Messaging's RemoteMessage: a push's data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
