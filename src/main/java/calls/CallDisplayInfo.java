/*
 * Resolves what to show for the other party of a call once, in the constructor, and keeps the
 * result immutable. Both public constructors funnel into a private one that takes a SIP
 * remote-info string. AppUtils.getCallerInfo supplies the name, avatar and e-mails, while the
 * app's extension map and contacts store decide the type. When the caller info has no avatar, the
 * extension's own avatar fills in.
 */
package calls;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;

import org.pjsip.call.CallInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.Extension;
import app.util.AppUtils;

/**
 * What the call screens, notifications and the call log show for the other party of a call: name,
 * number, kind of party and avatar, resolved from the extensions, the conferences and the phone's
 * contacts (AppUtils.getCallerInfo).
 */
public class CallDisplayInfo {

    /** The party is an extension of the phone system. */
    public static final int TYPE_EXTENSION = 0;
    /** The party is any other number. */
    public static final int TYPE_EXTERNAL = 1;
    /** The party is a static conference (meet-me room). */
    public static final int TYPE_CONFERENCE = 2;
    /** The party is a dynamic conference. */
    public static final int TYPE_DYNAMIC_CONFERENCE = 3;

    private final String name;
    private final String number;
    private final int type;
    private final Object avatar;
    private final List<Map<String, String>> emails;

    /** For the remote party of a SIP call. */
    public CallDisplayInfo(CallInfo callInfo) {
        // The remote info is read three ways: its quoted display name, its number as AppUtils
        // formats it, and the raw string for the lookup.
        this(AppUtils.extractQuotedText(callInfo.getRemoteInfo()), AppUtils.toDisplayNumber(callInfo.getRemoteInfo()),
                callInfo.getRemoteInfo());
    }

    /** For a party known by name and number (an empty name is looked up). */
    public CallDisplayInfo(String name, String number) {
        // A bare number is turned into a minimal remote info so both constructors share one lookup
        // path: number 1001 becomes sip:1001@.
        this(name, number, "sip:" + number + "@");
    }

    private CallDisplayInfo(String name, String number, String remoteInfo) {
        // A null number becomes "", so getNumber and the lookups below never see null.
        this.number = number != null ? number : "";
        AppUtils.CallerInfo callerInfo = AppUtils.getCallerInfo(
                TextUtils.isEmpty(name) ? remoteInfo : "\"" + name + "\" " + remoteInfo);
        // A non-empty given name always wins over the looked-up one.
        this.name = !TextUtils.isEmpty(name) ? name : callerInfo.getName();

        Extension extension = App.getInstance().extensionsByNumber.get(this.number);
        // Conferences are looked up only when no extension has the number, so an extension always
        // gets TYPE_EXTENSION.
        Conference conference = extension == null ? App.getInstance().contactsStore.getConferenceByNumber(this.number) : null;
        if (extension != null) {
            type = TYPE_EXTENSION;
        } else if (conference != null) {
            // A conference whose getType() is 1 maps to TYPE_DYNAMIC_CONFERENCE; every other value
            // maps to TYPE_CONFERENCE.
            type = conference.getType() == 1 ? TYPE_DYNAMIC_CONFERENCE : TYPE_CONFERENCE;
        } else {
            type = TYPE_EXTERNAL;
        }

        Object found = callerInfo.getAvatar();
        // The caller info's avatar wins. An extension's avatar is used only when that avatar is
        // null and the extension has a non-empty avatar name.
        if (found == null && extension != null && !TextUtils.isEmpty(extension.getAvatar())) {
            found = AppUtils.getAvatarRequest(extension.getAvatar());
        }
        this.avatar = found;

        List<Map<String, String>> list = new ArrayList<>();
        if (callerInfo.getEmails() != null) {
            for (String email : callerInfo.getEmails()) {
                // Null and empty addresses are dropped; each remaining address becomes its own
                // one-entry map.
                if (!TextUtils.isEmpty(email)) {
                    Map<String, String> entry = new HashMap<>();
                    entry.put("email", email);
                    list.add(entry);
                }
            }
        }
        this.emails = list;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /** The name, or the number when there is no name. */
    public String getDisplayName() {
        // An empty name falls back to the number, which may itself be "".
        return TextUtils.isEmpty(name) ? number : name;
    }

    public String getDisplayNumber() {
        return number;
    }

    /** One of the TYPE_ values (the type of a call log entry). */
    public int getType() {
        return type;
    }

    /**
     * A GlideUrl for an extension's avatar, a String photo URI for a phone contact, an Integer
     * drawable, or null.
     */
    public Object getAvatar() {
        return avatar;
    }

    /** The avatar as a URI string, null without one. */
    public String getAvatarUri() {
        // An Integer drawable or a null avatar gives null; a GlideUrl gives its URL string.
        if (avatar instanceof String) {
            return (String) avatar;
        }
        if (avatar instanceof GlideUrl) {
            return ((GlideUrl) avatar).toStringUrl();
        }
        return null;
    }

    /** What an avatar view loads for the party: the avatar model itself. */
    public Object getContactUri() {
        return avatar;
    }

    /** The party's e-mail addresses, each as {"email": address}. */
    public List<Map<String, String>> getEmails() {
        return emails;
    }

    @Override
    public String toString() {
        return "CallDisplayInfo{name='" + name + "', number='" + number + "', type=" + type + '}';
    }
}
