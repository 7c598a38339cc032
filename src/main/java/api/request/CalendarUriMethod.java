/*
 * Binds the request method name "getCalendarURI" to ApiRequest, with null as the second argument.
 */
package api.request;

public final class CalendarUriMethod extends ApiRequest {
    public CalendarUriMethod() {
        super("getCalendarURI", null);
    }
}
