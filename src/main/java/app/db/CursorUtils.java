/*
 * Static helper that forwards a Bundle to a cursor as its extras.
 */
package app.db;

import android.database.Cursor;
import android.os.Bundle;

public final class CursorUtils {

    public static void setExtras(Cursor cursor, Bundle bundle) {
        cursor.setExtras(bundle);
    }

}
