/*
 * Binds the request method name "getLicenseInfo" to ApiRequest, with null as the second argument.
 */
package api.request;

public final class LicenseInfoMethod extends ApiRequest {
    public LicenseInfoMethod() {
        super("getLicenseInfo", null);
    }
}
