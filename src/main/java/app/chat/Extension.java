/*
 * Directory entry for one extension, filled by Gson from the serialized names and passed between
 * Android components as a Parcelable. Phone numbers come either from phoneNumbers directly or from
 * the mobile_phones maps, converted on first read. Identity, used by both equals and hashCode, is
 * the extension string alone. The Parcel constructor and writeToParcel must read and write fields
 * in the same order.
 */
package app.chat;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import app.contacts.NamedItem;
import app.settings.PhoneNumber;

import com.zenvavan.glocomgo.pw.model.ExtensionPresence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Extension implements Parcelable, NamedItem {

    @SerializedName("extension")
    private String extension = "";

    @SerializedName("name")
    private String name = "";

    @SerializedName("email")
    private String email = "";

    @SerializedName("protocol")
    private String protocol = "";

    @SerializedName("description")
    private String description = "";

    @SerializedName("voicemail")
    private String voicemail = "";

    @SerializedName("avatar")
    private String avatar = "";

    /**
     * Defaults to -1 so an entry that never set dnd is distinguishable from 0.
     */
    @SerializedName("dnd")
    private int dnd = -1;

    @SerializedName("departments")
    private List<String> departments = new ArrayList<>();

    /**
     * Has no SerializedName, so Gson maps it by its field name.
     */
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();

    @SerializedName("mobile_phones")
    private List<Map<String, String>> mobilePhones = new ArrayList<>();

    /**
     * Not written to the Parcel, so it is null after unparcelling.
     */
    private ExtensionPresence presence;

    /**
     * Like dnd, -1 marks an unset value; it is also not parceled.
     */
    @SerializedName("show_in_app")
    private int showInApp = -1;

    @SerializedName("sms_did")
    private String smsDid;

    /**
     * Read by ChatDisplay to prefix the name of extensions marked deleted.
     */
    private boolean archived = false;

    @SerializedName("user_id")
    private String userId;

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDepartments(List<String> departments) {
        this.departments = departments;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDnd(int dnd) {
        this.dnd = dnd;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setPresence(ExtensionPresence presence) {
        this.presence = presence;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public List<String> getDepartments() {
        return departments;
    }

    public void setShowInApp(int showInApp) {
        this.showInApp = showInApp;
    }

    public void setSmsDid(String smsDid) {
        this.smsDid = smsDid;
    }

    /**
     * Joins departments with a trailing space after each one. Example: ["Sales", "Support"] gives
     * "Sales Support ", and an empty list gives "".
     */
    public String getDepartmentsText() {
        String text = "";
        for (int i = 0; i < this.departments.size(); i++) {
            text = text + departments.get(i) + " ";
        }
        return text;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVoicemail(String voiceMail) {
        this.voicemail = voiceMail;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getDnd() {
        return dnd;
    }

    public String getEmail() {
        return email;
    }

    public String getExtension() {
        return extension;
    }

    public ExtensionPresence getPresence() {
        return presence;
    }

    public Extension() {
        // default constructor
    }

    /**
     * Lazily fills phoneNumbers from mobilePhones when the list is still empty. Each map
     * contributes one PhoneNumber from its first key and that key's value. Example: {"work":
     * "123"} becomes PhoneNumber("work", "123"). The same list instance is mutated and returned,
     * so later calls skip the conversion.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        if (this.phoneNumbers.isEmpty() && this.mobilePhones != null && !this.mobilePhones.isEmpty()) {
            this.phoneNumbers.clear();
            for (Map<String, String> m : this.mobilePhones) {
                this.phoneNumbers.add(new PhoneNumber((String) m.keySet().toArray()[0], m.get(m.keySet().toArray()[0])));
            }
        }
        return this.phoneNumbers;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getShowInApp() {
        return showInApp;
    }

    public String getSmsDid() {
        return this.smsDid;
    }

    public String getUserId() {
        return userId;
    }

    public String getVoicemail() {
        return voicemail;
    }

    @Override
    public String toString() {
        return "Extension{" +
                "userId='" + userId + '\'' +
                ", extension='" + extension + '\'' +
                ", archived=" + archived +
                ", departments=" + departments +
                ", description='" + description + '\'' +
                ", dnd=" + dnd +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", protocol='" + protocol + '\'' +
                ", voiceMail='" + voicemail + '\'' +
                ", avatarFileName='" + avatar + '\'' +
                ", mobilePhones=" + mobilePhones +
                ", phoneNumbers=" + phoneNumbers +
                ", phoneNumbers=" + phoneNumbers +
                '}';
    }

    @Override
    public int hashCode() {
        // The hash uses the extension string alone, and a null extension hashes to 0.
        return extension != null ? extension.hashCode() : 0;
    }

    /**
     * Compares only the extension strings with null-safe equality, so two entries with different
     * names but the same extension are equal, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        Extension extension = (Extension) o;

        return Objects.equals(this.extension, extension.extension);
    }


    /**
     * Field order mirrors writeToParcel exactly; presence, showInApp and smsDid keep their
     * initializer values because they are never written.
     */
    protected Extension(Parcel in) {
        userId = in.readString();
        archived = in.readInt() == 1;
        departments = in.createStringArrayList();
        description = in.readString();
        dnd = in.readInt();
        email = in.readString();
        extension = in.readString();
        name = in.readString();
        protocol = in.readString();
        voicemail = in.readString();
        avatar = in.readString();
        // readList fills an existing list, so a fresh one is created first.
        mobilePhones = new ArrayList<>();
        in.readList(mobilePhones, Map.class.getClassLoader());
        phoneNumbers = in.createTypedArrayList(PhoneNumber.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(archived ? 1 : 0);
        dest.writeStringList(departments);
        dest.writeString(description);
        dest.writeInt(dnd);
        dest.writeString(email);
        dest.writeString(extension);
        dest.writeString(name);
        dest.writeString(protocol);
        dest.writeString(voicemail);
        dest.writeString(avatar);
        // Parcel order must match the constructor: userId, archived as 1/0, departments,
        // description, dnd, email, extension, name, protocol, voicemail, avatar, mobilePhones,
        // phoneNumbers.
        dest.writeList(mobilePhones);
        dest.writeTypedList(phoneNumbers);
    }

    public static final Creator<Extension> CREATOR = new Creator<Extension>() {
        @Override
        public Extension createFromParcel(Parcel in) {
            return new Extension(in);
        }

        @Override
        public Extension[] newArray(int size) {
            return new Extension[size];
        }
    };

    /**
     * Returns the constant 1 for every Extension.
     */
    @Override
    public int getIndex() {
        return 1;
    }
}
