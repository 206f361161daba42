/*
 * Stand-in for the phone's contacts provider (the host's part under Robolectric): a few phone
 * rows that the app's contact queries read, filtered by _ID when the query asks for one.
 */
package pt.solnotra.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

public class PhoneContacts extends ContentProvider {
    static final Object[][] ROWS = {
            {1L, "Ana Silva", "912345678", "2", null},
            {2L, "Bruno Costa", "+351 963 456 789", "2", null},
            {3L, "Carla Sousa", "935551234", "1", null},
            {4L, "João Ribeiro", "917778899", "2", null},
    };

    /** Registers the provider for the contacts authority in the running app. */
    public static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] all = {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.PHOTO_THUMBNAIL_URI};
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : ROWS) {
            // Only selectionArgs[0] is read, always as an _ID; uri, selection and sortOrder are
            // ignored, unlike the contacts provider, which applies them.
            if (selectionArgs != null && !selectionArgs[0].equals(String.valueOf(row[0])))
                continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row[java.util.Arrays.asList(all).indexOf(projection[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes change nothing, unlike the contacts provider, which stores them.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
