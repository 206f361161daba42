package pt.solnotra.solnotra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.smsptapp.R;
import pt.solnotra.backend.myApi.MyApi;
import pt.solnotra.solnotra.store.DatabaseHelper;

public class MessageUtils {

    /* --------------- Message Splitting Utils --------------- */

    private static Toast lastToast;
    private static MyApi api = null;
    /**
     * Split a message into a list of string pieces up to 133 chars each
     *
     * @param message The message to be split
     * @return The message split into a list of string pieces
     */
    public static ArrayList<String> splitMessage(String message) {
        // message must not be null.
        String remaining = new String(message);
        ArrayList<String> messagePieces = new ArrayList<>();
        // Up to 138 chars go as one unnumbered piece with a trailing newline, e.g. 138 chars
        // become a 139-char piece.
        if (remaining.length() <= 138) {
            messagePieces.add(message + "\n");
        } else {
            int breakIdx;
            // Every piece but the last is cut from the first 133 chars, so with the "\n(i/n)"
            // suffix it stays at 139 for fewer than ten pieces. Example: 300 chars with no
            // separators give 133, 133 and 34, and "\n(1/3)" adds 6.
            while (remaining.length() > 133) {
                breakIdx = findBreakIndex(remaining.substring(0, 133));
                if (breakIdx == -1 || breakIdx > 133)
                    breakIdx = 132;
                // The separator stays in the piece it ends, and trim removes a space there. A text
                // with no separator is cut hard at 133 chars.
                messagePieces.add(remaining.substring(0, breakIdx + 1).trim());
                remaining = remaining.substring(breakIdx + 1);
            }
            // The last piece is not trimmed and can be up to 133 chars.
            messagePieces.add(remaining);

            for (int i = 0; i < messagePieces.size(); ++i) {
                messagePieces.set(i, messagePieces.get(i) + String.format("\n(%d/%d)", i + 1, messagePieces.size()));
            }
        }
        return messagePieces;
    }

    /**
     * Split a message into a list of string pieces up to 133 chars each and add app signature to last string
     *
     * @param context Context to get string resources from
     * @param message The message to be split
     * @return The message split into a list of string pieces with the app signature added to the last piece
     */
    public static ArrayList<String> splitMessageWithSignature(Context context, String message) {
        ArrayList<String> chunks = MessageUtils.splitMessage(message);
        int lastChunkIdx = chunks.size() - 1;
        String signature = String.format("%s App", context.getString(R.string.app_name));

        // If message is already composed of multiple chunks add a space before signature
        if (lastChunkIdx > 0)
            signature = " " + signature;

        // The signature is added only if the last piece stays within 139 chars, otherwise it is
        // dropped. A single piece already ends in "\n", so the signature starts a new line there.
        if (chunks.get(lastChunkIdx).length() + signature.length() <= 139)
            chunks.set(lastChunkIdx, chunks.get(lastChunkIdx) + signature);
        return chunks;
    }

    /**
     * Finds the index to break a string. The string must be searched from the end, trying to find a space, comma, dot, exclamation mark or question mark
     *
     * @param message A string to be broken
     * @return index of the character to break the string at, or -1 if none is found
     */
    public static int findBreakIndex(String message) {
        // Index 0 is never returned, so a separator only at the start counts as none found.
        for (int i = message.length() - 1; i > 0; --i) {
            if (message.charAt(i) == ' ' || message.charAt(i) == ',' || message.charAt(i) == '.' || message.charAt(i) == '?' || message.charAt(i) == '!') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns string to be displayed in character counter, which shows how many characters are left
     *
     * @param messagePieces the list of messages
     * @return a string to display how many characters are left
     */
    public static String getCharCounter(ArrayList<String> messagePieces) {
        String charCounter = "";
        // messagePieces must not be empty. For one piece, the count appears only when 20 or fewer
        // chars are left, and the trailing newline counts: a 125-char message leaves 13.
        if (messagePieces.size() <= 1) {
            int remainingChars = 139 - messagePieces.get(0).length();
            if (remainingChars <= 20)
                charCounter += remainingChars;
        } else {
            // The last piece includes its "\n(i/n)" suffix, e.g. "abc\n(2/2)" has 9 chars and
            // shows "130 / 2".
            int remainingChars = 139 - messagePieces.get(messagePieces.size() - 1).length();
            charCounter += remainingChars + " / " + messagePieces.size();
        }
        return charCounter;
    }

    /* --------------- Date Utils --------------- */

    /**
     * Returns the current date in a dd-MM-yyyy format
     *
     * @return Current date in a dd-MM-yyyy format
     */
    public static String getTodayDate() {
        Calendar c = Calendar.getInstance();
        // Uses the device's default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        return df.format(c.getTime());
    }

    /**
     * Returns the formatted current timestamp in yyyy-MM-dd HH:mm:ss.SSS format
     *
     * @return Current timestamp in yyyy-MM-dd HH:mm:ss.SSS format
     */
    public static String getCurrentTimestamp() {
        Calendar cal = Calendar.getInstance();
        return MessageUtils.formatTimestamp(cal.getTime());
    }

    /**
     * Returns the date formatted in yyyy-MM-dd HH:mm:ss.SSS format
     *
     * @param d A java Date
     * @return A date formatted in yyyy-MM-dd HH:mm:ss.SSS format
     */
    public static String formatTimestamp(Date d) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return df.format(d);
    }

    /**
     * Returns the java date object from a dd-MM-yyyy string
     *
     * @param ddMMyyyy A date formatted as a dd-MM-yyyy string
     * @return The java Date object parsed from the string, or the current date if it cannot be parsed
     */
    public static Date parseDate(String ddMMyyyy) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date d;
        try {
            d = simpleDateFormat.parse(ddMMyyyy);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable string becomes the current instant, so a day count against it is
            // measured from now. The default lenient parse rolls day 32 into the next month.
            d = Calendar.getInstance().getTime();
        }
        return d;
    }

    /**
     * Returns the number of days between two dates
     *
     * @param date1 First date
     * @param date2 Second date
     * @return The number of days between the two given dates
     */
    public static int daysBetween(Date date1, Date date2) {
        // date1 minus date2, so the result is positive when date1 is later. Division truncates
        // toward zero, so 36 hours give 1 and minus 36 hours give -1. A 23-hour day across a clock
        // change counts as 0.
        long diffDays = (date1.getTime() - date2.getTime()) / (1000 * 60 * 60 * 24);
        return (int) diffDays;
    }

    /**
     * Returns the number of days between two dates parsed as dd-MM-yyyy strings
     *
     * @param date1 First date as a dd-MM-yyyy string
     * @param date2 Second date as a dd-MM-yyyy string
     * @return The number of days between the two given dates parsed as dd-MM-yyyy strings
     */
    public static int daysBetweenDates(String date1, String date2) {
        return MessageUtils.daysBetween(MessageUtils.parseDate(date1), MessageUtils.parseDate(date2));
    }

    /**
     * Returns a formatted string to display in the view
     *
     * @param d A date in yyyy-MM-dd HH:mm:ss.SSS format
     * @return A date in dd-MM-yyyy, HH:mm format, or an empty string if it cannot be parsed
     */
    public static String formatDisplayDate(String d) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Any text not matching the stored timestamp format shows as an empty string.
        String formattedDate = "";
        try {
            Date date = df.parse(d);
            SimpleDateFormat nFormatter = new SimpleDateFormat("dd-MM-yyyy, HH:mm");
            formattedDate = nFormatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /* --------------- On Sms Receive Utils --------------- */

    /**
     * Extracts the mobile phone number from a phone number string, by removing spaces, +, (, ), etc
     * Portuguese mobile numbers are 9 digit sequences starting with 9 (not taking into account the
     * Portuguese calling code)
     *
     * @param recipientNumber A phone number
     * @return The possible extracted phone number or null if is not a mobile phone number
     */
    public static String extractMobileNumber(String recipientNumber) {
        String mobileNumber = null;
        Pattern p = Pattern.compile(".*[a-zA-Z].*"); // Matches any alphabetical char
        Matcher m = p.matcher(recipientNumber);
        // Any letter makes the input a name or sender ID rather than a number, so it returns null.
        if (!m.matches()) {
            recipientNumber = recipientNumber.replaceAll("\\D+", ""); // Remove non digit chars
            if (recipientNumber.length() >= 9) {
                // The last nine digits must start with 9, and whatever comes before them must be
                // empty, 351 or 00351. Example: "+351 912 000 000" gives digits 351912000000 and
                // returns 912000000, while a 44 prefix returns null.
                String localNumber = recipientNumber.substring(recipientNumber.length() - 9, recipientNumber.length());
                String countryCode = recipientNumber.substring(0, recipientNumber.length() - 9);
                // Check if beginning with 351 or 00351 if so extract the Portuguese mobile number, else return null
                // Portuguese mobile numbers start with 9
                if (localNumber.charAt(0) == '9' && (countryCode.equals("351") || countryCode.equals("00351") || countryCode.length() == 0))
                    mobileNumber = localNumber;
            }
        }
        return mobileNumber;
    }

    /* --------------- View Utils --------------- */

    /**
     * Check whether the CharSequence contains a valid email
     *
     * @param target A string to check if is properly formatted as email.
     * @return true if target is properly formatted as email
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Check whether the name only contains "English" characters, removed Latin supplement characters such as accents
     *
     * @param name A name string to be checked
     * @return true if name only contains "English" chars
     */
    public static boolean isAlphabeticName(String name) {
        String decomposed = Normalizer.normalize(name, Normalizer.Form.NFD);
        decomposed = decomposed.replaceAll("[^\\p{ASCII}]", ""); // Remove the accents separated from the original chars
        // Accented Latin letters pass because their marks are stripped, so "João" is checked as
        // "Joao". Digits, hyphens and an empty name fail.
        return decomposed.matches("[a-zA-Z ]+");
    }

    /**
     * Check whether number has only digits, has a length of 9 and starts with 9
     *
     * @param number A phone number
     * @return true if number has only digits, has a length of 9 and starts with 9
     */
    public static boolean isMobileNumber(String number) {
        return number.matches("[0-9]+") && number.length() == 9 && number.startsWith("9");
    }

    /**
     * Extracts the access token from the given url
     *
     * @return access token or empty string if no token is found
     */
    public static String extractAccessToken(String url) {
        String accessToken = "";
        // The token must be word characters directly followed by "&expires_in". Any other layout
        // yields an empty string.
        Pattern p = Pattern.compile("access_token=(\\w+)&expires_in");
        Matcher m = p.matcher(url);
        if (m.find())
            accessToken = m.group(1);
        return accessToken;
    }

    /**
     * account must not be null. Only the exact text "Facebook" is treated as the Facebook account.
     * For "abc@x" with no number the result is "abc".
     */
    public static String getAccountDisplayName(String account, String number) {
        String usernameToBeDisplayed;
        // If its Facebook account, show Account Facebook and ignore number
        if (account.equals("Facebook"))
            usernameToBeDisplayed = "Conta " + account;
            // Otherwise check number and if its null or empty show only the account before @, else show the number
        else {
            if (number == null || number.equals(""))
                usernameToBeDisplayed = account.split("@")[0];
            else
                usernameToBeDisplayed = number;
        }
        return usernameToBeDisplayed;
    }

    /**
     * Same rules as getAccountDisplayName, with " (Clix)" appended to non-Facebook names.
     */
    public static String getClixAccountName(String account, String number) {
        String usernameToBeDisplayed;
        // If its Facebook account, show Account Facebook
        if (account.equals("Facebook"))
            usernameToBeDisplayed = "Conta " + account;
            // Otherwise check number and if its null or empty show only the account before @, else show the number, both followed by (Clix)
        else {
            if (number == null || number.equals(""))
                usernameToBeDisplayed = account.split("@")[0] + " (Clix)";
            else
                usernameToBeDisplayed = number + " (Clix)";
        }
        return usernameToBeDisplayed;
    }

    public static String getDisplayNameForAccount(Context context, String account) {
        // Get the account's number
        Cursor accountCursor = DatabaseHelper.getInstance(context).getAccount(account);
        // The number is taken from the first row returned for the account.
        accountCursor.moveToNext();
        String number = accountCursor.getString(accountCursor.getColumnIndex("number"));
        accountCursor.close();

        return getAccountDisplayName(account, number);
    }

    public static void showToast(String msg, Context context, int howLong){
        // Cancelling the previous toast makes quick successive messages replace each other instead
        // of queueing.
        if (lastToast != null)
            lastToast.cancel();

        // Remove any trailing or leading spaces
        msg = msg.trim();
        lastToast = Toast.makeText(context, msg, howLong);
        lastToast.show();
    }

    public static void showToast(String msg, Context context){
        if (lastToast != null)
            lastToast.cancel();

        // Remove any trailing or leading spaces
        msg = msg.trim();
        lastToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        lastToast.show();
    }

    public static boolean saveBitmap(Context context, Bitmap bitmapImage, String filename) {
        boolean success = false;
        FileOutputStream fos;
        try {
            // MODE_PRIVATE replaces any existing file of that name in app storage. JPEG drops
            // transparency.
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // Any exception while writing returns false.
            success = true;
        } catch (Exception e) {

        }
        return success;
    }

    public static Bitmap loadBitmap(Context context, String filename) {
        // Returns null if the file is missing or cannot be decoded.
        Bitmap b = null;
        try {
            File f = context.getFileStreamPath(filename);
            FileInputStream in = new FileInputStream(f);
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Removes Portuguese accents from a string, by decomposing the string and removing the diacritical marks (accents)
     *
     * @param str A string to remove accents
     * @return String without Portuguese accents
     */
    public static String removeAccents(String str) {
        // null gives an empty string rather than an exception.
        if (str == null) {
            return "";
        }
        String removedAccents = Normalizer.normalize(str, Normalizer.Form.NFD);
        return Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(removedAccents).replaceAll("");
    }

    public static BitmapDrawable createTextDrawable(Context context, int drawableId, String text) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId);
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // getConfig can return null for some bitmap formats, so ARGB_8888 is used for the copy.
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // Resource bitmaps are immutable, so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textColor = Color.rgb(117, 117, 117); // Material Grey 600
        paint.setColor(textColor);
        // Text size is 12 dp in pixels, e.g. 24 px at density 2.0.
        paint.setTextSize((int) (12 * scale));
        paint.setFakeBoldText(true);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centres the text. drawText takes y as the baseline, so half the text height is added.
        // Example: a 48x48 bitmap with 20x10 bounds draws at x 14, y 29.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(text, x, y, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static boolean hasSystemFeature(Context context, String feature) {
        boolean has = false;
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        int featureCount = features.length;

        for (int i = 0; i < featureCount; i++) {
            FeatureInfo feat = features[i];
            // The entry describing the OpenGL ES version has no name, so names are null-checked.
            if ((feat.name != null) && (feat.name.equals(feature))) {
                has = true;
                break;
            }
        }

        return has;
    }

    public static final JsonFactory getJsonFactory() {
        // AndroidJsonFactory relies on android.util.JsonReader, which exists only from API 11, so
        // Gson is used below that.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new GsonFactory() : new AndroidJsonFactory();
    }

    public static Intent createContactEmailIntent(Context context) {
        // Create a new Intent. Set the action to ACTION_SEND
        Intent contactIntent = new Intent(Intent.ACTION_SEND);

        // Set the data for the intent as a mailto URI
        contactIntent.setData(Uri.parse("mailto:"));

        // Set the email type and address
        final String[] CONTACT_EMAIL = {context.getString(R.string.supportEmail)};
        // message/rfc822 limits the chooser to apps that handle email.
        String TYPE_EMAIL = "message/rfc822";
        contactIntent.setType(TYPE_EMAIL);
        contactIntent.putExtra(Intent.EXTRA_EMAIL, CONTACT_EMAIL);

        return Intent.createChooser(contactIntent, context.getString(R.string.dialogContactTitle));
    }

    public static MyApi getApi() {
        // Built once and cached. useLocalGae is read only on the first call, so later changes to
        // it have no effect.
        if (api == null) {
            MyApi.Builder builder;
            if (SolnoTraApplication.useLocalGae) {
                builder = new MyApi.Builder(AndroidHttp.newCompatibleTransport(), getJsonFactory(), null)
                        // options for running against local devappserver
                        // - 10.0.2.2 is localhost's IP address in Android emulator
                        // - turn off compression when running against local devappserver
                        .setRootUrl("http://10.0.2.2:8080/_ah/api/")
                        .setGoogleClientRequestInitializer(new GzipDisablingInitializer());
            } else {
                // use the deployed backend
                builder = new MyApi.Builder(AndroidHttp.newCompatibleTransport(), getJsonFactory(), null)
                        .setRootUrl("https://api.example/_ah/api/");
            }
            api = builder.build();
        }
        return api;
    }
}
