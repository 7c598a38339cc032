package app.util

/*
 * Failures while building a group chat icon (GroupChatIconUtils): each aborts that icon only.
 */

/** One participant's avatar could not be loaded. */
class AvatarLoadException : Exception()

/** The server did not return the group's participants. */
class FetchGroupChatParticipantsException : Exception()

/** The icon could not be generated or saved. */
class GroupIconGenerationException : Exception()

/** The group has fewer than three participants to draw. */
class NotEnoughParticipantsException : Exception()

/** No participant list could be had for the group. */
class ParticipantListException : Exception()
