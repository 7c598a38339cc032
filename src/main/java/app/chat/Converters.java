/*
 * Static helpers that flatten string lists and phone-number lists into ';'-separated text and
 * back, and map contact, number and favorite enum types to and from integer codes. The text
 * formats are written to be read back by their partner method: listToString pairs with
 * stringToList, and contactsToString pairs with stringToContacts.
 */
package app.chat;

import app.favorites.Favorite;
import app.settings.PhoneNumber;
import solsabex.SolsaBexContact;
import solsabex.SolsaBexContactNumber;

import java.util.ArrayList;
import java.util.List;

public class Converters
{
    public Converters() {}

    /**
     * Splits on ';', and blank or whitespace-only input gives an empty list. String.split drops
     * trailing empty pieces but keeps leading ones, so "a;b;" gives [a, b] while ";a" gives ["",
     * a].
     */
    public static List<String> stringToList(String data) {
        List<String> returnValue = new ArrayList<>();

        if (data.trim().isEmpty()) {
            return returnValue;
        }

        String[] contactsArray = data.split(";");

        for (String contacts : contactsArray) {
            returnValue.add(contacts);
        }

        return returnValue;
    }

    // Entries are "number:label" pairs separated by ';'
    public static List<PhoneNumber> stringToContacts(String data) {
        // Null or blank input gives an empty list. Each entry is split at ':' with limit -1 so
        // that an empty label survives, e.g. "555:" gives number "555" with label "".
        List<PhoneNumber> returnValue = new ArrayList<>();

        if (data == null || data.trim().isEmpty()) {
            return returnValue;
        }

        String[] contactsArray = data.split(";");

        for (String contacts : contactsArray) {
            String[] phoneNumberArray = contacts.split(":", -1);
            returnValue.add(new PhoneNumber(phoneNumberArray[0], phoneNumberArray[1]));
        }

        return returnValue;
    }

    /**
     * Joins with ';' and leaves no trailing separator, e.g. [a, b] becomes "a;b". Null or empty
     * input gives "".
     */
    public static String listToString(List<String> list) {
        if (list == null || list.isEmpty())
            return "";

        StringBuilder returnValue = new StringBuilder();

        for (int i = 0; i < list.size(); i++)
        {
            returnValue.append(list.get(i));

            if (i != list.size() - 1) {
                returnValue.append(";");
            }

        }

        return returnValue.toString();
    }

    /**
     * Writes each entry as "phoneNumber:label" and joins entries with ';', e.g.
     * "555:home;777:work". StringBuilder appends a null label as the text "null".
     */
    public static String contactsToString(List<PhoneNumber> data) {
        if (data == null || data.isEmpty())
            return "";

        StringBuilder returnValue = new StringBuilder();

        for (int i = 0; i < data.size(); i++)
        {
            returnValue.append(data.get(i).phoneNumber);
            returnValue.append(":");
            returnValue.append(data.get(i).label);

            if (i != data.size() - 1) {
                returnValue.append(";");
            }
        }

        return returnValue.toString();
    }

    /**
     * A null type maps to a null code, and the reverse direction goes through the enum's own
     * fromCode.
     */
    public static Integer toInteger(SolsaBexContact.ContactType contactType) {
        return contactType == null ? null : contactType.getCode();
    }

    public static SolsaBexContact.ContactType integerToStatus(Integer statusId) {
        return SolsaBexContact.ContactType.Companion.fromCode(statusId);
    }

    public static Integer toInteger(SolsaBexContactNumber.NumberType numberType) {
        return numberType == null ? null : numberType.getCode();
    }

    public static SolsaBexContactNumber.NumberType integerToType(Integer typeId) {
        return SolsaBexContactNumber.NumberType.Companion.fromCode(typeId);
    }

    /**
     * Favorite types use the companion's toValue and fromValue and travel as a primitive int.
     */
    public static int toInt(Favorite.FavoriteType favoriteType) {
        return Favorite.FavoriteType.Companion.toValue(favoriteType);
    }

    public static Favorite.FavoriteType intToStatus(int statusId) {
        return Favorite.FavoriteType.Companion.fromValue(statusId);
    }
}
