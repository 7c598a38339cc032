/*
 * Holds a phone number and its label, travels between components as a Parcelable, and converts
 * itself into a CallbackPhoneNumber for display. buildContact normalizes the number with the PBX
 * country prefix from the profile, looks up a country flag for it and marks it selected when it
 * equals the profile's own number.
 */
package app.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvavan.glocomgo.App;

import app.util.PhoneNumberUtils2;
import app.util.AppUtils;

import ui.callback.CallbackPhoneNumber;

public class PhoneNumber implements Parcelable {
    public String phoneNumber;
    public String label;

    public PhoneNumber(String phoneNumber, String label) {
        super();
        this.phoneNumber = phoneNumber;
        this.label = label;
    }

    public CallbackPhoneNumber buildContact(Context context) {
        int prefix = App.getInstance().profile.getPbxCountryPrefix();
        String isoCode = App.getInstance().profile.getCountryCode();
        // Normalizing first means the flag lookup, the displayed number and the selection check
        // all use the same form.
        String normalizedNumber = PhoneNumberUtils2.normalize(phoneNumber, prefix);
        int flagResID = AppUtils.getCountryFlagResId(context, normalizedNumber, isoCode);
        CallbackPhoneNumber contact = new CallbackPhoneNumber(normalizedNumber, label, flagResID);
        String ownNumber = App.getInstance().profile.getPhoneNumber();
        String userNumber = contact.getPhoneNumber();
        // Exact string comparison: the contact is selected only when the profile number equals the
        // normalized form character for character.
        contact.setSelected(ownNumber.equals(userNumber));
        return contact;
    }

    @Override
    public String toString() {
        return "PhoneNumber [phoneNumber=" + phoneNumber + ", label=" + label
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor, which reads phoneNumber and then label.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phoneNumber);
        dest.writeString(label);
    }

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {

        @Override
        public PhoneNumber createFromParcel(Parcel source) {
            return new PhoneNumber(source);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    public PhoneNumber(Parcel source) {
        this.phoneNumber = source.readString();
        this.label = source.readString();
    }
}
