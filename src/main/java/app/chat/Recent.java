/*
 * One call-history record, filled either from server JSON through the Gson field names or from
 * local values, and then grouped and labelled for display. Server records carry serverDirection
 * and serverType. resolveDetails converts these once into the local direction and type, and adds a
 * name, avatar and email JSON from a known extension or device contact. Day comparisons format
 * timestamps as day/month/year strings in the default time zone, and isSameAs combines them with
 * number and direction to decide whether two records share a group.
 */
package app.chat;

import com.google.gson.annotations.SerializedName;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.zenvavan.glocomgo.App;
import com.google.gson.reflect.TypeToken;
import com.snetconnect.mobile6.R;

import app.contacts4.ContactInfo;
import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Recent {
    /**
     * transient keeps dbId, direction and type out of Gson serialization and parsing; they are set
     * locally.
     */
    private transient long dbId;
    @SerializedName("id")
    private String uuid;
    @SerializedName("remoteNumber")
    private String number;
    @SerializedName("remoteName")
    private String name;
    @SerializedName("duration")
    private long duration;
    @SerializedName("timestamp")
    private long timestamp;
    /**
     * A -1 in serverDirection or serverType means the JSON did not set that field, so
     * resolveDetails leaves the matching local field alone.
     */
    @SerializedName("direction")
    private int serverDirection = -1;
    @SerializedName("type")
    private int serverType = -1;
    private transient int direction;
    private transient int type;
    private String avatar;
    private String groupCriteria;
    /**
     * Starts as an empty list and is replaced only by a successful parseEmails; emailsJson holds
     * the stored text form.
     */
    private List<String> emails= new ArrayList<>();
    private String emailsJson;

    public Recent(){}
    /**
     * Takes the local direction and type, not the server codes, and leaves uuid and groupCriteria
     * unset and emails empty.
     */
    public Recent(@NonNull String name, @NonNull String number, int type, String avatar, long timestamp, int direction, long duration, String emailsJson) {
        this.name = name;
        this.number = number;
        this.type = type;
        this.avatar = avatar;
        this.timestamp = timestamp;
        this.direction = direction;
        this.duration = duration;
        this.emailsJson = emailsJson;
    }

    public void setGroupCriteria(String groupCriteria) {
        this.groupCriteria = groupCriteria;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setNumber(String number) {
        this.number = number;
    }
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    public void setDate(long timestamp) {
        this.timestamp = timestamp;
    }
    public void setDirection(int direction) {
        this.direction = direction;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }
    public void setType(int type) {
        this.type = type;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public void setEmailsJson(String emailsJson) {
        this.emailsJson = emailsJson;
    }


    public String getAvatar() {
        return avatar;
    }
    public long getDate() { return timestamp;
    }
    public int getDirection() {
        return direction;
    }
    @DrawableRes
    public int getDirectionIcon() {
        // Returns -1 when direction is not 0, 1 or 2.
        int drawable = -1;
        if (direction == 0){
            drawable = R.drawable.ic_incoming_call;
        } else if (direction == 1){
            drawable = R.drawable.ic_outgoing_call;
        } else if (direction == 2){
            drawable = R.drawable.ic_missed_call;
        }
        return drawable;
    }
    public String getDirectionText(Context context) {
        // A null context or an unknown direction gives an empty string.
        if (context == null) return "";
        String text = "";
        if (direction == 0) {
            text = context.getString(R.string.incoming_call_recent_info);
        } else if (direction == 1) {
            text = context.getString(R.string.outgoing_call_recent_info);
        } else if (direction == 2) {
            text = context.getString(R.string.missed_call_recent_info);

        }
        return text;
    }
    public long getDuration() {
        return duration;
    }
    public String getEmailsJson() {
        return emailsJson;
    }
    public List<String> getEmails() {
        return  emails;
    }
    public String getGroupCriteria() {
        return groupCriteria;
    }

    public long getDbId() { return dbId; }
    public String getName() {
        return name;
    }
    public String getNumber() {
        return number;
    }
    /**
     * Compares the record's day with today and with the day 24 hours earlier. A call at 23:00 on
     * the previous day gets the yesterday label, and anything older is formatted in English as
     * full month, day and year.
     */
    public String getDateLabel(Context context) {
        Long dateMillis = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms; the L makes the product a long.
        Long oneDayMillis = 24 * 60 * 60 * 1000L;
        Long yesterdayMillis = dateMillis - oneDayMillis;
        String result;

        if (isSameDay(dateMillis)) {
            result = context.getString(R.string.today);
        } else if (isSameDay(yesterdayMillis)) {
            result = context.getString(R.string.yesterday);
        } else {
            Date dateChange = new Date(timestamp);
            SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
            result = format.format(dateChange);
        }
        return result;
    }
    public int getType() {
        return type;
    }
    public String getUuid() {
        return uuid;
    }
    public boolean hasValidNumber(){
        // A null or empty number is invalid. Otherwise only digits, #, + and * are allowed, so *97
        // passes while 12-34 fails.
        if (TextUtils.isEmpty(number)) return false;
        return number.matches("^[0-9#\\+\\*]+$");
    }

    @SuppressWarnings("unchecked")
    public void parseEmails(com.google.gson.Gson gson) {
        // With no JSON the current emails list stays; a parse failure is printed and also leaves
        // the list unchanged.
        if(TextUtils.isEmpty(emailsJson)) {
            return;
        }
        try{
            emails  = (List<String>) gson.fromJson(emailsJson, new TypeToken<List<String>>(){}.getType());
        }catch (com.google.gson.JsonParseException e){
            e.printStackTrace();
        }
    }

    public boolean isConference() {
        // Type 3 is the value resolveDetails assigns for server type 2.
        return type == 3;
    }

    public boolean isSameAs(Recent recent) {
        // A null record never matches. Otherwise direction, number (null equals null) and calendar
        // day must all match.
        return recent != null
                && getDirection() == recent.getDirection()
                && Objects.equals(getNumber(), recent.getNumber())
                && isSameDayAs(recent);
    }

    public boolean isSameDay(long date){
        // The dd/MM/yyyy string drops the time of day, so two timestamps match when they fall on
        // the same day in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date params = new Date(this.timestamp);
        Date dateChanged = new Date(date);
        return Objects.equals(formatter.format(params), formatter.format(dateChanged));
    }

    public boolean isSameDayAs(Recent recent) {
        // Same test as isSameDay, using the other record's timestamp; recent must not be null
        // here.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date params = new Date(this.timestamp);
        Date dateChanged = new Date(recent.getDate());
        return formatter.format(params).equals(formatter.format(dateChanged));
    }

    public static void resolveDetails(Recent recent) {
        // Multiplies in place (5 becomes 5000), so a second call on one record multiplies again;
        // call it once per parsed record.
        recent.timestamp = recent.timestamp * 1000;

        // Server direction 1 becomes local 2, server 2 becomes local 1, and 0 stays 0; other
        // values leave direction unchanged.
        if(recent.serverDirection != -1) {
            if (recent.serverDirection == 0) {
                recent.direction = 0;
            } else if (recent.serverDirection == 1) {
                recent.direction = 2;
            } else if (recent.serverDirection == 2) {
                recent.direction = 1;
            }
        }

        if (recent.serverType != -1) {
            if (recent.serverType == 0) {
                // A match in the extensions map by number gives type 0, that extension's avatar
                // and a one-item email JSON list.
                Extension illinkCaller = App.getInstance().extensionsByNumber.get(recent.number);
                if (illinkCaller != null) {
                    recent.type = 0;
                    recent.avatar = illinkCaller.getAvatar();
                    List<String> emails = new ArrayList<>();
                    emails.add(illinkCaller.getEmail());
                    recent.emailsJson = App.getInstance().gson.toJson(emails);
                } else {
                    // Otherwise the record gets type 1 and takes name, avatar and emails from the
                    // device contact found by number, if there is one.
                    recent.type = 1;
                    ContactInfo contactInfo = AppUtils.getContactInfo(recent.number);
                    if (contactInfo != null) {
                        appendName(recent, contactInfo.getName());
                        recent.avatar = contactInfo.getAvatarUri();
                        List<String> emails = AppUtils.lookupEmails(recent.number);
                        recent.emailsJson = App.getInstance().gson.toJson(emails);
                    } else {
                        // With no contact, a number starting with * is compared with the profile's
                        // music-on-hold and voicemail commands to pick a label; other numbers keep
                        // the server name.
                        String remoteNumber = recent.number;
                        if (remoteNumber != null && remoteNumber.startsWith("*")) {
                            if (remoteNumber.equals(App.getInstance().profile.getCmdMusicOnHold())) {
                                recent.name = App.getInstance().getBaseContext().getString(R.string.music_on_hold);
                            } else if (remoteNumber.equals(App.getInstance().profile.getCmdVoicemail())) {
                                recent.name = App.getInstance().getBaseContext().getString(R.string.voicemail);
                            }
                        }
                    }
                }
            } else if (recent.serverType == 1) {
                recent.type = 2;
            } else if (recent.serverType == 2) {
                //Dynamic Conference
                recent.type = 3;
                recent.name = App.getInstance().getBaseContext().getString(R.string.dynamic_conference);
            }
        }
    }

    /**
     * Prefers the local name and keeps a differing server name in brackets: server 'Office' and
     * local 'Desk' give 'Desk (Office)'. An empty local name, or one equal to the current name,
     * changes nothing.
     */
    private static void appendName(Recent recent, String localName) {
        if(!Objects.equals(recent.name, localName) && !TextUtils.isEmpty(localName)) {
            if(TextUtils.isEmpty(recent.name)) {
                recent.name = localName;
            } else {
                recent.name = localName + " (" + recent.name + ")";
            }
        }
    }

    @Override
    public String toString() {
        return "Recent{" +
                "id=" + dbId +
                ", uuid='" + uuid + '\'' +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", duration=" + duration +
                ", date=" + timestamp +
                ", serverDirection=" + serverDirection +
                ", serverType=" + serverType +
                ", direction=" + direction +
                ", type=" + type +
                ", avatar='" + avatar + '\'' +
                ", groupCriteria=" + groupCriteria +
                ", emails=" + emailsJson +
                '}';
    }
}
