/*
 * A Room entity for one row of callback_phone_number. The constructor fills the user-visible
 * fields and leaves id at 0 and selected false; the remaining columns are read and written through
 * the getters and setters.
 */
package ui.callback;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One of the user's own phone numbers that the server may ring for a callback (or switch a call
 * to). At most one is selected: the one callbacks use. Stored by CallbackPhoneNumberDao.
 */
@Entity(tableName = "callback_phone_number")
public class CallbackPhoneNumber {

    /**
     * With autoGenerate, an id of 0 counts as unset, so inserting a new object lets the database
     * assign the id; set a nonzero id only to address an existing row.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private int id;

    @ColumnInfo(name = "phone_number")
    private String phoneNumber;

    @ColumnInfo(name = "label")
    private String label;

    /** Drawable of the number's country flag, 0 if unknown. */
    @ColumnInfo(name = "country_flag_res")
    private int countryFlagRes;

    /**
     * Starts false for a new number; Room stores it as an integer column.
     */
    @ColumnInfo(name = "selected")
    private boolean selected;

    public CallbackPhoneNumber(String phoneNumber, String label, int countryFlagRes) {
        this.phoneNumber = phoneNumber;
        this.label = label;
        this.countryFlagRes = countryFlagRes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCountryFlagRes() {
        return countryFlagRes;
    }

    public void setCountryFlagRes(int countryFlagRes) {
        this.countryFlagRes = countryFlagRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @NonNull
    @Override
    public String toString() {
        // The flag resource is left out, and the phone number is included as is.
        return "CallbackPhoneNumber{id=" + id + ", phoneNumber='" + phoneNumber + "', label='" + label
                + "', selected=" + selected + '}';
    }
}
