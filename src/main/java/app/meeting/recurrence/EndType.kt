/*
 * Lists the end kinds; NEVER leaves a series without an end.
 */
package app.meeting.recurrence

/**
 * How a repeating meeting ends: never, on a date, or after a number of occurrences.
 */
enum class EndType {
    NEVER,
    DATE,
    COUNT
}
