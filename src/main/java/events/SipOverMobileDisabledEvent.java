package events;

/**
 * Posted when the user turns SIP over mobile data off while on mobile data.
 */
public class SipOverMobileDisabledEvent {
}
