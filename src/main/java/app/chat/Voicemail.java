/*
 * Represents one voicemail entry, filled by Gson from the JSON keys duration, file_name, timestamp
 * and callerid, or through its setters. It implements Android's Parcelable so it can be passed
 * between components. parseCaller splits the raw caller ID into fromExtension and fromName; the
 * getters never parse on their own, so it must run after callerId is set. Equality and hashing use
 * only timestamp and fromExtension.
 */
package app.chat;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.TimeFormatter2;

import com.google.gson.annotations.SerializedName;

public class Voicemail implements Parcelable {
    private long id;

    /**
     * Starts as "" so that equals, which calls equals on this value, works on a fresh instance.
     */
    private String fromExtension = "";

    private String fromName = "";

    @SerializedName("duration")
    private int duration;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("timestamp")
    private long timestamp;

    private int folder;

    private boolean seen = false;

    private long deletedAt = -1;

    @SerializedName("callerid")
    private String callerId;

    public Voicemail() {
    }

    // Caller ID has the form "Name <number>" or just the number
    private String parseCallerNumber() {
        // A null caller ID gives "".
        if (this.callerId == null)
            return "";

        // For "Ann <101>" this returns "101"; text without '<' is returned whole as the number.
        if (this.callerId.contains("<")) {
            return this.callerId.split("<")[1].split(">")[0];
        } else {
            return this.callerId;
        }
    }

    /**
     * Takes everything before the first '<' without trimming, so "Ann <101>" gives "Ann " with a
     * trailing space. Without '<', the name is the whole caller ID, the same as the number.
     */
    private String parseCallerName() {
        if (this.callerId == null)
            return "";

        if (this.callerId.contains("<")) {
            return this.callerId.split("<")[0];
        } else {
            return this.callerId;
        }
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    public void setFromExtension(String fromExtension) {
        this.fromExtension = fromExtension;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Multiplies duration by 1000 before formatting, e.g. 65 becomes 65000.
     */
    public String getDurationText() {
        return TimeFormatter2.formatDuration(duration * 1000);
    }

    /**
     * Compares timestamp and fromExtension only; id, folder and the other fields are ignored. It
     * calls equals on this object's fromExtension, so that value must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (obj instanceof Voicemail) {
            Voicemail voicemail = (Voicemail) obj;
            if (this.timestamp != voicemail.timestamp || !this.getFromExtension().equals(voicemail.getFromExtension())) {
                equal = false;
            }

            return equal;
        }

        return false;
    }

    /**
     * Built from the same two fields as equals, so equal objects hash alike. The long timestamp is
     * folded by XOR-ing its high and low 32 bits, and a null fromExtension adds 0.
     */
    @Override
    public int hashCode() {
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (fromExtension != null ? fromExtension.hashCode() : 0);
        return result;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFolder() {
        return folder;
    }

    public String getFromExtension() {
        return fromExtension;
    }

    public String getFromName() {
        return fromName;
    }

    public long getId() {
        return id;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Overwrites any values previously given to setFromExtension or setFromName.
     */
    public void parseCaller() {
        this.fromExtension = parseCallerNumber();
        this.fromName = parseCallerName();
    }

    public boolean isSeen() {
        return seen;
    }

    @Override
    public String toString() {
        return "Voicemail{" +
                "id=" + id +
                ", fromExtension='" + fromExtension + '\'' +
                ", fromName='" + fromName + '\'' +
                ", duration=" + duration +
                ", fileName='" + fileName + '\'' +
                ", timestamp=" + timestamp +
                ", folder=" + folder +
                ", seen=" + seen +
                ", callerId='" + callerId + '\'' +
                '}';
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the read order in the Parcel constructor field for field. seen
     * travels as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.fromExtension);
        dest.writeString(this.fromName);
        dest.writeInt(this.duration);
        dest.writeString(this.fileName);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.folder);
        dest.writeByte((byte) (this.seen ? 1 : 0));
        dest.writeString(this.callerId);
    }

    /**
     * Reads fields in the order they were written. deletedAt is not in the parcel, so it keeps its
     * default of -1.
     */
    protected Voicemail(Parcel in) {
        this.id = in.readLong();
        this.fromExtension = in.readString();
        this.fromName = in.readString();
        this.duration = in.readInt();
        this.fileName = in.readString();
        this.timestamp = in.readLong();
        this.folder = in.readInt();
        this.seen = in.readByte() != 0;
        this.callerId = in.readString();
    }

    /**
     * Android's Parcelable mechanism uses this creator to rebuild instances and arrays.
     */
    public static final Creator<Voicemail> CREATOR = new Creator<Voicemail>() {
        @Override
        public Voicemail createFromParcel(Parcel source) {
            return new Voicemail(source);
        }

        @Override
        public Voicemail[] newArray(int size) {
            return new Voicemail[size];
        }
    };
}
