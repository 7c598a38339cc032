/*
 * Collects identifying details from the app, its profile and the credential vault, together with
 * the feedback text, and turns them into a JSON object for upload. Values are read once in the
 * constructor, so later changes to the profile do not appear in an existing request.
 */
package feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.LimitConstants;

import app.crypto.CredentialVault;

import com.google.gson.JsonObject;

public class FeedbackRequest {
    public String email;
    public String ext;
    public String feedback;
    public String hash;
    public String host;
    public String osVersion;
    public String phoneModel;
    public String pwproxyApiVersion;
    public String tenantCode;
    public String version;

    /**
     * Fixed values sent as-is in every request; the constructor never changes them.
     */
    public int edition = 8;

    public int brand = LimitConstants.SMALL_LIMIT;

    /**
     * Expects App.getInstance() and its profile to be available. The context is used only to look
     * up the version name, and the message is stored exactly as given, already encoded by the
     * caller.
     */
    public FeedbackRequest(Context context, String feedbackMessage) {
        this.hash = App.getInstance().getDeviceHash();
        this.ext = App.getInstance().profile.getExtension();
        this.email = CredentialVault.INSTANCE.getEmail();

        this.host = App.getInstance().profile.getServerAddress();

        this.version = getVersionName(context);
        this.pwproxyApiVersion = App.getInstance().profile.getProxyApiVersion();
        this.tenantCode = App.getInstance().profile.getTenantCode();
        this.phoneModel = App.getInstance().getDeviceModel();
        this.osVersion = App.getInstance().getAndroidVersion();
        this.feedback = feedbackMessage;
    }

    /**
     * Returns the installed package's versionName, or "7" when the context is null or the package
     * lookup fails; versionName itself may be null.
     */
    public static String getVersionName(Context context) {
        String version = "7";

        try {

            if (context != null) {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(),
                        0
                );
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Keys use snake_case for the multi-word fields; Gson stores a null string field as JSON null
     * rather than dropping the key.
     */
    public JsonObject toJsonObject() {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hash", hash);
        jsonObject.addProperty("ext", ext);
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("host", host);
        jsonObject.addProperty("edition", edition);
        jsonObject.addProperty("brand", brand);
        jsonObject.addProperty("version", version);
        jsonObject.addProperty("pwproxy_api_version", pwproxyApiVersion);
        jsonObject.addProperty("tenant_code", tenantCode);
        jsonObject.addProperty("phone_model", phoneModel);
        jsonObject.addProperty("os_version", osVersion);
        jsonObject.addProperty("feedback", feedback);

        return jsonObject;
    }

    /**
     * Lists every field, including email and the feedback text.
     */
    @Override
    public String toString() {
        return "Feedback{" +
                "hash='" + hash + '\'' +
                ", ext='" + ext + '\'' +
                ", email='" + email + '\'' +
                ", host='" + host + '\'' +
                ", edition=" + edition +
                ", brand=" + brand +
                ", version='" + version + '\'' +
                ", pwproxyApiVersion='" + pwproxyApiVersion + '\'' +
                ", tenantCode='" + tenantCode + '\'' +
                ", phoneModel='" + phoneModel + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", feedback='" + feedback + '\'' +
                '}';
    }
}
