package app.push

// The app's notification channels; MESSAGES is for conversations.
enum class Channel(val id: String) {
    GENERAL("general"),
    MESSAGES("messages")
}
