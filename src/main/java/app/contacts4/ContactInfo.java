/*
 * Carries one contact row (id, name, one phone number with its type label, avatar URI and display
 * flags) plus lists of extra phone numbers and emails, and passes it between Android components as
 * a Parcelable. The Parcel constructor reads values in exactly the order writeToParcel writes
 * them, so the two must change together. Equality compares id, name, number and type, while
 * hashing uses the id alone.
 */
package app.contacts4;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.contacts.NamedItem;
import app.settings.PhoneNumber;

public class ContactInfo implements Parcelable, NamedItem {
    private long contactId;
    private String avatarUri;
    private String name;
    private String number;
    private String numberType;
    private boolean hideAvatarAndName;
    private boolean hideDivider;
    /**
     * Both lists start empty so that addPhoneNumber, addEmail and the Parcel constructor's
     * readList calls can append without null checks.
     */
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();
    private List<String> emails = new ArrayList<>();

    public ContactInfo() {
    }

    public ContactInfo(long contactId, String avatarUri, String name, String number, String numberType) {
        this.contactId = contactId;
        this.avatarUri = avatarUri;
        this.name = name;
        this.number = number;
        this.numberType = numberType;
    }

    /**
     * Reads the values in the order writeToParcel wrote them; a change in either order would shift
     * every later field. hideDivider is not in the parcel, so it comes back false.
     */
    protected ContactInfo(Parcel in) {
        // Contact info
        contactId = in.readLong();
        avatarUri = in.readString();
        name = in.readString();

        // Phone number
        number = in.readString();
        numberType = in.readString();
        // One byte carries the boolean, and any non-zero value reads as true.
        hideAvatarAndName = in.readByte() != 0;

        // Phone and emails list
        in.readList(phoneNumbers, PhoneNumber.class.getClassLoader());
        in.readList(emails, String.class.getClassLoader());
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }

    public void addEmail(String email) {
        emails.add(email);
    }

    public void addPhoneNumber(PhoneNumber phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ContactInfo.class != o.getClass()) return false;
        ContactInfo that = (ContactInfo) o;
        // A null name, number or numberType equals only a null one. Equal objects always share
        // contactId, which keeps hashCode consistent.
        return contactId == that.contactId &&
                Objects.equals(this.name, that.name) &&
                Objects.equals(this.number, that.number) &&
                Objects.equals(this.numberType, that.numberType);
    }

    public long getContactId() {
        return contactId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Builds a new list without null or empty entries, so the stored list is left unchanged. For
     * example, ["a@x", "", null] gives ["a@x"].
     */
    public List<String> getNonEmptyEmails() {
        if (emails != null) {
            List<String> list = new ArrayList<>();
            for (String email : emails) {
                if (!TextUtils.isEmpty(email)) {
                    list.add(email);
                }
            }
            return list;
        }
        return emails;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves. For example, id
        // 0x1_00000002 gives 1 ^ 2 = 3.
        return (int) (contactId ^ (contactId >>> 32));
    }

    public String getNumber() {
        return number;
    }

    public String getNumberType() {
        return numberType;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public boolean isHideAvatarAndName() {
        return hideAvatarAndName;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setHideAvatarAndName(boolean hideAvatarAndName) {
        this.hideAvatarAndName = hideAvatarAndName;
    }

    @Override
    public String toString() {
        return "ContactInfo{" +
                "contactId=" + contactId +
                ", avatarUri='" + avatarUri + '\'' +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", numberType='" + numberType + '\'' +
                ", hideAvatarAndName=" + hideAvatarAndName +
                ", hideDivider=" + hideDivider +
                ", phoneNumbers=" + phoneNumbers +
                ", emails=" + emails +
                '}';
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(contactId);
        dest.writeString(avatarUri);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(numberType);
        // Written as 1 or 0 to match the byte the Parcel constructor reads back.
        dest.writeByte((byte) (hideAvatarAndName ? 1 : 0));
        dest.writeList(phoneNumbers);
        dest.writeList(emails);
    }

    /**
     * Lets Android rebuild single objects through the protected Parcel constructor, and arrays of
     * them.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
