/*
 * Stores the app's local data in SQLite: Smsborlix accounts with a daily remaining-SMS count,
 * recently used contacts, a sent-message history and per-account recipient emails. Callers reach
 * it through getInstance. Recipient queries merge the recent-contacts table with phone numbers
 * read from the ContactsContract provider. Sent history is soft-deleted: rows are blanked and
 * flagged, not removed, so SMS totals still count them. Any upgrade drops every table and
 * recreates it, discarding stored data.
 */
package pt.solnotra.solnotra.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Calendar;

import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.recipient.Recipient;

/**
 * Single shared helper over solnotra.db. One writable database stays open for the helper's lifetime
 * and serves both reads and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String tag = DatabaseHelper.class.getSimpleName();

    /**
     * Created lazily by getInstance; the Context passed on that first call is the one kept in the
     * context field.
     */
    private static DatabaseHelper instance;

    /**
     * Opened in the constructor and shared by every query and write below.
     */
    private SQLiteDatabase writableDb;
    /**
     * Used for ContentResolver queries against the device's phone contacts.
     */
    private Context context;

    /**
     * Readers fetch these columns by position: 0 id, 1 name, 2 number, 3 type and 4 photo
     * thumbnail URI. This projection is only used on API levels above GINGERBREAD_MR1.
     */
    private final static String[] phonePhotoProjection = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
    };

    /**
     * Same first four columns without the photo thumbnail, used on API levels up to
     * GINGERBREAD_MR1.
     */
    private final static String[] phoneProjection = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE
    };

    //SQL Statements definitions

    private static final int DATABASE_VERSION = 23;

    private static final String DATABASE_NAME = "solnotra.db";

    //Contacts
    private static final String RECENT_CONTACT_TABLE_NAME = "recent_contacts";
    private static final String RECENT_CONTACT_COLUMN_ID = BaseColumns._ID;
    private static final String RECENT_CONTACT_COLUMN_NAME = "name";
    private static final String RECENT_CONTACT_COLUMN_NUMBER = "number";
    /**
     * Holds the provider's Phone.TYPE value, which getRecentContacts reads back under the
     * Phone.LABEL alias.
     */
    private static final String RECENT_CONTACT_NUMBER_TYPE = "number_type";
    private static final String RECENT_CONTACT_COLUMN_CONTACT_ID = "contact_id";
    /**
     * Filled with MessageUtils.getCurrentTimestamp and sorted as text to pick the 10 newest
     * recents, so that timestamp format has to sort in time order.
     */
    private static final String RECENT_CONTACT_COLUMN_DATE = "date";
    private static final String RECENT_CONTACT_COLUMN_PHOTO = "photo";

    /**
     * contact_id is unique with ON CONFLICT REPLACE. Adding a contact that is already stored
     * deletes the old row and inserts a new one with a fresh date, which moves it to the top of
     * the recent list.
     */
    private static final String CREATE_TABLE_RECENT_CONTACT
            = "CREATE TABLE " + RECENT_CONTACT_TABLE_NAME + " ("
            + RECENT_CONTACT_COLUMN_ID + " INTEGER PRIMARY KEY,"
            + RECENT_CONTACT_COLUMN_NAME + " TEXT, "
            + RECENT_CONTACT_COLUMN_NUMBER + " TEXT, "
            + RECENT_CONTACT_NUMBER_TYPE + " TEXT, "
            + RECENT_CONTACT_COLUMN_CONTACT_ID + " INTEGER UNIQUE NOT NULL, "
            + RECENT_CONTACT_COLUMN_PHOTO + " TEXT, "
            + RECENT_CONTACT_COLUMN_DATE + " TEXT NOT NULL, "
            + "UNIQUE (" + RECENT_CONTACT_COLUMN_CONTACT_ID + ") ON CONFLICT REPLACE "
            + ");";

    //Smsborlix account
    private static final String SMSBORLIX_ACCOUNT_TABLE_NAME = "smsborlix_account";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_ID = BaseColumns._ID;
    private static final String SMSBORLIX_ACCOUNT_COLUMN_EMAIL = "email";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_PASSWORD = "password";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_TYPE = "type";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_QUESTION = "question";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_ANSWER = "answer";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_NUMBER = "number";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_NAME = "name";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_BIRTH = "birth";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_GENDER = "gender";
    /**
     * Only trusted together with the date column: getRemainingSms returns this count only on the
     * day stored there.
     */
    private static final String SMSBORLIX_ACCOUNT_COLUMN_N_REMAINING = "n_remaining";
    private static final String SMSBORLIX_ACCOUNT_COLUMN_DATE = "date";

    /**
     * Email is unique with ON CONFLICT REPLACE. insertAccount for an existing email replaces the
     * whole row, so any column not supplied, such as the remaining count when it is null, ends up
     * null.
     */
    private static final String CREATE_TABLE_SMSBORLIX_ACCOUNT
            = "CREATE TABLE " + SMSBORLIX_ACCOUNT_TABLE_NAME + " ("
            + SMSBORLIX_ACCOUNT_COLUMN_ID + " INTEGER PRIMARY KEY,"
            + SMSBORLIX_ACCOUNT_COLUMN_EMAIL + " TEXT UNIQUE NOT NULL, "
            + SMSBORLIX_ACCOUNT_COLUMN_PASSWORD + " TEXT NOT NULL, "
            + SMSBORLIX_ACCOUNT_COLUMN_TYPE + " TEXT NOT NULL, "
            + SMSBORLIX_ACCOUNT_COLUMN_QUESTION + " TEXT, "
            + SMSBORLIX_ACCOUNT_COLUMN_ANSWER + " TEXT, "
            + SMSBORLIX_ACCOUNT_COLUMN_NUMBER + " TEXT, "
            + SMSBORLIX_ACCOUNT_COLUMN_NAME + " TEXT, "
            + SMSBORLIX_ACCOUNT_COLUMN_BIRTH+ " TEXT, "
            + SMSBORLIX_ACCOUNT_COLUMN_GENDER + " TEXT, "
            + SMSBORLIX_ACCOUNT_COLUMN_N_REMAINING + " INTEGER, "
            + SMSBORLIX_ACCOUNT_COLUMN_DATE + " TEXT, "
            + "UNIQUE (" + SMSBORLIX_ACCOUNT_COLUMN_EMAIL + ") ON CONFLICT REPLACE "
            + ");";

    //Sent history
    private static final String SENT_HISTORY_TABLE_NAME = "sent_history";
    private static final String SENT_HISTORY_COLUMN_ID = BaseColumns._ID;
    /**
     * The column name says account id, but addSentHistory stores the sending account's email here,
     * and getSentHistory joins on it against the account email.
     */
    private static final String SENT_HISTORY_COLUMN_ACCOUNT_EMAIL = "borlix_account_id";
    private static final String SENT_HISTORY_COLUMN_RECIPIENT_ID = "recipient_id";
    private static final String SENT_HISTORY_COLUMN_RECIPIENT_NAME = "recipient_name";
    private static final String SENT_HISTORY_COLUMN_RECIPIENT_NUMBER = "recipient_number";
    private static final String SENT_HISTORY_COLUMN_MESSAGE_BODY = "message_body";
    private static final String SENT_HISTORY_COLUMN_DATE_SENT = "date";
    private static final String SENT_HISTORY_COLUMN_N_SMS = "n_sms";
    /**
     * 0 for visible rows and 1 after either mark-deleted method; getSentHistory returns only rows
     * with 0.
     */
    private static final String SENT_HISTORY_COLUMN_IS_DELETED = "deleted";

    /**
     * No uniqueness constraint, so each call to addSentHistory adds its own row.
     */
    private static final String CREATE_TABLE_SENT_HISTORY
            = "CREATE TABLE " + SENT_HISTORY_TABLE_NAME + " ("
            + SENT_HISTORY_COLUMN_ID + " INTEGER PRIMARY KEY,"
            + SENT_HISTORY_COLUMN_ACCOUNT_EMAIL + " TEXT NOT NULL, "
            + SENT_HISTORY_COLUMN_RECIPIENT_ID + " INTEGER NOT NULL, "
            + SENT_HISTORY_COLUMN_RECIPIENT_NAME + " TEXT NOT NULL, "
            + SENT_HISTORY_COLUMN_RECIPIENT_NUMBER + " TEXT NOT NULL, "
            + SENT_HISTORY_COLUMN_MESSAGE_BODY + " TEXT NOT NULL, "
            + SENT_HISTORY_COLUMN_DATE_SENT + " TEXT NOT NULL, "
            + SENT_HISTORY_COLUMN_N_SMS + " INTEGER NOT NULL, "
            + SENT_HISTORY_COLUMN_IS_DELETED + " INTEGER NOT NULL"
            + ");";

    //Recipient email information associated to send account
    private static final String RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_TABLE_NAME = "recipient_email_send_account_info";
    private static final String RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_ID = BaseColumns._ID;
    private static final String RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_SEND_ACCOUNT_ID = "borlix_account_id";
    private static final String RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_RECIPIENT_EMAIL = "recipient_email";

    /**
     * The account id column is unique with ON CONFLICT REPLACE, so each account keeps at most one
     * recipient email, and adding another overwrites it.
     */
    private static final String CREATE_TABLE_REC_EMAIL_ASSOCIATED_TO_TABLE
            = "CREATE TABLE " + RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_TABLE_NAME + " ("
            + RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_ID + " INTEGER PRIMARY KEY,"
            + RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_SEND_ACCOUNT_ID + " TEXT NOT NULL, "
            + RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_RECIPIENT_EMAIL + " TEXT NOT NULL, "
            + "UNIQUE (" + RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_SEND_ACCOUNT_ID + ") ON CONFLICT REPLACE "
            + ");";

    //End SQL Statements definitions

    public static DatabaseHelper getInstance(Context ctx) {
        // Later calls return the first instance and ignore their ctx argument.
        if (instance == null) {
            instance = new DatabaseHelper(ctx);
        }

        return instance;
    }

    private DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase runs onCreate or onUpgrade when needed, so schema work happens
        // during the first getInstance call, on that caller's thread.
        writableDb = getWritableDatabase();
        context = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, on a new database file, and creates all four tables.
        db.execSQL(CREATE_TABLE_RECENT_CONTACT);
        db.execSQL(CREATE_TABLE_SMSBORLIX_ACCOUNT);
        db.execSQL(CREATE_TABLE_SENT_HISTORY);
        db.execSQL(CREATE_TABLE_REC_EMAIL_ASSOCIATED_TO_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops a table that onCreate does not create, so an upgraded file ends up with only the
        // four current tables.
        db.execSQL("DROP TABLE IF EXISTS remaining_sms");
        db.execSQL("DROP TABLE IF EXISTS " + RECENT_CONTACT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SMSBORLIX_ACCOUNT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SENT_HISTORY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_TABLE_NAME);

        // The old and new version numbers are ignored. Every upgrade discards accounts, history,
        // recent contacts and recipient emails, then rebuilds the empty schema.
        onCreate(db);
    }

    /**
     * Returns -1 when no account has this email. It returns the stored count when the stored date
     * equals today, and 10 otherwise; for example, a count of 3 saved yesterday reads as 10 today.
     */
    public int getRemainingSms(String email) {
        String dbDateToday = MessageUtils.getTodayDate();

        Cursor cursor = writableDb.query(SMSBORLIX_ACCOUNT_TABLE_NAME,
                new String[]{SMSBORLIX_ACCOUNT_COLUMN_EMAIL, SMSBORLIX_ACCOUNT_COLUMN_N_REMAINING,
                        SMSBORLIX_ACCOUNT_COLUMN_DATE},
                SMSBORLIX_ACCOUNT_COLUMN_EMAIL + " = ?",
                new String[]{
                        email
                },
                null, null, null);

        int nRemaining = -1;

        if (cursor.moveToNext()) {
            String lastUpdateDate = cursor.getString(cursor.getColumnIndex(SMSBORLIX_ACCOUNT_COLUMN_DATE));
            // Both dates come from MessageUtils.getTodayDate (stored through updateRemainingSms or
            // insertAccount), so string equality tests for the same day. A null stored date never
            // matches.
            if (dbDateToday.equals(lastUpdateDate)) {
                nRemaining = cursor.getInt(cursor.getColumnIndex(SMSBORLIX_ACCOUNT_COLUMN_N_REMAINING));
            } else {
                // Stored count is not from today
                nRemaining = 10;
            }

        }

        cursor.close();
        return nRemaining;
    }

    /**
     * Stamps today's date with the count so getRemainingSms treats it as current. It returns false
     * when no row has this email, because update never inserts.
     */
    public boolean updateRemainingSms(String email, int nRemaining) {
        String dbDateToday = MessageUtils.getTodayDate();

        ContentValues values = new ContentValues();
        values.put(SMSBORLIX_ACCOUNT_COLUMN_N_REMAINING, nRemaining);
        values.put(SMSBORLIX_ACCOUNT_COLUMN_DATE, dbDateToday);

        return writableDb.update(SMSBORLIX_ACCOUNT_TABLE_NAME,
                values,
                SMSBORLIX_ACCOUNT_COLUMN_EMAIL + " = ?",
                new String[]{email}
        ) > 0;
    }

    /**
     * Negative ids are refused without touching the database. An id of 0 passes this check, but
     * getRecentContacts filters it out.
     */
    public boolean addRecentContact(long id) {
        if (id >= 0) {
            ContentValues values = buildContactValues(id);

            long recentContactId = writableDb.insert(RECENT_CONTACT_TABLE_NAME, null, values);

            return recentContactId != -1;
        }

        return false;
    }

    /**
     * Looks up one phone-data row whose Phone._ID equals id and turns it into a recent_contacts
     * row stamped with the current timestamp. It returns null when the provider has no such row.
     */
    private ContentValues buildContactValues(long id) {
        ContentValues values = null;

        String date = MessageUtils.getCurrentTimestamp();

        Cursor peopleCursor;

        // The photo thumbnail column is only requested above GINGERBREAD_MR1; older API levels use
        // the projection without it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            peopleCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phonePhotoProjection,
                    phonePhotoProjection[0] + " = ?",
                    new String[]{"" + id},
                    null);
        }
        else {
            peopleCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phoneProjection,
                    phoneProjection[0] + " = ?",
                    new String[]{"" + id},
                    null);
        }

        // Only the first match is used. Columns are read by position in the projection: 1 name, 2
        // number, 3 type.
        if (peopleCursor.moveToNext()) {
            String name = peopleCursor.getString(1);
            String address = peopleCursor.getString(2);
            String type = peopleCursor.getString(3);

            values = new ContentValues();
            values.put(RECENT_CONTACT_COLUMN_CONTACT_ID, id);
            values.put(RECENT_CONTACT_COLUMN_DATE, date);
            values.put(RECENT_CONTACT_COLUMN_NAME, name);
            values.put(RECENT_CONTACT_COLUMN_NUMBER, address);
            values.put(RECENT_CONTACT_NUMBER_TYPE, type);

            // This repeats the query's API check, so index 4 is only read when
            // phonePhotoProjection, the only projection with a fifth column, was used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                String photoUri = peopleCursor.getString(4);
                values.put(RECENT_CONTACT_COLUMN_PHOTO, photoUri);
            }
            else {
                // The cast selects the String overload of ContentValues.put so that an explicit
                // null is stored.
                values.put(RECENT_CONTACT_COLUMN_PHOTO, (String) null);
            }
        }

        peopleCursor.close();

        return values;
    }

    /**
     * Checks whether the provider still has a phone-data row with this _ID.
     * phonePhotoProjection[0] is just Phone._ID, so this selection works on every API level.
     */
    private boolean contactExists(long contactId) {
        Cursor peopleCursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone._ID
                },
                phonePhotoProjection[0] + " = ?",
                new String[]{"" + contactId},
                null);

        boolean exists = peopleCursor.moveToNext();

        peopleCursor.close();

        return exists;
    }

    public Cursor getRecentContacts() {
        // Aliases the columns to the provider's names so the cursor reads like a contacts query: 0
        // id, 1 name, 2 number, 3 type as LABEL, 4 photo, 5 date. At most 10 rows come back,
        // newest first.
        String selectSQL = "SELECT " + RECENT_CONTACT_COLUMN_CONTACT_ID + " AS " + RECENT_CONTACT_COLUMN_ID
                + ", " + RECENT_CONTACT_COLUMN_NAME + " AS " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                + ", " + RECENT_CONTACT_COLUMN_NUMBER + " AS " + ContactsContract.CommonDataKinds.Phone.NUMBER
                + ", " + RECENT_CONTACT_NUMBER_TYPE + " AS " + ContactsContract.CommonDataKinds.Phone.LABEL
                + ", " + RECENT_CONTACT_COLUMN_PHOTO
                + ", " + RECENT_CONTACT_COLUMN_DATE
                + " FROM " + RECENT_CONTACT_TABLE_NAME
                + " WHERE " + RECENT_CONTACT_COLUMN_CONTACT_ID + " > 0 "
                + "ORDER BY " + RECENT_CONTACT_COLUMN_DATE + " DESC LIMIT 10";

        return writableDb.rawQuery(selectSQL, null);
    }

    /**
     * Builds the full picker list in two passes. First come recent contacts, newest first, that
     * still exist in the provider. Then every provider phone number follows, sorted by display
     * name, skipping any entry the list already contains by Recipient.equals.
     */
    public ArrayList<Recipient> getRecipients() {
        ArrayList<Recipient> recipients = new ArrayList<>();

        Cursor recentContactsCursor = getRecentContacts();

        while (recentContactsCursor.moveToNext()) {
            Recipient recipient = new Recipient(
                    recentContactsCursor.getLong(0),
                    recentContactsCursor.getString(1),
                    recentContactsCursor.getString(2),
                    recentContactsCursor.getString(3),
                    recentContactsCursor.getString(4),
                    recentContactsCursor.getString(5)
            );

            // Drops recents whose phone row is gone from the device, at the cost of one provider
            // query for each recent.
            if (contactExists(recipient.getId())) {
                recipients.add(recipient);
            }
        }

        Cursor peopleCursor;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            peopleCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phonePhotoProjection,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

            while (peopleCursor.moveToNext()) {
                Recipient recipient = new Recipient(
                        peopleCursor.getLong(0),
                        peopleCursor.getString(1),
                        peopleCursor.getString(2),
                        peopleCursor.getString(3),
                        peopleCursor.getString(4)
                );

                // When a provider row equals a recent one, the recent copy, which carries its
                // stored date, is the one kept.
                if (!recipients.contains(recipient)) {
                    recipients.add(recipient);
                }
            }
        }
        else {
            peopleCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phoneProjection,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

            while (peopleCursor.moveToNext()) {
                // These API levels have no photo column, so the photo argument is null.
                Recipient recipient = new Recipient(
                        peopleCursor.getLong(0),
                        peopleCursor.getString(1),
                        peopleCursor.getString(2),
                        peopleCursor.getString(3),
                        null
                );

                if (!recipients.contains(recipient)) {
                    recipients.add(recipient);
                }
            }
        }

        peopleCursor.close();
        recentContactsCursor.close();

        return recipients;
    }

    /**
     * remaining and today's date are written together only when remaining is non-null. Otherwise
     * both stay null, and getRemainingSms reads 10 until updateRemainingSms saves a count.
     */
    public boolean insertAccount(String email, String password, String question, String answer,
                                 String number, String type, String name, String birth, String gender, Integer remaining) {
        ContentValues values = new ContentValues();
        values.put(SMSBORLIX_ACCOUNT_COLUMN_EMAIL, email);
        values.put(SMSBORLIX_ACCOUNT_COLUMN_PASSWORD, password);
        values.put(SMSBORLIX_ACCOUNT_COLUMN_QUESTION, question);
        values.put(SMSBORLIX_ACCOUNT_COLUMN_ANSWER, answer);
        values.put(SMSBORLIX_ACCOUNT_COLUMN_NUMBER, number);
        values.put(SMSBORLIX_ACCOUNT_COLUMN_TYPE, type);
        values.put(SMSBORLIX_ACCOUNT_COLUMN_NAME, name);
        values.put(SMSBORLIX_ACCOUNT_COLUMN_BIRTH, birth);
        values.put(SMSBORLIX_ACCOUNT_COLUMN_GENDER, gender);

        if (remaining != null) {
            values.put(SMSBORLIX_ACCOUNT_COLUMN_N_REMAINING, remaining);
            values.put(SMSBORLIX_ACCOUNT_COLUMN_DATE, MessageUtils.getTodayDate());
        }

        return writableDb.insert(SMSBORLIX_ACCOUNT_TABLE_NAME, null, values) != -1;
    }

    /**
     * Returns true when a row matched; the email column is unique, so at most one row can.
     */
    public boolean updatePassword(String email, String newPwd) {
        ContentValues values = new ContentValues();
        values.put(SMSBORLIX_ACCOUNT_COLUMN_PASSWORD, newPwd);

        return writableDb.update(
                SMSBORLIX_ACCOUNT_TABLE_NAME,
                values,
                SMSBORLIX_ACCOUNT_COLUMN_EMAIL + " = ?",
                new String[]{email}
        ) > 0;
    }

    /**
     * True when the account table has at least one row; only the first row is stepped to.
     */
    public boolean hasAccount() {
        Cursor checkAccountCursor = writableDb.query(
                SMSBORLIX_ACCOUNT_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null
        );

        boolean hasAccount = checkAccountCursor.moveToNext();

        checkAccountCursor.close();

        return hasAccount;
    }

    public boolean accountExists(String email) {
        Cursor checkAccountCursor = writableDb.query(
                SMSBORLIX_ACCOUNT_TABLE_NAME,
                new String[]{SMSBORLIX_ACCOUNT_COLUMN_EMAIL},
                SMSBORLIX_ACCOUNT_COLUMN_EMAIL + " = ?",
                new String[]{
                        email
                },
                null,
                null,
                null
        );

        boolean hasAccount = checkAccountCursor.moveToNext();

        checkAccountCursor.close();

        return hasAccount;
    }

    /**
     * Records one send with the current timestamp and deleted = 0. nMessages is the SMS count that
     * getTotalSmsSent and getSmsSentThisMonth add up.
     */
    public boolean addSentHistory(String accountEmail, Recipient recipient, String messageBody,
                                  int nMessages) {
        ContentValues values = new ContentValues();
        values.put(SENT_HISTORY_COLUMN_ACCOUNT_EMAIL, accountEmail);
        values.put(SENT_HISTORY_COLUMN_RECIPIENT_ID, recipient.getId());
        values.put(SENT_HISTORY_COLUMN_RECIPIENT_NAME, recipient.getName());
        values.put(SENT_HISTORY_COLUMN_RECIPIENT_NUMBER, recipient.getAddress());
        values.put(SENT_HISTORY_COLUMN_MESSAGE_BODY, messageBody);
        values.put(SENT_HISTORY_COLUMN_DATE_SENT, MessageUtils.getCurrentTimestamp());
        values.put(SENT_HISTORY_COLUMN_N_SMS, nMessages);
        values.put(SENT_HISTORY_COLUMN_IS_DELETED, 0);

        return writableDb.insert(SENT_HISTORY_TABLE_NAME, null, values) != -1;
    }

    public Cursor getSentHistory() {
        // The LEFT JOIN keeps history rows whose account no longer exists, giving them a null
        // number. The columns are 0 id, 1 recipient name, 2 date, 3 body, 4 account email and 5
        // account number, newest first.
        String selectSQL =
                "SELECT "
                        + "a." + SENT_HISTORY_COLUMN_ID
                        + ", a." + SENT_HISTORY_COLUMN_RECIPIENT_NAME
                        + ", a." + SENT_HISTORY_COLUMN_DATE_SENT
                        + ", a." + SENT_HISTORY_COLUMN_MESSAGE_BODY
                        + ", a." + SENT_HISTORY_COLUMN_ACCOUNT_EMAIL
                        + ", b." + SMSBORLIX_ACCOUNT_COLUMN_NUMBER
                        + " FROM " + SENT_HISTORY_TABLE_NAME + " a "
                        + "LEFT JOIN " + SMSBORLIX_ACCOUNT_TABLE_NAME + " b ON a." + SENT_HISTORY_COLUMN_ACCOUNT_EMAIL
                        + " = b." + SMSBORLIX_ACCOUNT_COLUMN_EMAIL
                        + " WHERE a." + SENT_HISTORY_COLUMN_IS_DELETED + " = ?"
                        + " ORDER BY a." + SENT_HISTORY_COLUMN_DATE_SENT + " DESC";

        return writableDb.rawQuery(selectSQL, new String[]{"0"});
    }

    /**
     * Returns every account in table order; the caller owns the cursor and closes it.
     */
    public Cursor getAccounts() {
        return writableDb.query(
                SMSBORLIX_ACCOUNT_TABLE_NAME,
                new String[]{
                        SMSBORLIX_ACCOUNT_COLUMN_EMAIL,
                        SMSBORLIX_ACCOUNT_COLUMN_PASSWORD,
                        SMSBORLIX_ACCOUNT_COLUMN_NUMBER,
                        SMSBORLIX_ACCOUNT_COLUMN_TYPE,
                        SMSBORLIX_ACCOUNT_COLUMN_N_REMAINING
                },
                null,
                null,
                null,
                null,
                null
        );
    }

    public Cursor getAccount(String email) {
        return writableDb.query(
                SMSBORLIX_ACCOUNT_TABLE_NAME,
                new String[] {
                        SMSBORLIX_ACCOUNT_COLUMN_EMAIL,
                        SMSBORLIX_ACCOUNT_COLUMN_PASSWORD,
                        SMSBORLIX_ACCOUNT_COLUMN_NUMBER
                },
                SMSBORLIX_ACCOUNT_COLUMN_EMAIL + " = ?",
                new String[] {email},
                null,
                null,
                null
        );
    }

    /**
     * True only when exactly one row was removed. Sent history and recipient emails for that
     * account are left in place.
     */
    public boolean deleteAccount(String email) {
        return writableDb.delete(
                SMSBORLIX_ACCOUNT_TABLE_NAME,
                SMSBORLIX_ACCOUNT_COLUMN_EMAIL + " = ?",
                new String[]{email}
        ) == 1;
    }

    /**
     * Blanks and flags every history row, including rows already flagged, and reports no count
     * back.
     */
    public void markAllSentHistoryDeleted() {
        ContentValues values = buildClearedHistoryValues();

        writableDb.update(SENT_HISTORY_TABLE_NAME, values, null, null);
    }

    /**
     * True only when exactly one row has this id.
     */
    public boolean markSentHistoryDeleted(long messageId) {
        ContentValues values = buildClearedHistoryValues();

        return writableDb.update(
                SENT_HISTORY_TABLE_NAME,
                values,
                SENT_HISTORY_COLUMN_ID + " = ?",
                new String[]{messageId + ""}
        ) == 1;
    }

    /**
     * Clears the recipient and message text but keeps the account, date and n_sms. Deleted rows
     * therefore still count in the SMS totals; for example, a cleared 3-SMS send still adds 3 to
     * getTotalSmsSent.
     */
    private ContentValues buildClearedHistoryValues() {
        ContentValues values = new ContentValues();
        values.put(SENT_HISTORY_COLUMN_RECIPIENT_ID, "");
        values.put(SENT_HISTORY_COLUMN_RECIPIENT_NAME, "");
        values.put(SENT_HISTORY_COLUMN_RECIPIENT_NUMBER, "");
        values.put(SENT_HISTORY_COLUMN_MESSAGE_BODY, "");
        values.put(SENT_HISTORY_COLUMN_IS_DELETED, 1);
        return values;
    }

    public int getTotalSmsSent() {
        int smscount = 0;

        // Sums every row, flagged ones included. On an empty table SUM yields NULL, which getInt
        // reads as 0.
        String rawQuery = "SELECT SUM(" + SENT_HISTORY_COLUMN_N_SMS + ") AS totalSMS"
                + " FROM " + SENT_HISTORY_TABLE_NAME;

        Cursor cursor = writableDb.rawQuery(rawQuery, null);

        if (cursor.moveToNext()) {
            smscount = cursor.getInt(0);
        }

        cursor.close();

        return smscount;
    }

    /**
     * Counts SMS sent since midnight on the first day of the current month. For example, on the
     * 17th at 15:00 dateFrom becomes the 1st at 00:00:00, and rows from the 1st onward are summed,
     * deleted ones included.
     */
    public int getSmsSentThisMonth() {
        Calendar now = Calendar.getInstance();
        // Moves the calendar to the first day of the current month while keeping its month and
        // year.
        now.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH));
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        String dateFrom = MessageUtils.formatTimestamp(now.getTime());

        int smscount = 0;

        String rawQuery = "SELECT SUM(" + SENT_HISTORY_COLUMN_N_SMS + ") AS totalSMS"
                + " FROM " + SENT_HISTORY_TABLE_NAME
                + " WHERE " + SENT_HISTORY_COLUMN_DATE_SENT + " >= '" + dateFrom + "'";

        Cursor cursor = writableDb.rawQuery(rawQuery, null);

        if (cursor.moveToNext()) {
            smscount = cursor.getInt(0);
        }

        cursor.close();

        return smscount;
    }

    /**
     * The unique account id column with REPLACE means this call overwrites any earlier email for
     * the same account.
     */
    public boolean addRecipientEmail(String recipientEmail, String accountId) {
        ContentValues values = new ContentValues();
        values.put(RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_SEND_ACCOUNT_ID, accountId);
        values.put(RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_RECIPIENT_EMAIL, recipientEmail);

        return writableDb.insert(RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_TABLE_NAME, null, values) != -1;
    }

    /**
     * True when the account's single row was removed, and false when it had none.
     */
    public boolean deleteRecipientEmail(String accountId) {
        return writableDb.delete(
                RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_TABLE_NAME,
                RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_SEND_ACCOUNT_ID + " = ? ",
                new String[]{accountId}
        ) == 1;
    }

    /**
     * Returns one row for each account that has a recipient email; the caller closes the cursor.
     */
    public Cursor getRecipientEmails() {
        return writableDb.query(
                RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_TABLE_NAME,
                new String[]{
                        RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_SEND_ACCOUNT_ID,
                        RECIPIENT_EMAIL_ASSOCIATED_SEND_ACCOUNT_COLUMN_RECIPIENT_EMAIL
                },
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Returns the email of the row with the highest _id, or null when the account table is empty.
     */
    public String getLastAccountEmail() {
        String lastAccountEmail = null;

        String query = "SELECT " + SMSBORLIX_ACCOUNT_COLUMN_EMAIL
                + " FROM " + SMSBORLIX_ACCOUNT_TABLE_NAME
                + " ORDER BY " + SMSBORLIX_ACCOUNT_COLUMN_ID + " DESC LIMIT 1";

        Cursor cursor = writableDb.rawQuery(query, null);

        if (cursor.moveToNext()) {
            lastAccountEmail = cursor.getString(0);
        }

        cursor.close();

        return lastAccountEmail;
    }
}
