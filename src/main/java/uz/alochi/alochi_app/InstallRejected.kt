package uz.alochi.alochi_app

// An update APK that fails a check; status is the outcome reported to Dart.
class InstallRejected(val status: String, message: String) : Exception(message)
