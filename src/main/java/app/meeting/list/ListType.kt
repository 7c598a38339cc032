/*
 * Chooses upcoming or past meetings; reordering the constants changes what requests send.
 */
package app.meeting.list

/**
 * Which meetings a list request asks for; the request sends the ordinal plus one.
 */
enum class ListType {
    UPCOMING,
    PAST
}
