/*
 * Static helpers for an Android calling app: caller identification from SIP URIs, contact lookups,
 * search-text styling, dialogs, keyboard and clipboard actions, formatting and password checks.
 * The main data path runs from getCallerInfo through toDisplayNumber, then the app's extension and
 * conference directories, then lookupNameAndPhoto and lookupEmails. Those lookups first read the
 * device contacts provider via queryContacts and fall back to the local Room database via
 * lookupContact. Most helpers read shared state from the App singleton (profile, prefs, stores),
 * so they need it to be initialised first. The only state kept here is the cached uniqueId.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.chat.Extension;
import app.chat.Recent;
import app.contacts4.ContactInfo;
import solsabex.SolsaBexContactWithNumbers;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.google.android.material.tabs.TabLayout;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

public class AppUtils {

    public static void configureTabFont(TabLayout tabLayout, Typeface tf) {
    }

    /**
     * Returns true only when the type is none of 0, 2 or 3, the number does not start with "*",
     * and no contact name is attached. Any one of these conditions makes it false.
     */
    public static boolean isRegularNumber(Recent recent) {
        if (recent.getType() == 0 || recent.getType() == 2 || recent.getType() == 3) {
            return false;
        } else if (recent.getNumber().startsWith("*")) {
            return false;
        } else if (!recent.getName().isEmpty()) { // Contact name provided
            return false;
        } else {
            return true;
        }
    }

    public static boolean isNightMode(Context context) {
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits from the other mode
        // flags, so a plain equality test is enough.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Scans the services the ActivityManager reports and compares them by fully qualified class
     * name. With onlyForeground set, a match counts only when that service runs in the foreground.
     * It returns false when App has no instance yet.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, boolean onlyForeground) {
        if (App.getInstance() == null) {
            return false;
        }

        ActivityManager manager = (ActivityManager) App.getInstance().getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return !onlyForeground || service.foreground;
            }
        }
        return false;
    }

    public static boolean isOldAndroid() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
    }

    public static boolean isTallScreen() {
        // Divides height by width in pixels. For example, 2340x1080 gives about 2.17 and counts as
        // tall, while 1920x1080 gives exactly 16/9 and does not, because the test is strictly
        // greater.
        float aspectRatio = Resources.getSystem().getDisplayMetrics().heightPixels / (float) Resources.getSystem().getDisplayMetrics().widthPixels;
        if (aspectRatio > 16f/9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null context is invalid. Contexts that are not an AppCompatActivity (such as an
     * application context) always count as valid. Activities are invalid once finishing, or, from
     * API 17 where isDestroyed exists, once destroyed.
     */
    public static boolean isActivityValid(Context context) {
        if (context == null) {
            return false;
        }

        if ( context instanceof AppCompatActivity ) {
            AppCompatActivity activity = (AppCompatActivity)context;
            if(Build.VERSION.SDK_INT >=  17)
            {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return false;
                }
            }
            else
            {
                if (activity.isFinishing()) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        // Uses the platform EMAIL_ADDRESS pattern, and matches() requires the whole input to fit,
        // so surrounding text makes it fail.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Resolves a display name, avatar and emails for a SIP caller string by trying several sources
     * in order. The result's name is never empty: if every source fails, it falls back to the bare
     * number.
     */
    public static CallerInfo getCallerInfo(String fullNumber) {
        String accountHostId = App.getInstance().profile.getTenantCode();

        String phoneNumber = AppUtils.toDisplayNumber(fullNumber);
        String forwardedExt = App.getInstance().prefs.getString("CALLER_ID_NUMBER", "");
        List<String> emails = new ArrayList<>();

        // strip forwarding prefix followed by the caller id number
        String forwardPrefix = App.getInstance().profile.getCmdCidList() + "*" + forwardedExt + "*";
        if(phoneNumber.startsWith(forwardPrefix)) {
            // replace removes every occurrence of the prefix, not only the leading one. The
            // startsWith check just guarantees at least one occurrence is at the front.
            phoneNumber = phoneNumber.replace(forwardPrefix, "");
        }

        // try to read name from the quoted display name
        String name = AppUtils.extractQuotedText(fullNumber);

        if(phoneNumber.equals(App.getInstance().profile.getCmdVoicemail())) {
            name = App.getInstance().getString(R.string.voicemail);
            // Voicemail and music-on-hold return early with null avatar and null emails. Callers
            // must therefore handle null from CallerInfo.getEmails.
            return new CallerInfo(name, null, null);
        }

        if(phoneNumber.equals(App.getInstance().profile.getCmdMusicOnHold())) { // MoH
            name = App.getInstance().getString(R.string.music_on_hold);
            return new CallerInfo(name, null, null);
        }

        Object avatar = null;
        // try to read display name from extension, otherwise from meeting room
        if(name.isEmpty()) {
            Extension extension = App.getInstance().extensionsByNumber.get(phoneNumber);
            if (extension != null) {
                if(TextUtils.isEmpty(name)) {
                    name = extension.getName();
                }
                // The avatar here is a GlideUrl. The emails list may receive null if the extension
                // has no email.
                avatar = AppUtils.getAvatarRequest(extension.getAvatar());
                emails.add(extension.getEmail());
            } else {
                Conference conference = App.getInstance().contactsStore.getConferenceByNumber(phoneNumber);
                if (conference != null) {
                    name = conference.getName();
                }
            }
        }

        // try to read display name from android content provider
        if(name.isEmpty() || name.equals(phoneNumber)) {
            Pair<String, String> pair = AppUtils.lookupNameAndPhoto(phoneNumber);
            emails = AppUtils.lookupEmails(phoneNumber);
            if(pair.first != null) {
                name = pair.first;
            }

            avatar = pair.second;
        }

        if(name.isEmpty()) {
            name = phoneNumber;
        }

        return new CallerInfo(name, avatar, emails);
    }

    /**
     * Numbers longer than 7 characters are matched by suffix after the account's international
     * prefix is removed. Shorter numbers are matched exactly.
     */
    private static SolsaBexContactWithNumbers lookupContact(String numFromRemoteHost) {
        if(numFromRemoteHost.length() > 7) { // search by suffix
            final String accountCodeId = App.getInstance().profile.getInternational();
            String cleanNum = numFromRemoteHost;
            if(numFromRemoteHost.startsWith(accountCodeId)) {
                String str = accountCodeId;
                if(accountCodeId.equals("+")) {
                    // replaceFirst treats its first argument as a regex, so a bare "+" must be
                    // escaped. For example, with prefix "+", "+38761123456" becomes "38761123456"
                    // and is queried as "%38761123456".
                    str = "\\+";
                }
                cleanNum = numFromRemoteHost.replaceFirst(str, "");
            }

            return App.getInstance().getRoomDb().getContactDao().findContactByNumber("%"+ cleanNum); // without account code

        } else {
            return App.getInstance().getRoomDb().getContactDao().findContactByNumber(numFromRemoteHost);
        }
    }

    // Highlight the search string
    public static void highlightMatches(TextView textView, String searchQuery, boolean highlightOnlyWordsStartingWithQuery) {
        String content = textView.getText().toString().toLowerCase();

        searchQuery = searchQuery.toLowerCase().trim();

        Spannable spannable=new SpannableString(textView.getText());

        String[] searchTokens = searchQuery.split(" "); // search tokens

        for (int i = 0; i < searchTokens.length; i++) { // highlight each search token

            String query = searchTokens[i];

            int index = content.indexOf(query, 0);

            if(index == -1) {
                // The view is left untouched (no span is applied, even for earlier tokens) unless
                // every token occurs somewhere in the text.
                return; // quit since some query not found
            }

            int indexTail = index;
            while (indexTail < content.length() && index != -1) {
                index = content.indexOf(query, indexTail);

                if (index != -1) {
                    // Only matches at the start of the text or right after whitespace are kept.
                    // For example, query "an" in "Dan Anderson" skips index 1 (after 'd') and
                    // highlights index 4.
                    if(highlightOnlyWordsStartingWithQuery) {
                        if (index > 0 && !String.valueOf(content.charAt(index - 1)).matches("\\s")) {
                            indexTail = index + 1; // go to next index
                            continue;
                        }
                    }

                    int textColor = androidx.core.content.ContextCompat.getColor(textView.getContext(), R.color.warningColor);
                    spannable.setSpan(new BackgroundColorSpan(textColor), index, query.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Advancing by one rather than by the query length also finds overlapping
                    // matches. For example, "aa" in "aaa" is marked at 0 and at 1.
                    indexTail = index + 1;
                }
            }
        }

        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Underlines only the first case-insensitive occurrence of query. For example, "Marko" with
     * "ar" underlines characters 1 to 3. An exact full match underlines the whole name, no match
     * returns an unstyled copy, and a null name yields an empty builder.
     */
    public static SpannableStringBuilder underlineMatch(CharSequence name, String query) {
        if(name != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(name);
            query = query.toLowerCase();
            if(!name.toString().toLowerCase().contains(query)) {
                return ssb;
            }

            int start = 0;
            int end = name.length();

            if(!name.toString().toLowerCase().equals(query)) {
                start = name.toString().toLowerCase().indexOf(query);
                end = start + query.length();
            }

            CharacterStyle STYLE_UL = new UnderlineSpan();
            ssb.setSpan(STYLE_UL, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        } else {
            return new SpannableStringBuilder("");
        }
    }

    /**
     * Both arguments are string resource ids, resolved against the given context before
     * delegating.
     */
    public static void showAlert(Context context, int titleResId, int message) {
        String title = context.getString(titleResId);
        String m = context.getString(message);
        AppUtils.showAlertDialog(context, title, m);
    }

    /**
     * A null context shows nothing. The OK button has no listener, so it only dismisses the
     * dialog.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        if(context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);

        builder.show();
    }

    /**
     * Toggles rather than shows: calling it while the keyboard is visible hides it. SHOW_FORCED
     * keeps the keyboard up until it is explicitly hidden.
     */
    public static void toggleKeyboard(Context context, EditText inputField) {
        final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(inputField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    public static void vibrate2(Context context) {
        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for a single 30 ms pulse.
        v.vibrate(30);
    }

    /**
     * Returns numeric codes for every rule broken, in the order 1, 3, 2, 4, 5, 6: 1 means under 8
     * characters, 3 no lowercase, 2 no uppercase, 4 no digit, 5 none of ! % * _ -, and 6 a
     * character outside letters, digits and those symbols. For example, "abc" yields [1, 2, 4, 5]
     * and an empty string yields all six codes.
     */
    public static ArrayList<Integer> getPasswordViolations(String password) {
        ArrayList<Integer> violations = new ArrayList<>();
        int minChars = 8;
        final String regexs[] = {
                ".*[a-z]+.*",
                ".*[A-Z]+.*",
                ".*[\\d]+.*",
                ".*[\\!%\\*_\\-]+.*", // symbols
                "^[A-Za-z\\d\\!%\\*_\\-]+$" // char set
        };

        if (password.length() < minChars) violations.add(1);
        if (!Pattern.matches(regexs[0], password)) violations.add(3);
        if (!Pattern.matches(regexs[1], password)) violations.add(2);
        if (!Pattern.matches(regexs[2], password)) violations.add(4);
        if (!Pattern.matches(regexs[3], password)) violations.add(5);
        if (!Pattern.matches(regexs[4], password)) violations.add(6);

        return violations;
    }

    public static CharSequence colorText(String text, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // EXCLUSIVE_INCLUSIVE makes text later appended at the end of the builder inherit the
        // colour.
        builder.setSpan(new ForegroundColorSpan(color), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * Minutes are not wrapped into hours. For example, 3725000 ms gives 62 minutes and 5 seconds,
     * formatted as "62:05".
     */
    public static String formatDuration(long millis) {
        long second = (millis / 1000) % 60;
        long minute = millis / (1000 * 60);

        return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
    }

    public static void copyResourceToClipboard(Context context, int labelResId, String text) {
        String label = context.getString(labelResId);
        copyToClipboard(context, label, text);
    }


    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard != null) {
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
            // On success the toast shows the label itself as its message.
            Toast.makeText(context, label, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.failed_to_copy_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the system display density and truncates. For example, 10 dp at density 2.625 gives
     * 26.25, which becomes 26 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    /**
     * Takes the first device-contacts row, including its photo URI. Otherwise it falls back to the
     * local database, which supplies only id and name. It returns null if neither source matches,
     * and without READ_CONTACTS it goes straight to the fallback.
     */
    public static ContactInfo getContactInfo(String number) {
        Cursor cursor = queryContacts(number);

        ContactInfo info = null;

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();

                info = new ContactInfo();
                long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("display_name"));
                String photoUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));

                info.setContactId(contactId);
                info.setName(name);
                info.setAvatarUri(photoUri);

            } else {

                SolsaBexContactWithNumbers contact = AppUtils.lookupContact(number);
                if(contact != null) {
                    info = new ContactInfo();
                    info.setContactId(contact.getContact().getContactId());
                    info.setName(contact.getContact().getFullName());
                }

            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return info;
    }

    /**
     * Returns null without READ_CONTACTS permission. Otherwise the caller owns the cursor and must
     * close it. The columns are later read by the literal names "_id", "display_name",
     * "photo_thumb_uri" and "contact_id".
     */
    private static Cursor queryContacts(String number) {
        String[] allProjection = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        };

        if(!PermissionUtils.hasPermission(App.getInstance(), Manifest.permission.READ_CONTACTS)) {
            return null;
        }

        // The number is URI-encoded because characters such as "+" or "#" would otherwise alter
        // the filter path segment.
        Uri contentUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = App.getInstance().getContentResolver().query(
                contentUri,
                allProjection, // projection
                null,   // selection
                null,                // selectionArgs
                null                // sort order
        );
        return cursor;
    }

    /**
     * For example, 125 seconds becomes "02:05". Like formatDuration, it never rolls minutes into
     * hours.
     */
    public static String formatMinutesSeconds(int seconds) {
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    /**
     * Builds the same URL as getAvatarUrl but wrapped for Glide, so the image request carries a
     * fixed User-Agent header.
     */
    public static GlideUrl getAvatarRequest(final String avatarId) {
        String host = App.getInstance().profile.getServerAddress();
        String port = App.getInstance().profile.getSslPort();
        return new GlideUrl("https://" + host + ":" + port + "/avatars/" + avatarId,
                new LazyHeaders.Builder()
                        .addHeader("User-Agent", "gloCOM Android 6.7.0+build.290")
                        .build());
    }

    public static String getAvatarUrl(final String avatarId) {
        String host = App.getInstance().profile.getServerAddress();
        String port = App.getInstance().profile.getSslPort();
        return "https://" + host + ":" + port + "/avatars/" + avatarId;
    }

    /**
     * Returns the text between the first pair of double quotes. For example, "\"Ana\"
     * <sip:101@host>" splits into "", "Ana", " <sip:101@host>" and yields "Ana". Input without a
     * quote, or a null input (whose exception is caught), yields "".
     */
    public static String extractQuotedText(String displayName) {
        String quotedText = "";
        try {
            String[] parts = displayName.split("\"");
            if (parts.length > 1) {
                quotedText = parts[1].split("\"")[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return quotedText;
    }

    /**
     * Returns ("", null) for an empty number. A name found in either source replaces the empty
     * default, but only device contacts supply a photo URI.
     */
    public static Pair<String, String> lookupNameAndPhoto(String phoneNumber) {
        String callerName = "";
        String photoUri = null;

        if (TextUtils.isEmpty(phoneNumber)) {
            return new Pair<>(callerName, photoUri);
        }

        Cursor cursor = queryContacts(phoneNumber);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                callerName = cursor.getString(cursor.getColumnIndex("display_name"));
                photoUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
            } else {
                SolsaBexContactWithNumbers contact = AppUtils.lookupContact(phoneNumber);
                if (contact != null) {
                    callerName = contact.getContact().getFullName();
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // Normalises a null display name so callers can call isEmpty on the first element safely.
        if(callerName == null) {
            callerName = "";
        }

        return new Pair<>(callerName, photoUri);
    }

    /**
     * Works in two steps: find the matching device contact's contact_id, then query the Email
     * table for every address bound to that id. The local-database fallback adds at most one
     * non-empty email.
     */
    public static List<String> lookupEmails(String phoneNumber) {
        String contactId = "";
        List<String> emails = new ArrayList<>();

        if (TextUtils.isEmpty(phoneNumber)) {
            return emails;
        }

        Cursor cursor = queryContacts(phoneNumber);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                if (!TextUtils.isEmpty(contactId)) {
                    Cursor emailCursor =
                            App.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {
                                            ContactsContract.CommonDataKinds.Email.DATA
                                    },
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId }, null);

                    if (emailCursor != null) {
                        try {
                            while (emailCursor.moveToNext()) {
                                String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                emails.add(email);
                            }
                        } finally {
                            emailCursor.close();
                        }

                    }
                }
            } else {
                SolsaBexContactWithNumbers contact = AppUtils.lookupContact(phoneNumber);
                if (contact != null) {
                    String email = contact.getContact().getEmail();
                    if(!TextUtils.isEmpty(email)) {
                        emails.add(email);
                    }
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return emails;
    }

    /**
     * Parses with libphonenumber using defaultRegionCode for numbers without a country code. It
     * returns 0 when parsing fails, when no region is found, or when no drawable has the
     * lowercased region-code name.
     */
    public static int getCountryFlagResId(Context context, String phoneNumber, String defaultRegionCode) {
        Logger.log("Utils", "getCountryIconResId number=" + phoneNumber + " defaultRegion=" + defaultRegionCode);
        PhoneNumber phone;
        try {
            phone = PhoneNumberUtil.getInstance().parse(phoneNumber, defaultRegionCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

        if(PhoneNumberUtil.getInstance().getRegionCodeForNumber(phone) == null) {
            return 0;
        }

        String countryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phone).toLowerCase();

        if(countryCode.equals("do")) {
            // Resource names must be valid Java identifiers and "do" is a Java keyword, so that
            // flag is stored under "d_".
            countryCode = "d_"; // Dominican Republic
        }

        int resId = context.getResources().getIdentifier(countryCode, "drawable", context.getPackageName());
        return resId;
    }

    // looks up a drawable resource id by its name
    public static int getDrawableResId(Context context, String resName) {
        // getIdentifier returns 0 when no drawable with that name exists in the app package.
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        return resId;
    }

    /**
     * Same dialog as showAlertDialog but not shown, so the caller controls when to show it. A null
     * context returns null.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        if(context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    public static String toDisplayNumber(String sipUri) {
        if (TextUtils.isEmpty(sipUri))
            return "";

        String accountHostId = App.getInstance().profile.getTenantCode();

        if (sipUri.contains("sip:")) {
            String[] components = sipUri.split("sip:");
            sipUri = components[1]; // sip full username (as ID)
            components = sipUri.split("@");
            String fullDialTo = components[0]; // strip @host part

            if(!TextUtils.isEmpty(accountHostId)) {

                // Falls back to 3 digits when the profile has no extension to measure.
                int extensionNumLength = 3;
                if (App.getInstance().profile.getExtension() != null) {
                    extensionNumLength = App.getInstance().profile.getExtension().length();
                }

                if (fullDialTo.startsWith(accountHostId)) {
                    if (fullDialTo.length() == extensionNumLength + accountHostId.length()) {
                        fullDialTo = fullDialTo.substring(accountHostId.length(), fullDialTo.length());
                    }
                }
            }

            return fullDialTo;
        }
        return "";
    }

    /**
     * Same parsing as toDisplayNumber but without tenant stripping, so the full SIP user part is
     * returned.
     */
    public static String extractSipUser(String sipUri) {
        if (!sipUri.contains("sip:"))
            return "";

        String[] components = sipUri.split("sip:");
        sipUri = components[1]; // sip full username (as ID)
        components = sipUri.split("@");
        String fullDialTo = components[0]; // strip @host part

        return fullDialTo;
    }
    /**
     * Unlisted types fall back to the main-number label. The numeric cases 10 and 12 map to the
     * company-main and main labels.
     */
    public static String getPhoneTypeLabel(Context context, int type) {
        String value = context.getString(R.string.number_type_main);
        switch(type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: value = context.getString(R.string.number_type_mobile); break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: value = context.getString(R.string.number_type_home); break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: value = context.getString(R.string.number_type_work); break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK: value = context.getString(R.string.number_type_callback); break;

            case 10: value = context.getString(R.string.number_type_company_main); break;
            case 12: value = context.getString(R.string.number_type_main); break;
        }

        return value;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Synchronized so concurrent first calls cannot generate two different ids. The id is cached
     * in the static field, read from private preferences, or created once as a random UUID. commit
     * writes it synchronously before returning, so it survives restarts until app data is cleared.
     */
    public synchronized static String getUniqueId(Context context) {
        if (uniqueId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                editor.commit();
            }
        }
        return uniqueId;
    }

    /**
     * Lazily filled by getUniqueId and guarded by the class lock taken by that synchronized
     * method.
     */
    private static String uniqueId;

    public static String getAppVersionName() {
        // split takes a regex, so "+" is escaped. Keeping element 0 drops the build metadata after
        // the plus sign.
        String version = "6.7.0+build.290".split("\\+")[0];
        String appName = App.getInstance().getString(com.masoudss.lib.R.string.app_name);
        return appName + " Android v" + version;

    }

    public static long nowNanos() {
        // Scales milliseconds to nanoseconds, so resolution stays at one millisecond. A long holds
        // about 292 years of nanoseconds since the epoch, so the product does not overflow for
        // current times.
        return System.currentTimeMillis() * 1000L*1000L;
    }

    public static void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The context must be an Activity or the cast throws. With no focused view there is no
        // window token, so the method returns without hiding anything.
        View v = ((Activity) context).getCurrentFocus();
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Result of getCallerInfo. The avatar is a GlideUrl, a contact photo URI string, or null. The
     * emails list is null for voicemail and music-on-hold and may contain null entries from
     * extensions.
     */
    public static class CallerInfo {
        private String name;
        private Object avatar;
        private List<String> emails = null;

        public CallerInfo(String name, Object avatar, List<String> emails) {
            this.name = name;
            this.avatar = avatar;
            this.emails = emails;
        }
        public Object getAvatar() { return avatar; }
        public List<String> getEmails() { return emails; }
        public String getName() { return name; }
    }
}
