package model

// A reply typed into a notification, and whether it is still being sent.
data class ReplyInfo(val text: String, val pending: Boolean)
