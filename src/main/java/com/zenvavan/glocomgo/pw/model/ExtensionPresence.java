/*
 * Holds one extension's presence as parsed by Gson from short JSON keys, and turns its codes into
 * display text and color resource ids. getStatusText picks between getStatusLabel, when
 * onlineStatus is 1, and getLastSeenText, which reads onlineStatus as seconds since the epoch and
 * renders a relative last-seen string. getStatusColor and getStatusLabel share the same special
 * case for status code 0 with desktopStatus above 1 and icon 3. The static helpers map a bare
 * status code to a color or label id without needing an instance.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.Context;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import com.google.gson.annotations.SerializedName;

public class ExtensionPresence {
    @SerializedName("ex")
    private String extensionNumber;
    @SerializedName("sc")
    private int statusCode;
    @SerializedName("sm")
    private String statusMessage;
    /**
     * Three kinds of value reach the methods below: 0 gives the never-connected text, 1 makes
     * getStatusText show the status label, and any other value is treated as a Unix time in
     * seconds.
     */
    @SerializedName("os")
    private long onlineStatus;
    /**
     * Unlike the mobile and web fields, this is tested as a range: above 0 counts as desktop
     * presence, and above 1 together with code 0 and icon 3 counts as away from the desktop.
     */
    @SerializedName("ds")
    private long desktopStatus;
    /**
     * Only the value 1 counts as mobile presence in getPresenceDescription; webStatus is tested
     * the same way.
     */
    @SerializedName("ms")
    private int mobileStatus;
    @SerializedName("ws")
    private int webStatus;
    /**
     * Icon 5 overrides every other field in getStatusLabel; icon 3 takes part in the
     * away-from-desktop case.
     */
    @SerializedName("si")
    private int statusIcon;


    public long getDesktopStatus() {
        return desktopStatus;
    }

    public String getExtension() {
        return extensionNumber;
    }

    /**
     * Builds last-seen text by comparing now with onlineStatus. The branches run from the largest
     * gap to the smallest, so a gap of 400 days stops at the first branch and a 30 second gap
     * falls through to the last. Every result is wrapped in presence_last_seen_, and any exception
     * during the calculation or resource lookup yields an empty string.
     */
    public String getLastSeenText() {

        // A zero timestamp means no connection was recorded, so the date maths is skipped
        // entirely.
        if (onlineStatus == 0) {
            return App.getInstance().getString(R.string.presence_last_seen_, App.getInstance().getString(R.string.presence_status_never_connected));
        }
        Calendar calendar;
        try {
            calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();
            // Today's day of month is captured before the calendar is moved to the timestamp;
            // reading it afterwards would return the timestamp's day instead.
            final int today = calendar.get(Calendar.DAY_OF_MONTH);
            // Seconds are scaled to milliseconds: an onlineStatus of 1,700,000,000 becomes
            // 1,700,000,000,000 ms.
            calendar.setTimeInMillis(onlineStatus * 1000L);
            calendar.setTimeZone(TimeZone.getDefault());
            long timestamp = calendar.getTimeInMillis();
            final Date date = calendar.getTime();
            int timestampDay = calendar.get(Calendar.DAY_OF_MONTH);

            // get Absolute difference
            long diff = now - timestamp;
            // Taking the absolute value lets a timestamp ahead of the device clock be measured
            // like a past one.
            if (diff < 0)
                diff = -diff;

            //Calculate difference in days, hours and minutes
            long diffDays = diff / (24 * 60 * 60 * 1000);
            // Hours are the remainder after whole days: a gap of 26 hours gives diffDays 1 and
            // diffHours 2, but the day branch is checked first.
            long diffHours = diff / (60 * 60 * 1000) % 24;
            // Only reached when diffDays and diffHours are both 0, so the gap here is under an
            // hour; 30 minutes, which is 1,800,000 ms, gives 30.
            long diffMinutes = diff / (60 * 1000) % 1440;

            final String lastSeenOnlineStatus;

            // A gap of 2.5 days gives diffDays 2 and the month-day form. A gap from exactly 1 day
            // to just under 2 gives the yesterday-at time. A gap of 90 minutes gives diffHours 1.
            if (diffDays >= 360) {
                lastSeenOnlineStatus = App.getInstance().getString(R.string.presence_last_seen_a_long_time_ago);
            } else if (diffDays > 1) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd");
                // The formatter uses the calendar's zone, so the printed date matches the day the
                // calendar computed.
                dateFormatter.setTimeZone(TimeZone.getTimeZone(calendar.getTimeZone().getID()));
                lastSeenOnlineStatus = App.getInstance().getString(R.string.presence_last_seen_on, dateFormatter.format(date));
            } else if (diffDays == 1) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
                dateFormatter.setTimeZone(TimeZone.getTimeZone(calendar.getTimeZone().getID()));
                lastSeenOnlineStatus = App.getInstance().getString(R.string.presence_last_seen_yesterday_at, dateFormatter.format(date));
            } else if (diffHours > 0) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
                dateFormatter.setTimeZone(TimeZone.getTimeZone(calendar.getTimeZone().getID()));
                // A gap under 24 hours can still cross midnight, so comparing the day of month
                // decides between today and yesterday: 23:30 seen at 01:00 the next day gives
                // yesterday.
                if (today == timestampDay)
                    lastSeenOnlineStatus = App.getInstance().getString(R.string.presence_last_seen_today_at, dateFormatter.format(date));
                else
                    lastSeenOnlineStatus = App.getInstance().getString(R.string.presence_last_seen_yesterday_at, dateFormatter.format(date));
            } else if (diffMinutes > 0) {
                lastSeenOnlineStatus = App.getInstance().getString(R.string.presence_last_seen_n_minutes_ago, diffMinutes);
            } else {

                // Gaps under one minute, including a zero gap, end here.
                lastSeenOnlineStatus = App.getInstance().getString(R.string.presence_last_seen_less_than_a_min);
            }

            return App.getInstance().getString(R.string.presence_last_seen_, lastSeenOnlineStatus);
        } catch (Exception e) {
            return "";
        }
    }

    public int getMobileStatus() {
        return mobileStatus;
    }

    public long getOnlineStatus() {
        return onlineStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtensionPresence that = (ExtensionPresence) o;
        // Compares every field, with statusMessage checked null-safely through Objects.equals.
        return statusCode == that.statusCode &&
                onlineStatus == that.onlineStatus &&
                desktopStatus == that.desktopStatus &&
                mobileStatus == that.mobileStatus &&
                webStatus == that.webStatus &&
                statusIcon == that.statusIcon &&
                extensionNumber.equals(that.extensionNumber) &&
                Objects.equals(statusMessage, that.statusMessage);
    }

    public int getStatusColor() {
        // Code 0 with desktopStatus above 1 and icon 3 is drawn in the warning color, matching the
        // afk_desktop label chosen in getStatusLabel.
        if (statusCode == 0 && desktopStatus > 1 && statusIcon == 3 ) return R.color.warningColor;

        // Codes 1 and 2 share the destructive color, and unknown codes fall back to the available
        // color.
        switch (statusCode) {
            case 0:
                return R.color.approveColor;
            case 1:
            case 2:
                return R.color.destructiveColor;
            case 3:
                return R.color.warningColor;
            default:
                return R.color.approveColor;
        }
    }
    public String getPresenceDescription(Context context) {

        // Branches are ordered from three channels down to one, so the first match wins. Mobile 1,
        // web 1 and desktop 0 yields the mobile-and-web text, and no active channel yields an
        // empty string.
        return getMobileStatus() == 1 && getDesktopStatus() > 0 && getWebStatus() == 1
                ? context.getString(R.string.presence_desktop_mobile_and_web)
                : getMobileStatus() == 1 && getDesktopStatus() > 0
                ? context.getString(R.string.presence_desktop_and_mobile)
                : getWebStatus() == 1 && getDesktopStatus() > 0
                ? context.getString(R.string.presence_desktop_and_web)
                : getWebStatus() == 1 && getMobileStatus() == 1
                ? context.getString(R.string.presence_mobile_and_web)
                : getMobileStatus() == 1
                ? context.getString(R.string.presence_mobile)
                : getWebStatus() == 1
                ? context.getString(R.string.presence_web)
                : getDesktopStatus() > 0 ? context.getString(R.string.presence_desktop) : "";
    }
    /**
     * Shows the current status label only while onlineStatus is exactly 1; any other value,
     * including 0, gets last-seen text.
     */
    public String getStatusText() {
        if (onlineStatus == 1) {
            return getStatusLabel();
        }

        return getLastSeenText();
    }

    @Override
    public int hashCode() {
        // webStatus is not hashed, which still keeps the contract because equal objects agree on
        // every hashed field.
        return Objects.hash(extensionNumber, statusCode, statusMessage, onlineStatus, desktopStatus, mobileStatus, statusIcon);
    }

    /**
     * Checks run in a fixed priority: on-call icon 5, then a non-empty custom message, then the
     * away-from-desktop case, then the plain status code. So icon 5 with the message "Lunch" still
     * shows the on-call text.
     */
    public String getStatusLabel() {
        final int statusStringId;
        if (statusIcon == 5) {
            return App.getInstance().getString(R.string.on_call);
        } else if(statusMessage != null && !statusMessage.isEmpty()) {
            return statusMessage;
        }
       else if (statusCode == 0 && desktopStatus > 1 && statusIcon == 3 ) {
           return App.getInstance().getString(R.string.afk_desktop);
        }

        // Unlike the color mapping, code 2 gets its own do-not-disturb string here, and unknown
        // codes read as available.
        switch (statusCode) {
            case 0:
                statusStringId = R.string.presence_available;
                break;
            case 1:
                statusStringId = R.string.presence_busy;
                break;
            case 2:
                statusStringId = R.string.presence_dnd;
                break;
            case 3:
                statusStringId = R.string.presence_away;
                break;
            default:
                statusStringId = R.string.presence_available;
        }

        return App.getInstance().getString(statusStringId);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getStatusIcon() {
        return statusIcon;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getWebStatus() {
        return webStatus;
    }

    @Override
    public String toString() {
        return "ExtensionPresence{" +
                "extension='" + extensionNumber + '\'' +
                ", statusCode=" + statusCode +
                ", statusMessage='" + statusMessage + '\'' +
                ", onlineStatus=" + onlineStatus +
                ", desktopStatus=" + desktopStatus +
                ", mobileStatus=" + mobileStatus +
                ", webStatus=" + webStatus +
                ", statusIcon=" + statusIcon +
                '}';
    }


    /**
     * Same mapping as the switch in getStatusColor, but without the away-from-desktop special
     * case.
     */
    public static int colorForStatusCode(int statusCode) {
        int colorId;

        switch (statusCode) {
            case 0:
                colorId = R.color.approveColor;
                break;
            case 1:
            case 2:
                colorId = R.color.destructiveColor;
                break;
            case 3:
                colorId = R.color.warningColor;
                break;
            default:
                colorId = R.color.approveColor;
        }

        return colorId;
    }

    /**
     * Codes 1 and 2 both map to the busy string here, while getStatusLabel gives code 2 the
     * do-not-disturb string; unknown codes map to available.
     */
    public static int labelForStatusCode(int statusCode) {
        int colorId;

        switch (statusCode) {
            case 0:
                colorId = R.string.presence_available;
                break;
            case 1:
            case 2:
                colorId = R.string.presence_busy;
                break;
            case 3:
                colorId = R.string.presence_away;
                break;
            default:
                colorId = R.string.presence_available;
        }

        return colorId;
    }

}
