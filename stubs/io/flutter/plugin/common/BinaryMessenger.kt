// Stand-in for the Flutter engine's messenger: it keeps the handlers registered under each channel
// name, where the Dart side's part (the start example and the tests) calls and listens to them.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
}
