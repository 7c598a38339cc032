/*
 * Wraps a phone number as a named, parcelable list item that keeps the raw number as its name and
 * a display form that may be region-formatted or normalized. Equality and hashing use only the
 * display form, and the parcel carries both strings in a fixed order.
 */
package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvavan.glocomgo.App;

import app.util.PhoneNumberUtils2;

import java.util.Objects;

public class PhoneNumberItem implements NamedItem, Parcelable {

    public static final Creator<PhoneNumberItem> CREATOR = new Creator<PhoneNumberItem>() {
        @Override
        public PhoneNumberItem createFromParcel(Parcel in) {
            return new PhoneNumberItem(in);
        }

        @Override
        public PhoneNumberItem[] newArray(int size) {
            return new PhoneNumberItem[size];
        }
    };

    String formattedNumber;
    String name;

    /**
     * The raw number becomes the name; the formatted form depends on the AUTO_NUMBER_FORMATTING
     * preference and the user profile.
     */
    public PhoneNumberItem(String phoneNumber) {
        this.name = phoneNumber;

        String formatedNumber = phoneNumber;
        if (App.getInstance().prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
            // Only numbers longer than the user's own extension and not starting with "*" may be
            // formatted: with extension "101", "*72" is normalized and "5551234" is checked for
            // the profile's region.
            boolean shouldFormatLocal = phoneNumber.length() > App.getInstance().profile.getExtension().length() && !phoneNumber.startsWith("*");
            if (shouldFormatLocal && PhoneNumberUtils2.isValidForRegion(phoneNumber, App.getInstance().profile.getCountryCode())) {
                // A valid regional number with PBX country prefix 0 keeps its raw text unchanged.
                if (App.getInstance().profile.getPbxCountryPrefix() != 0) {
                    formatedNumber = PhoneNumberUtils2.formatForRegion(phoneNumber, App.getInstance().profile.getCountryCode(), App.getInstance().profile.getPbxCountryPrefix());
                }
            } else {
                formatedNumber = PhoneNumberUtils2.normalize(phoneNumber);
            }
        } else {
            formatedNumber = PhoneNumberUtils2.normalize(phoneNumber);
        }

        this.formattedNumber = formatedNumber;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PhoneNumberItem.class != o.getClass()) return false;
        PhoneNumberItem item = (PhoneNumberItem) o;
        return Objects.equals(formattedNumber, item.formattedNumber);
    }

    @Override
    public String getName() {
        // A null name, which can come back from a parcel, is shown as "#".
        if (name == null) {
            return "#";
        }
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(formattedNumber);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The read constructor below must read the strings in this same order.
        parcel.writeString(this.formattedNumber);
        parcel.writeString(this.name);
    }

    protected PhoneNumberItem(Parcel in) {
        formattedNumber = in.readString();
        name = in.readString();
    }

    @Override
    public int getIndex() {
        return 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
