/*
 * Carries one recent-call row ready for display; the three flags default from type, so a row built
 * with type 3 gets isConference and isDynamicConference true and isPhoneNumber false.
 */
package dashboard.recentcalls

// Type 1 is a phone number, 2 a conference and 3 a dynamic conference
data class RecentCall(
  val name: String,
  val callName: String,
  val number: String,
  val avatar: String?,
  val time: String,
  val directionImageResource: Int,
  val isCallable: Boolean,
  val type: Int,
  val emails: List<String>,
  val isConference: Boolean = type == 2 || type == 3,
  val isDynamicConference: Boolean = type == 3,
  val isPhoneNumber: Boolean = type == 1
) {

  /**
   * Lists all twelve properties, labelled RecentCallViewModel rather than with the class name.
   */
  override fun toString(): String =
    "RecentCallViewModel(name=" + name + ", callName=" + callName + ", number=" + number + ", avatar=" + avatar +
      ", time=" + time + ", directionImageResource=" + directionImageResource + ", isCallable=" + isCallable +
      ", type=" + type + ", emails=" + emails + ", isConference=" + isConference +
      ", isDynamicConference=" + isDynamicConference + ", isPhoneNumber=" + isPhoneNumber + ")"
}
