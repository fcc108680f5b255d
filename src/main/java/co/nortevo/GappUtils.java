/*
 * Static helpers for a SIP messaging and calling app, with no state of their own: they read the
 * core and shared data through GappManager, Zing's bitmap cache and app-number list, and
 * MainActivity.me. The prefix of a peer string drives most of them: CONF, GAME, CHAN and BUDD mark
 * group-style peers, OUT marks a plain phone number, and other strings are matched against the
 * app's own contact entries. That prefix rule applies both to names
 * (getContactNameFromNumberOrNull and its two fallback wrappers) and to avatars (getNumberAvatar
 * over getContactPhoto and getAndroidContactPhoto). Chat rendering builds on the name lookup to
 * expand #token# placeholders in system and game messages. The rest covers call-state tests,
 * network speed, a dial-plan table with lookup, date and size formatting, attachment typing, and
 * thumbnail files written next to images and videos.
 */
package co.nortevo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneAuthInfo;
import co.nortevo.core.LinphoneCall;
import co.nortevo.core.LinphoneCall.State;
import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreException;
import co.nortevo.core.LinphoneCoreFactory;
import co.nortevo.mediastream.video.capture.hwconf.Hacks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class GappUtils {

    /**
     * The private constructor stops instances from being made, since every member is static.
     */
    private GappUtils() {
    }


    /**
     * Builds a URL query string from the pairs. Each name and value goes through URLEncoder with
     * the given charset name, and a null value becomes an empty string. For example, ("a b", null)
     * and ("q", "x&y") in UTF-8 give "a+b=&q=x%26y". An empty list gives an empty string.
     */
    public static String format(final List<? extends NameValuePair> params, final String encoding) {
        final StringBuilder result = new StringBuilder();
        for (final NameValuePair param : params) {
            final String encodedName = encode(param.getName(), encoding);
            final String value = param.getValue();
            final String encodedValue = value != null ? encode(value, encoding) : "";
            // The separator goes before every pair except the first, so no '&' leads or trails the
            // result.
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(encodedName);
            result.append("=");
            result.append(encodedValue);
        }
        return result.toString();
    }

    /**
     * Turns the checked UnsupportedEncodingException into an unchecked IllegalArgumentException
     * that keeps the cause, so an unknown charset name fails format without a throws clause.
     */
    private static String encode(final String content, final String encoding) {
        try {
            return URLEncoder.encode(content, encoding);
        } catch (final UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }


    /**
     * Uses decimal steps of 1000 with integer division, so digits below the step are dropped, not
     * rounded: 999 gives "999", 1999 gives "1K", 1500000 gives "1M" and 2500000000 gives "2G".
     * Values below 1000, negatives included, print as they are, and there is no step above G.
     */
    public static String sizeToString(long size) {


        if (size < 1000) {
            return String.valueOf(size);
        } else if (size < 1000000) {
            return String.valueOf(size / 1000) + "K";
        } else if (size < 1000000000) {
            return String.valueOf(size / 1000000) + "M";
        } else {
            return String.valueOf(size / 1000000000) + "G";
        }

    }


    /**
     * A string counts as a SIP address exactly when the core's address factory parses it without
     * throwing LinphoneCoreException. The address that gets built is discarded.
     */
    static boolean isSipAddress(String address) {
        try {
            LinphoneCoreFactory.instance().createLinphoneAddress(address);
            return true;
        } catch (LinphoneCoreException e) {
            return false;
        }
    }


    /**
     * Returns a name from getContactNameFromNumberOrNull when there is one; otherwise it derives a
     * label from the uppercased input. Group-style prefixes map to fixed words, OUT is stripped,
     * and anything else comes back uppercased. So "out0612" with no contact gives "0612", and
     * "conf42" with no stored name gives "Group".
     */
    public static String getContactNameFromNumber(String number, Context context) {
        String returnString = getContactNameFromNumberOrNull(number, context);

        if (returnString == null) {

            // Uppercasing first makes the prefix checks case-insensitive, and it is also why an
            // unresolved name comes back in upper case.
            returnString = number.toUpperCase(Locale.US);

            if (returnString.startsWith("CONF")) {
                returnString = "Group";
            } else if (returnString.startsWith("GAME")) {
                returnString = "Game";
            } else if (returnString.startsWith("CHAN")) {
                returnString = "Channel";
            } else if (returnString.startsWith("BUDD")) {
                returnString = "Buddy";
            } else if (returnString.startsWith("OUT")) {
                returnString = returnString.substring(3);
            }
        }

        return returnString;
    }

    /**
     * Uses the same fallback as getContactNameFromNumber, except that a remainder made only of
     * digits goes to Compatibility.getFormattedPhoneNumber. The formatted form is returned when it
     * is not null. A remainder holding any other character, such as a plus sign, is returned
     * uppercased and unformatted.
     */
    public static String getContactNameFromNumberOrFormatted(String number, Context context) {
        String returnString = getContactNameFromNumberOrNull(number, context);

        if (returnString == null) {

            returnString = number.toUpperCase(Locale.US);

            if (returnString.startsWith("CONF")) {
                returnString = "Group";
            } else if (returnString.startsWith("GAME")) {
                returnString = "Game";
            } else if (returnString.startsWith("CHAN")) {
                returnString = "Channel";
            } else if (returnString.startsWith("BUDD")) {
                returnString = "Buddy";
            } else {
                if (returnString.startsWith("OUT")) {
                    returnString = returnString.substring(3);
                }

                // The \\d+ test needs the whole string to be digits, so the empty remainder left
                // by an input of just "OUT" is not formatted.
                if (returnString.matches("\\d+")) {
                    String number_formatted = Compatibility.getFormattedPhoneNumber(returnString);
                    if (number_formatted != null) {
                        return number_formatted;  // Use formatted instead of number, contact name has already been used before
                    }
                }
            }
        }

        return returnString;
    }


    /**
     * Resolves a peer string to a stored name or null, choosing the source by prefix after
     * uppercasing. CONF, GAME, CHAN and BUDD read GappManager.confNamesGet. OUT strips the prefix
     * and looks the rest up in the device contacts by phone number. Any other string is matched
     * against contact data rows of the app's own address-book MIME type. Both contact lookups need
     * READ_CONTACTS.
     */
    public static String getContactNameFromNumberOrNull(String number, Context context) {
        number = number.toUpperCase(Locale.US);
        String returnString = null;

        if (number.startsWith("CONF") || number.startsWith("GAME") || number.startsWith("CHAN") || number.startsWith("BUDD")) {
            returnString = GappManager.getInstance().confNamesGet(number);
        } else if (number.startsWith("OUT")) {
            number = number.substring(3);

            // Without READ_CONTACTS the OUT branch skips the lookup and returns null, so callers
            // fall back to the bare number.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                // PhoneLookup's filter URI takes the number as a path segment, so it is encoded to
                // keep characters such as '+' or '/' from altering the URI.
                Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number));

                Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{PhoneLookup.DISPLAY_NAME}, // which columns to return
                        null, // WHERE clause; which rows to return (all rows)
                        null, // WHERE clause selection arguments (none)
                        null);

                if (cursor != null) {
                    // Only the first matching row is read; any other contacts sharing the number
                    // are ignored.
                    if (cursor.moveToFirst()) {
                        int provider_name_index = cursor
                                .getColumnIndex(PhoneLookup.DISPLAY_NAME);
                        returnString = cursor.getString(provider_name_index);
                    }

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } else {
            // Here a missing permission returns the uppercased input itself, not null. So
            // getContactNameFromNumber shows the raw string, and getURIName never reaches its
            // display-name fallback.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return number;
            }
            Uri lContactUri = ContactsContract.Data.CONTENT_URI;
            // The selection matches rows whose MIME type equals the R.string.addressbook_mimetype
            // resource and whose DATA1 equals the uppercased number. The number is bound as an
            // argument; the MIME type is written into the SQL text in quotes.
            String lSelect = ContactsContract.Data.DATA1 + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + context.getString(R.string.addressbook_mimetype) + "'";

            String[] nameProjection = {
                    ContactsContract.Contacts.DISPLAY_NAME
            };

            Cursor c = context.getContentResolver().query(lContactUri,
                    nameProjection,
                    lSelect,
                    new String[]{
                            number
                    },
                    null);

            if (c != null) {
                // The cursor is closed on both the found and the not-found paths before the method
                // returns.
                if (c.moveToFirst()) {
                    String lContactName = c.getString(c
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    c.close();
                    return lContactName;
                }
                c.close();
            }
        }
        return returnString;
    }

    // Returns a chat label for the user of an URI string: contact name, display name or username
    public static String getURIName(String URI, Context context) {
        // A null URI gives an empty label rather than an exception.
        if (URI == null) return "";

        String lDisplayName = "";
        // If parsing fails, the raw string stays as the user part and the display name stays
        // empty, so the lookups below run on the unparsed text.
        try {
            LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress(URI);
            URI = address.getUserName();
            lDisplayName = address.getDisplayName();
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }

        // The parsed user name is compared with MainActivity.me exactly and case-sensitively,
        // before any contact lookup.
        if (URI.equals(MainActivity.me)) {
            return "Me:";
        }

        String name = getContactNameFromNumberOrNull(URI, context);
        // The label's shape depends on its source: a contact name gives "<name>:  " with two
        // spaces, a display name gives "<display>(<user>):" with no trailing space, and a bare
        // user name gives "<user>:  ".
        if (name == null) {
            if (lDisplayName != null && lDisplayName.length() > 0) {
                return lDisplayName + "(" + URI + "):";
            } else {
                return URI + ":  ";
            }
        }
        return name + ":  ";
    }

    // returns the username of a SIP address: SIP:username@sip.linphone.org => USERNAME
    public static String getUsernameFromAddress(String sipAddress) {
        // Uppercasing lets the loop find the scheme in any case, and it makes the result
        // uppercase. Each pass drops everything up to and including the first "SIP:", so repeated
        // prefixes such as "sip:sip:bob@host" are all removed. The part before the first '@' is
        // what comes back.
        sipAddress = sipAddress.toUpperCase(Locale.US);
        while (sipAddress.contains("SIP:")) {
            String[] prefixes = sipAddress.split("SIP:", 2);
            sipAddress = prefixes[1];
        }
        if (sipAddress.contains("@")) {
            String[] addressTokens = sipAddress.split("@");
            sipAddress = addressTokens[0];
        }
        return sipAddress;
    }


    /**
     * On its first press (repeat count 0) the back key starts the home screen through ACTION_MAIN
     * with CATEGORY_HOME and returns true, so the caller consumes the event. Auto-repeats of a
     * held key, and all other keys, return false.
     */
    static boolean onKeyBackGoHome(Activity activity, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent().setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Volume keys are taken over only when Hacks.needSoftvolume() is true or the device runs API
     * level 15 (ICE_CREAM_SANDWICH_MR1) or later. Then GappManager.adjustVolume gets +1 or -1 and
     * the key is reported as handled. Otherwise false lets the system handle the key.
     */
    static boolean onKeyVolumeAdjust(int keyCode) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (Hacks.needSoftvolume() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                GappManager.getInstance().adjustVolume(1);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                GappManager.getInstance().adjustVolume(-1);
            }
            return true;
        }
        return false;
    }


    /**
     * Nothing is returned: the method only builds a ContactHelper for the address and runs its
     * query.
     */
    static void findUriPictureOfContactAndSetDisplayName(LinphoneAddress address, ContentResolver resolver) {
        new ContactHelper(address, resolver).query();
    }

    /**
     * Copies the core's call array into a new resizable ArrayList, so callers can add or remove
     * entries without touching the array the core returned.
     */
    static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        return new ArrayList<LinphoneCall>(Arrays.asList(lc.getCalls()));
    }

    /**
     * Keeps the calls whose current state is in states, in the core's order. An empty collection
     * gives an empty list. Each state is read once, at the moment of the check.
     */
    static List<LinphoneCall> getCallsInState(LinphoneCore lc, Collection<LinphoneCall.State> states) {
        List<LinphoneCall> inState = new ArrayList<LinphoneCall>();
        for (LinphoneCall call : getLinphoneCalls(lc)) {
            if (states.contains(call.getState())) {
                inState.add(call);
            }
        }
        return inState;
    }

    /**
     * Multiplies by the display density factor with no rounding: 16dp at density 2.0 gives 32.0.
     */
    public static float DP2PX(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * A running call is Connected, being updated from either side, StreamsRunning or Resuming. The
     * pause states are left out here and added in isCallEstablished. A null call counts as not
     * running.
     */
    private static boolean isCallRunning(LinphoneCall call) {
        if (call == null) return false;
        LinphoneCall.State state = call.getState();
        return state == State.Connected || state == State.CallUpdating ||
                state == State.CallUpdatedByRemote || state == State.StreamsRunning || state == State.Resuming;
    }

    /**
     * Established means running plus the three pause states, so a call on hold still counts. Any
     * state not listed here, and a null call, give false.
     */
    static boolean isCallEstablished(LinphoneCall call) {
        if (call == null) return false;
        State state = call.getState();
        return isCallRunning(call) || state == State.Paused
                || state == State.PausedByRemote || state == State.Pausing;
    }

    /**
     * True only when an active network exists, is connected, and its type and subtype pass
     * isConnectionFast. With no active network the result is false.
     */
    static boolean isHighBandwidthConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype()));
    }

    /**
     * Wi-Fi always counts as fast, and any type other than Wi-Fi or mobile counts as slow. On
     * mobile, GPRS, EDGE, CDMA, 1xRTT, IDEN and EVDO revision 0 are slow. UMTS, the HSPA family,
     * EVDO revisions A and B, EHRPD and LTE are fast.
     */
    private static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // A subtype absent from the switch, 5G NR for instance, falls here together with
                // NETWORK_TYPE_UNKNOWN and counts as slow.
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds a new table on every call, so each caller gets its own array. Some countries have
     * several entries. Because lookupDialPlan returns the first entry whose ccc matches, the order
     * of entries decides which one wins when a key appears more than once.
     */
    public static DialPlan[] initDialPlan() {
        DialPlan[] lDialPlans = new DialPlan[]{
                new DialPlan("Afghanistan", "AF", "93", 9, "00"),
                new DialPlan("Albania", "AL", "355", 9, "00"),
                new DialPlan("Algeria", "DZ", "213", 9, "00"),
                new DialPlan("American Samoa", "AS", "1684", 10, "011"),
                new DialPlan("Andorra", "AD", "376", 6, "00"),
                new DialPlan("Angola", "AO", "244", 9, "00"),
                new DialPlan("Anguilla", "AI", "1264", 10, "011"),
                new DialPlan("Antigua and Barbuda", "AG", "1268", 10, "011"),
                new DialPlan("Argentina", "AR", "54", 10, "00"),
                new DialPlan("Armenia", "AM", "374", 8, "00"),
                new DialPlan("Aruba", "AW", "297", 7, "011"),
                new DialPlan("Australia", "AU", "61", 9, "0011"),
                new DialPlan("Austria", "AT", "43", 10, "00"),
                new DialPlan("Azerbaijan", "AZ", "994", 9, "00"),
                new DialPlan("Bahamas", "BS", "1242", 10, "011"),
                new DialPlan("Bahrain", "BH", "973", 8, "00"),
                new DialPlan("Bangladesh", "BD", "880", 10, "00"),
                new DialPlan("Barbados", "BB", "1246", 10, "011"),
                new DialPlan("Belarus", "BY", "375", 9, "00"),
                new DialPlan("Belgium", "BE", "32", 9, "00"),
                new DialPlan("Belize", "BZ", "501", 7, "00"),
                new DialPlan("Benin", "BJ", "229", 8, "00"),
                new DialPlan("Bermuda", "BM", "1441", 10, "011"),
                new DialPlan("Bhutan", "BT", "975", 8, "00"),
                new DialPlan("Bolivia", "BO", "591", 8, "00"),
                new DialPlan("Bosnia and Herzegovina", "BA", "387", 8, "00"),
                new DialPlan("Botswana", "BW", "267", 8, "00"),
                new DialPlan("Brazil", "BR", "55", 10, "00"),
                new DialPlan("Brunei Darussalam", "BN", "673", 7, "00"),
                new DialPlan("Bulgaria", "BG", "359", 9, "00"),
                new DialPlan("Burkina Faso", "BF", "226", 8, "00"),
                new DialPlan("Burundi", "BI", "257", 8, "011"),
                new DialPlan("Cambodia", "KH", "855", 9, "00"),
                new DialPlan("Cameroon", "CM", "237", 8, "00"),
                new DialPlan("Canada", "CA", "1403", 10, "011"),
                new DialPlan("Canada", "CA", "1587", 10, "011"),
                new DialPlan("Canada", "CA", "1780", 10, "011"),
                new DialPlan("Canada", "CA", "1825", 10, "011"),
                new DialPlan("Canada", "CA", "1236", 10, "011"),
                new DialPlan("Canada", "CA", "1250", 10, "011"),
                new DialPlan("Canada", "CA", "1604", 10, "011"),
                new DialPlan("Canada", "CA", "1672", 10, "011"),
                new DialPlan("Canada", "CA", "1778", 10, "011"),
                new DialPlan("Canada", "CA", "1204", 10, "011"),
                new DialPlan("Canada", "CA", "1431", 10, "011"),
                new DialPlan("Canada", "CA", "1506", 10, "011"),
                new DialPlan("Canada", "CA", "1709", 10, "011"),
                new DialPlan("Canada", "CA", "1782", 10, "011"),
                new DialPlan("Canada", "CA", "1902", 10, "011"),
                new DialPlan("Canada", "CA", "1548", 10, "011"),
                new DialPlan("Canada", "CA", "1249", 10, "011"),
                new DialPlan("Canada", "CA", "1289", 10, "011"),
                new DialPlan("Canada", "CA", "1343", 10, "011"),
                new DialPlan("Canada", "CA", "1365", 10, "011"),
                new DialPlan("Canada", "CA", "1387", 10, "011"),
                new DialPlan("Canada", "CA", "1416", 10, "011"),
                new DialPlan("Canada", "CA", "1437", 10, "011"),
                new DialPlan("Canada", "CA", "1519", 10, "011"),
                new DialPlan("Canada", "CA", "1226", 10, "011"),
                new DialPlan("Canada", "CA", "1613", 10, "011"),
                new DialPlan("Canada", "CA", "1647", 10, "011"),
                new DialPlan("Canada", "CA", "1705", 10, "011"),
                new DialPlan("Canada", "CA", "1742", 10, "011"),
                new DialPlan("Canada", "CA", "1807", 10, "011"),
                new DialPlan("Canada", "CA", "1905", 10, "011"),
                new DialPlan("Canada", "CA", "1782", 10, "011"),
                new DialPlan("Canada", "CA", "1902", 10, "011"),
                new DialPlan("Canada", "CA", "1418", 10, "011"),
                new DialPlan("Canada", "CA", "1438", 10, "011"),
                new DialPlan("Canada", "CA", "1450", 10, "011"),
                new DialPlan("Canada", "CA", "1514", 10, "011"),
                new DialPlan("Canada", "CA", "1579", 10, "011"),
                new DialPlan("Canada", "CA", "1581", 10, "011"),
                new DialPlan("Canada", "CA", "1819", 10, "011"),
                new DialPlan("Canada", "CA", "1873", 10, "011"),
                new DialPlan("Canada", "CA", "1306", 10, "011"),
                new DialPlan("Canada", "CA", "1639", 10, "011"),
                new DialPlan("Canada", "CA", "1867", 10, "011"),
                new DialPlan("Cape Verde", "CV", "238", 7, "00"),
                new DialPlan("Cayman Islands", "KY", "1345", 10, "011"),
                new DialPlan("Central African Republic", "CF", "236", 8, "00"),
                new DialPlan("Chad", "TD", "235", 8, "00"),
                new DialPlan("Chile", "CL", "56", 9, "00"),
                new DialPlan("China", "CN", "86", 11, "00"),
                new DialPlan("Colombia", "CO", "57", 10, "00"),
                new DialPlan("Comoros", "KM", "269", 7, "00"),
                new DialPlan("Congo", "CG", "242", 9, "00"),
                new DialPlan("Congo Democratic Republic", "CD", "243", 9, "00"),
                new DialPlan("Cook Islands", "CK", "682", 5, "00"),
                new DialPlan("Costa Rica", "CR", "506", 8, "00"),
                new DialPlan("Cote d'Ivoire", "CI", "225", 8, "00"),
                new DialPlan("Croatia", "HR", "385", 9, "00"),
                new DialPlan("Cuba", "CU", "53", 8, "119"),
                new DialPlan("Cyprus", "CY", "357", 8, "00"),
                new DialPlan("Czech Republic", "CZ", "420", 9, "00"),
                new DialPlan("Denmark", "DK", "45", 8, "00"),
                new DialPlan("Djibouti", "DJ", "253", 8, "00"),
                new DialPlan("Dominica", "DM", "1767", 10, "011"),
                new DialPlan("Dominican Republic", "DO", "1809", 10, "011"),
                new DialPlan("Dominican Republic", "DO", "1829", 10, "011"),
                new DialPlan("Dominican Republic", "DO", "1849", 10, "011"),
                new DialPlan("Ecuador", "EC", "593", 9, "00"),
                new DialPlan("Egypt", "EG", "20", 10, "00"),
                new DialPlan("El Salvador", "SV", "503", 8, "00"),
                new DialPlan("Equatorial Guinea", "GQ", "240", 9, "00"),
                new DialPlan("Eritrea", "ER", "291", 7, "00"),
                new DialPlan("Estonia", "EE", "372", 8, "00"),
                new DialPlan("Ethiopia", "ET", "251", 9, "00"),
                new DialPlan("Falkland Islands", "FK", "500", 5, "00"),
                new DialPlan("Faroe Islands", "FO", "298", 6, "00"),
                new DialPlan("Fiji", "FJ", "679", 7, "00"),
                new DialPlan("Finland", "FI", "358", 9, "00"),
                new DialPlan("France", "FR", "33", 9, "00"),
                new DialPlan("French Guiana", "GF", "594", 9, "00"),
                new DialPlan("French Polynesia", "PF", "689", 6, "00"),
                new DialPlan("Gabon", "GA", "241", 8, "00"),
                new DialPlan("Gambia", "GM", "220", 7, "00"),
                new DialPlan("Georgia", "GE", "995", 9, "00"),
                new DialPlan("Germany", "DE", "49", 11, "00"),
                new DialPlan("Ghana", "GH", "233", 9, "00"),
                new DialPlan("Gibraltar", "GI", "350", 8, "00"),
                new DialPlan("Greece", "GR", "30", 10, "00"),
                new DialPlan("Greenland", "GL", "299", 6, "00"),
                new DialPlan("Grenada", "GD", "1473", 10, "011"),
                new DialPlan("Guadeloupe", "GP", "590", 9, "00"),
                new DialPlan("Guam", "GU", "1671", 10, "011"),
                new DialPlan("Guatemala", "GT", "502", 8, "00"),
                new DialPlan("Guinea", "GN", "224", 8, "00"),
                new DialPlan("Guinea-Bissau", "GW", "245", 7, "00"),
                new DialPlan("Guyana", "GY", "592", 7, "001"),
                new DialPlan("Haiti", "HT", "509", 8, "00"),
                new DialPlan("Honduras", "HN", "504", 8, "00"),
                new DialPlan("Hong Kong", "HK", "852", 8, "001"),
                new DialPlan("Hungary", "HU", "36", 9, "00"),
                new DialPlan("Iceland", "IS", "354", 9, "00"),
                new DialPlan("India", "IN", "91", 10, "00"),
                new DialPlan("Indonesia", "ID", "62", 10, "001"),
                new DialPlan("Iran", "IR", "98", 10, "00"),
                new DialPlan("Iraq", "IQ", "964", 10, "00"),
                new DialPlan("Ireland", "IE", "353", 9, "00"),
                new DialPlan("Israel", "IL", "972", 9, "00"),
                new DialPlan("Italy", "IT", "39", 10, "00"),
                new DialPlan("Jamaica", "JM", "1876", 10, "011"),
                new DialPlan("Japan", "JP", "81", 10, "010"),
                new DialPlan("Jordan", "JO", "962", 9, "00"),
                new DialPlan("Kazakhstan", "KZ", "7310", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7311", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7312", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7313", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7314", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7315", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7316", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7317", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7318", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7321", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7322", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7323", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7324", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7325", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7326", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7327", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7328", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7329", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "7330", 10, "00"),
                new DialPlan("Kazakhstan", "KZ", "733622", 10, "00"),
                new DialPlan("Kenya", "KE", "254", 9, "000"),
                new DialPlan("Kiribati", "KI", "686", 5, "00"),
                new DialPlan("Korea, North", "KP", "850", 12, "99"),
                new DialPlan("Korea, South", "KR", "82", 12, "001"),
                new DialPlan("Kuwait", "KW", "965", 8, "00"),
                new DialPlan("Kyrgyzstan", "KG", "996", 9, "00"),
                new DialPlan("Laos", "LA", "856", 10, "00"),
                new DialPlan("Latvia", "LV", "371", 8, "00"),
                new DialPlan("Lebanon", "LB", "961", 7, "00"),
                new DialPlan("Lesotho", "LS", "266", 8, "00"),
                new DialPlan("Liberia", "LR", "231", 8, "00"),
                new DialPlan("Libya", "LY", "218", 8, "00"),
                new DialPlan("Liechtenstein", "LI", "423", 7, "00"),
                new DialPlan("Lithuania", "LT", "370", 8, "00"),
                new DialPlan("Luxembourg", "LU", "352", 9, "00"),
                new DialPlan("Macau", "MO", "853", 8, "00"),
                new DialPlan("Macedonia", "MK", "389", 8, "00"),
                new DialPlan("Madagascar", "MG", "261", 9, "00"),
                new DialPlan("Malawi", "MW", "265", 9, "00"),
                new DialPlan("Malaysia", "MY", "60", 9, "00"),
                new DialPlan("Maldives", "MV", "960", 7, "00"),
                new DialPlan("Mali", "ML", "223", 8, "00"),
                new DialPlan("Malta", "MT", "356", 8, "00"),
                new DialPlan("Marshall Islands", "MH", "692", 7, "011"),
                new DialPlan("Martinique", "MQ", "596", 9, "00"),
                new DialPlan("Mauritania", "MR", "222", 8, "00"),
                new DialPlan("Mauritius", "MU", "230", 7, "00"),
                new DialPlan("Mayotte Island", "YT", "262", 9, "00"),
                new DialPlan("Mexico", "MX", "52", 10, "00"),
                new DialPlan("Micronesia", "FM", "691", 7, "011"),
                new DialPlan("Moldova", "MD", "373", 8, "00"),
                new DialPlan("Monaco", "MC", "377", 8, "00"),
                new DialPlan("Mongolia", "MN", "976", 8, "001"),
                new DialPlan("Montenegro", "ME", "382", 8, "00"),
                new DialPlan("Montserrat", "MS", "1664", 10, "011"),
                new DialPlan("Morocco", "MA", "212", 9, "00"),
                new DialPlan("Mozambique", "MZ", "258", 9, "00"),
                new DialPlan("Myanmar", "MM", "95", 8, "00"),
                new DialPlan("Namibia", "NA", "264", 9, "00"),
                new DialPlan("Nauru", "NR", "674", 7, "00"),
                new DialPlan("Nepal", "NP", "977", 10, "00"),
                new DialPlan("Netherlands", "NL", "31", 9, "00"),
                new DialPlan("New Caledonia", "NC", "687", 6, "00"),
                new DialPlan("New Zealand", "NZ", "64", 10, "00"),
                new DialPlan("Nicaragua", "NI", "505", 8, "00"),
                new DialPlan("Niger", "NE", "227", 8, "00"),
                new DialPlan("Nigeria", "NG", "234", 10, "009"),
                new DialPlan("Niue", "NU", "683", 4, "00"),
                new DialPlan("Norfolk Island", "NF", "672", 5, "00"),
                new DialPlan("Northern Mariana Islands", "MP", "1670", 10, "011"),
                new DialPlan("Norway", "NO", "47", 8, "00"),
                new DialPlan("Oman", "OM", "968", 8, "00"),
                new DialPlan("Pakistan", "PK", "92", 10, "00"),
                new DialPlan("Palau", "PW", "680", 7, "011"),
                new DialPlan("Palestine", "PS", "970", 9, "00"),
                new DialPlan("Panama", "PA", "507", 8, "00"),
                new DialPlan("Papua New Guinea", "PG", "675", 8, "00"),
                new DialPlan("Paraguay", "PY", "595", 9, "00"),
                new DialPlan("Peru", "PE", "51", 9, "00"),
                new DialPlan("Philippines", "PH", "63", 10, "00"),
                new DialPlan("Poland", "PL", "48", 9, "00"),
                new DialPlan("Portugal", "PT", "351", 9, "00"),
                new DialPlan("Puerto Rico", "PR", "1787", 10, "011"),
                new DialPlan("Puerto Rico", "PR", "1939", 10, "011"),
                new DialPlan("Qatar", "QA", "974", 8, "00"),
                new DialPlan("Reunion Island", "RE", "262", 9, "011"),
                new DialPlan("Romania", "RO", "40", 9, "00"),
                new DialPlan("Russian Federation", "RU", "7", 10, "810"),
                new DialPlan("Rwanda", "RW", "250", 9, "00"),
                new DialPlan("Saint Helena", "SH", "290", 4, "00"),
                new DialPlan("Saint Kitts and Nevis", "KN", "1869", 10, "011"),
                new DialPlan("Saint Lucia", "LC", "1758", 10, "011"),
                new DialPlan("Saint Pierre and Miquelon", "PM", "508", 6, "00"),
                new DialPlan("Saint Vincent and the Grenadines", "VC", "1784", 10, "011"),
                new DialPlan("Samoa", "WS", "685", 7, "0"),
                new DialPlan("San Marino", "SM", "378", 10, "00"),
                new DialPlan("Sao Tome and Principe", "ST", "239", 7, "00"),
                new DialPlan("Saudi Arabia", "SA", "966", 9, "00"),
                new DialPlan("Senegal", "SN", "221", 9, "00"),
                new DialPlan("Serbia", "RS", "381", 9, "00"),
                new DialPlan("Seychelles", "SC", "248", 7, "00"),
                new DialPlan("Sierra Leone", "SL", "232", 8, "00"),
                new DialPlan("Singapore", "SG", "65", 8, "001"),
                new DialPlan("Slovakia", "SK", "421", 9, "00"),
                new DialPlan("Slovenia", "SI", "386", 8, "00"),
                new DialPlan("Solomon Islands", "SB", "677", 7, "00"),
                new DialPlan("Somalia", "SO", "252", 8, "00"),
                new DialPlan("South Africa", "ZA", "27", 9, "00"),
                new DialPlan("Spain", "ES", "34", 9, "00"),
                new DialPlan("Sri Lanka", "LK", "94", 9, "00"),
                new DialPlan("Sudan", "SD", "249", 9, "00"),
                new DialPlan("Suriname", "SR", "597", 7, "00"),
                new DialPlan("Swaziland", "SZ", "268", 8, "00"),
                new DialPlan("Sweden", "SE", "46", 9, "00"),
                new DialPlan("Switzerland", "CH", "41", 9, "00"),
                new DialPlan("Syria", "SY", "963", 9, "00"),
                new DialPlan("Taiwan", "TW", "886", 9, "810"),
                new DialPlan("Tajikistan", "TJ", "992", 9, "002"),
                new DialPlan("Tanzania", "TZ", "255", 9, "000"),
                new DialPlan("Thailand", "TH", "66", 9, "001"),
                new DialPlan("Togo", "TG", "228", 8, "00"),
                new DialPlan("Tokelau", "TK", "690", 4, "00"),
                new DialPlan("Tonga", "TO", "676", 5, "00"),
                new DialPlan("Trinidad and Tobago", "TT", "1868", 10, "011"),
                new DialPlan("Tunisia", "TN", "216", 8, "00"),
                new DialPlan("Turkey", "TR", "90", 10, "00"),
                new DialPlan("Turkmenistan", "TM", "993", 8, "00"),
                new DialPlan("Turks and Caicos Islands", "TC", "1649", 7, "0"),
                new DialPlan("Tuvalu", "TV", "688", 5, "00"),
                new DialPlan("Uganda", "UG", "256", 9, "000"),
                new DialPlan("Ukraine", "UA", "380", 9, "00"),
                new DialPlan("United Arab Emirates", "AE", "971", 9, "00"),
                new DialPlan("United Kingdom", "GB", "44", 10, "00"),
                new DialPlan("United States", "US", "1", 10, "011"),
                new DialPlan("Uruguay", "UY", "598", 8, "00"),
                new DialPlan("Uzbekistan", "UZ", "998", 9, "8"),
                new DialPlan("Vanuatu", "VU", "678", 7, "00"),
                new DialPlan("Venezuela", "VE", "58", 10, "00"),
                new DialPlan("Vietnam", "VN", "84", 9, "00"),
                new DialPlan("Wallis and Futuna", "WF", "681", 5, "00"),
                new DialPlan("Yemen", "YE", "967", 9, "00"),
                new DialPlan("Zambia", "ZM", "260", 9, "00"),
                new DialPlan("Zimbabwe", "ZW", "263", 9, "00")
        };
        return lDialPlans;
    }

    /**
     * Linear search with an exact, case-sensitive string match and no trimming or normalisation. A
     * null or unknown key yields a fresh generic DialPlan instead of null, so callers always get a
     * usable plan.
     */
    static DialPlan lookupDialPlan(String ccc, DialPlan[] dialPlans) {
        for (DialPlan dialPlan : dialPlans) {
            if (dialPlan.ccc.equals(ccc)) {
                return dialPlan;
            }
        }
        return new DialPlan("generic", "", "", 10, "00");
    }


    /**
     * The kind of chat attachment, as derived from a path's suffix by getAttachmentType.
     */
    public enum AttachmentType {
        Picture,
        Audio,
        GappAudioChat,
        Sticker,
        File,
        Video
    }


    /**
     * Expands #token# placeholders in a system message. Matching is lazy, so "#a# and #b#" gives
     * two tokens rather than one. msgshortdate becomes the message time as "MMMM d, yyyy", and
     * minagoN becomes the message time less N minutes as "yyyy-MM-dd HH:mm". A digits-only token
     * becomes a peer name through getContactNameFromNumber, and any other token is deleted. A null
     * text gives an empty string.
     */
    public static String systemToReadable(Context context, LinphoneChatMessage message) {
        String regex = "#(.+?)#";
        String content = message.getText();

        if (content == null) {
            return "";
        }

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);
        StringBuffer sb = new StringBuffer();
        String last_m = null;

        // Example: "#555# left #msgshortdate#" becomes the name for 555, " left ", then the
        // formatted date. A '#' without a partner stays in the text as it is.
        while (m.find()) {
            String group = m.group(1);
            String replacement;
            last_m = group;

            if (group.equals("msgshortdate")) {
                try {
                    String formatStringDate = "MMMM d, yyyy";
                    Calendar parsedDate = Calendar.getInstance();
                    parsedDate.setTimeInMillis(message.getTime());
                    // Locale.US keeps month names in English whatever the device language; the
                    // time zone is the device default.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(formatStringDate, Locale.US);
                    replacement = dateFormat.format(parsedDate.getTime());

                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    replacement = "";
                }

            } else if (group.startsWith("minago")) {
                try {
                    String formatStringMinago = "yyyy-MM-dd HH:mm";
                    // The offset is whatever follows "minago", so "minago15" gives 15. An empty or
                    // non-numeric rest throws NumberFormatException, which is caught below and
                    // leaves the token empty. The 60000L factor widens the product to long.
                    Integer minDiff = Integer.valueOf(group.substring("minago".length()));

                    Calendar parsedDate = Calendar.getInstance();
                    // A negative offset such as "minago-5" gives a time after the message.
                    parsedDate.setTimeInMillis(message.getTime() - (minDiff * 60000L));

                    SimpleDateFormat dateFormat = new SimpleDateFormat(formatStringMinago, Locale.US);
                    replacement = dateFormat.format(parsedDate.getTime());

                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    replacement = "";
                }

            } else if (group.matches("\\d+")) {
                replacement = GappUtils.getContactNameFromNumber(group, context);

            } else {
                replacement = "";
            }

            // appendReplacement gets an empty string, and the real text is appended directly
            // afterwards. A replacement passed to appendReplacement treats '$' and '\\' as
            // special, so a name containing them would be misread.
            m.appendReplacement(sb, ""); // delete reference
            sb.append(replacement);         // append replacement
        }


        // last_m only records whether any token matched. With no match, sb is still empty and the
        // whole text is added, which is the same result appendTail would give.
        if (last_m == null) {
            sb.append(content);

        } else {
            m.appendTail(sb); // append stuff after
        }

        return sb.toString();
    }


    // GAPP Game Gammon msg to string
    public enum BGState {
        /**
         * The order of these constants is part of the message format: states arrive as numbers and
         * are decoded with values()[n], so NewGame is 0 and None is 9. Reordering or inserting a
         * constant changes how every stored and incoming game message is read.
         */
        NewGame,
        WaitForPlayerMove,
        WaitForOpponentMove,
        WaitForPlayerDice,
        WaitForOpponentDice,
        NewGameMyDice,
        IWon,
        ILost,
        ISurrender,
        None
    }

    /**
     * Turns a game message, a JSON object, into a one-line summary. A color of 0 reads as White
     * and any other value as Black; a missing color stays empty and missing dice stay 0. Without
     * "state", JSONException is caught and an empty string comes back. Example:
     * {"state":1,"color":1,"dice1":3,"dice2":5} gives "Black threw dice: 3,5".
     */
    public static String gameToReadable(Context context, LinphoneChatMessage message) {
        String readable_msg = "";
        try {
            JSONObject jo = new JSONObject(message.getText());
            String color = "";
            int dice1 = 0;
            int dice2 = 0;
            BGState state;

            if (jo.has("color")) {
                int c = jo.getInt("color");

                if (c == 0) color = "White";
                else color = "Black";
            }

            if (jo.has("dice1")) {
                dice1 = jo.getInt("dice1");
            }

            if (jo.has("dice2")) {
                dice2 = jo.getInt("dice2");
            }

            // The state number must lie between 0 and 9, the ordinals of BGState's ten constants.
            int s = jo.getInt("state");

            state = BGState.values()[s];


            // Digit tokens in the optional message text are replaced and non-digit tokens are
            // removed. Only ISurrender keeps this text as the result; every other state overwrites
            // readable_msg in the switch below.
            if (jo.has("message")) {
                String text = jo.getString("message");

                String regex = "#(.+?)#";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(text);
                StringBuffer sb = new StringBuffer();

                while (m.find()) {
                    String group = m.group(1);

                    String replacement;
                    // isMe needs the token to be digits only and to equal MainActivity.me exactly;
                    // that token becomes "I", and other numbers become contact names.
                    boolean isMe = group.matches("\\d+") && group.equals(MainActivity.me);

                    if (group.matches("\\d+")) {
                        if (isMe) {
                            replacement = "I";
                        } else {
                            replacement = GappUtils.getContactNameFromNumber(group, context);
                        }

                    } else {
                        replacement = "";
                    }

                    // As in systemToReadable, the empty replacement avoids '$' and '\\' handling,
                    // and the name is then appended literally.
                    m.appendReplacement(sb, ""); // delete ref
                    sb.append(replacement);         // append replacement
                }

                m.appendTail(sb);
                readable_msg = sb.toString();
            }


            switch (state) {
                case WaitForPlayerMove:
                    readable_msg = color + " threw dice: " + dice1 + "," + dice2;
                    break;
                case WaitForOpponentMove:
                    readable_msg = color + " moved";
                    break;
                case NewGame:
                    readable_msg = "New game started";
                    break;
                // The opening roll uses dice1, or dice2 when dice1 is 0 or absent. So
                // {"state":5,"color":0,"dice2":4} gives "White started the game with 4".
                case NewGameMyDice: {
                    int dice;
                    if (dice1 == 0)
                        dice = dice2;
                    else
                        dice = dice1;
                    readable_msg = color + " started the game with " + dice;
                    break;
                }
                case WaitForPlayerDice:
                    readable_msg = color + " waiting to roll dice";
                    break;
                case WaitForOpponentDice:
                    readable_msg = color + " waiting for opponent to roll dice";
                    break;
                // None gets the same wording as WaitForOpponentMove.
                case None:
                    readable_msg = color + " moved";
                    break;
                case ILost:
                    readable_msg = color + " lost";
                    break;
                case IWon:
                    readable_msg = color + " won";
                    break;
                // Nothing changes here, so the result is the substituted message text, or an empty
                // string when the JSON had no "message".
                case ISurrender:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return readable_msg;
    }


    /**
     * @param number normally taken from sip address
     * @return Bitmap of the contact, the default avatar if none is found, null if no account is configured
     */

    public static Bitmap getContactPhoto(Context context, String number) {
        Bitmap bitmap = null;

        // With READ_CONTACTS, the photo comes from raw contacts in the app's own sync account.
        // Without it, the picture stored on disk under the number is used. A miss from either
        // source ends in the bundled unknown_small avatar.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            LinphoneAuthInfo[] authInfos = GappManager.getLc().getAuthInfosList();

            // The account name is the first auth info's username. With no auth info there is no
            // account to query, so null comes back before the default-avatar step.
            if(authInfos == null || authInfos.length < 1)
                return null;

            // Putting the account name and type in as query parameters limits the query to raw
            // contacts of that account; the type is read from R.string.ACCOUNT_TYPE.
            Uri groupUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, authInfos[0].getUsername())
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, context.getString(R.string.ACCOUNT_TYPE))
                    .build();

            // SYNC1 must equal the number, which is bound as an argument, and rows flagged DELETED
            // are skipped.
            Cursor cursor = context.getContentResolver().query(groupUri, new String[]{android.provider.BaseColumns._ID},
                    ContactsContract.RawContacts.SYNC1 + "=? AND " + ContactsContract.RawContacts.DELETED + "=0",
                    new String[]{number}, null);

            // A null cursor returns null straight away, also skipping the default avatar.
            if (cursor == null) {
                return null;
            }

            // Raw contacts are tried in cursor order, and the first one with a decodable photo
            // wins.
            while (cursor.moveToNext()) {
                bitmap = getContactPhotoById(context, cursor.getLong(0));

                if (bitmap != null)
                    break;
            }

            cursor.close();

        } else {
            bitmap = getContactPhotoFromFile(number);
        }

        // Both branches reach this step, so a missing photo from either source ends in the default
        // drawable.
        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_small);

        return bitmap;
    }


    /**
     * Reads the photo stored on the contact's raw id, not on an aggregate contact id.
     */
    static Bitmap getContactPhotoByContact(Context context, Contact contact) {
        return getContactPhotoById(context, contact.getRawId());
    }

    /**
     * Reads the Photo data row of one raw contact and decodes its blob, using only the first
     * matching row. No row, a null blob, undecodable bytes or a null cursor all give null. Once
     * the query returns a cursor, it is closed on every path.
     */
    static Bitmap getContactPhotoById(Context context, Long Id) {
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(Id)}, null);

        if (cursor == null) {
            return null;
        }

        Bitmap bitmap = null;

        if (cursor.moveToNext()) {
            byte[] bytes = cursor.getBlob(0);

            if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
            }
        }

        cursor.close();
        return bitmap;
    }

    /**
     * Normalises each phone number of a device contact with MainActivity.normalizeWithDialPlan and
     * keeps it only if Zing lists it as an app number; the first kept number goes to
     * getContactPhoto. Since getContactPhoto falls back to the default avatar, the loop normally
     * ends on the first app number. The result is null when MainActivity has no instance, the
     * query fails or no number belongs to the app.
     */
    static Bitmap getContactPhotoByContactId(Context context, Long contactId) {
        Bitmap bitmap = null;

        if (MainActivity.instance() != null) {
            // The membership checks below run on this list rather than on Zing's collection.
            List<String> AppNumbers = new ArrayList<String>(Zing.getInstance().getAppNumbers());

            ContentResolver cr = context.getContentResolver();
            String selectionClause = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;

            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, selectionClause, null, null);

            if (phones != null) {
                bitmap = null;

                while (phones.moveToNext()) {
                    String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    number = MainActivity.normalizeWithDialPlan(number);
                    if (!AppNumbers.contains(number)) continue;

                    bitmap = GappUtils.getContactPhoto(context, number);
                    if (bitmap != null) break;

                }

                phones.close();
            }
        }
        return bitmap;
    }

    /**
     * Looks the number up in the device contacts. If several contacts match, the last id in the
     * cursor wins. Id 0 is treated as no match, and a contact without a photo gives null, as does
     * a missing READ_CONTACTS.
     */
    static Bitmap getAndroidContactPhoto(Context context, String phoneNumber) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        String encodeNumber = Uri.encode(phoneNumber);
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, encodeNumber), new String[]{BaseColumns._ID}, null, null, null);

        if (cursor == null) {
            return null;
        }
        long contactId = 0;

        while (cursor.moveToNext())
            contactId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

        cursor.close();

        if (contactId > 0) {

            // The photo is read through the contact's photo sub-directory, which exposes the
            // primary photo's data row.
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            uri = Uri.withAppendedPath(uri, Contacts.Photo.CONTENT_DIRECTORY);
            cursor = context.getContentResolver().query(uri, new String[]{Contacts.Photo.PHOTO}, null, null, null);

            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {
                byte[] bytes = cursor.getBlob(0);

                // When decodeStream cannot decode the bytes it returns null, which callers see the
                // same as no photo.
                if (bytes != null) {
                    cursor.close();
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                }
            }

            cursor.close();
        }
        return null;
    }


    /**
     * Chooses an avatar by prefix; the check is case-sensitive here, unlike the name functions.
     * Group-style prefixes get unknown_small and HELP gets assist. OUT peers are looked up in the
     * device contacts without the prefix; any other peer goes through getContactPhoto. Found
     * photos are cached in Zing under the full recipient, OUT included. The default drawable is
     * never cached, so a peer without a photo is looked up again on each call.
     */
    public static Bitmap getNumberAvatar(Context context, String recipient) {
        Bitmap bitmap;

        if (recipient.startsWith("CONF")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_small);

        } else if (recipient.startsWith("GAME")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_small);

        } else if (recipient.startsWith("CHAN")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_small);

        } else if (recipient.startsWith("BUDD")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_small);

        } else if (recipient.startsWith("HELP")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.assist);

        } else if (recipient.startsWith("OUT")) {
            bitmap = Zing.getInstance().getCachedBitmap(recipient);

            if (bitmap == null) {
                bitmap = GappUtils.getAndroidContactPhoto(context, recipient.substring(3));

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_small);

                } else if (Zing.getInstance().getCachedBitmap(recipient) == null) {
                    Zing.getInstance().putCachedBitmap(recipient, bitmap);
                }
            }
        } else {
            bitmap = Zing.getInstance().getCachedBitmap(recipient);

            if (bitmap == null) {
                // getContactPhoto already substitutes the default avatar on a miss. The null
                // branch below is reached only when it returns null outright, for example with no
                // auth info configured.
                bitmap = GappUtils.getContactPhoto(context, recipient);

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_small);

                } else if (Zing.getInstance().getCachedBitmap(recipient) == null) {
                    Zing.getInstance().putCachedBitmap(recipient, bitmap);
                }
            }
        }

        return bitmap;
    }


    /**
     * options must already hold outWidth and outHeight from an inJustDecodeBounds pass. Example:
     * for a 4000x3000 image and a 1000x750 request, the halves are 2000x1500. Size 2 would give
     * 750, not strictly above 750, so the loop stops at 2 and the decode comes out 2000x1500. An
     * image no larger than the request on either side gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Picks one of two patterns from string resources, today_date_format for the current day and
     * messages_date_format otherwise, and formats with Locale.US in the default time zone. The
     * NumberFormatException handler returns the raw number as text.
     */
    public static String timestampToHumanDate(Context context, long timestamp) {
        try {
            String formatString;

            Calendar messageCalendar = Calendar.getInstance();
            messageCalendar.setTimeInMillis(timestamp);

            if (isToday(messageCalendar)) {
                formatString = context.getResources().getString(R.string.today_date_format);
            } else {
                formatString = context.getResources().getString(R.string.messages_date_format);
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, Locale.US);

            return dateFormat.format(messageCalendar.getTime());

        } catch (NumberFormatException nfe) {
            return String.valueOf(timestamp);
        }
    }

    private static boolean isToday(Calendar calendar) {
        return isSameDay(calendar, Calendar.getInstance());
    }


    /**
     * Same day means equal era, year and day of year, each in its calendar's own zone. Comparing
     * the year as well keeps the same day-of-year in different years from matching. A null on
     * either side gives false.
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            return false;
        }

        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }


    /**
     * Skips nulls and the local user, who is matched against MainActivity.me ignoring case. The
     * remaining authors become names joined by commas with no space, for example
     * "<name1>,<name2>".
     */
    static String composeString(String[] authors, Context context) {
        String composing = "";

        for (String author : authors) {
            if (author == null || author.equalsIgnoreCase(MainActivity.me))
                continue;

            String authorName = getContactNameFromNumber(author, context);

            if (composing.length() > 0)
                composing += "," + authorName;

            else
                composing = authorName;
        }

        // The verb depends on authors.length, so skipped entries count: {"me", "555"} gives "<name
        // of 555> are typing...". An empty array gives "typing...".
        if (authors.length > 1)
            composing += " are typing...";

        else if (authors.length > 0)
            composing += " is typing...";

        else
            composing = "typing...";

        return composing;
    }


    /**
     * Reads a picture stored at <profilePictureDirectory>/<number>/<timestamp>.JPG, taking the
     * timestamp from the core's gappContactGetPhotoTS for that number. Only the file for the
     * core's current timestamp is found. The result is null when no core is available or the file
     * is absent.
     */
    private static Bitmap getContactPhotoFromFile(String number) {
        Bitmap bitmap = null;

        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        if(lc == null)
            return null;

        long timestamp = lc.gappContactGetPhotoTS(number);
        File file = new File(Zing.profilePictureDirectory + File.separator + number + File.separator + String.valueOf(timestamp) + ".JPG");

        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }

        return bitmap;
    }

    /**
     * Classifies by suffix after lowercasing, in this order: .jpg, .jpeg and .png are Picture,
     * .mp4 is Video, and .3gpp and .aac are Audio. A string ending in "=audiochat" is
     * GappAudioChat and one ending in "=sticker" is Sticker. Anything else is File, and
     * "photo.JPG" counts as a Picture.
     */
    public static AttachmentType getAttachmentType(String sLocalPath) {
        String sCheck = sLocalPath.toLowerCase(Locale.US);

        if (sCheck.endsWith(".jpg")
                || sCheck.endsWith(".jpeg")
                || sCheck.endsWith(".png")) {
            return AttachmentType.Picture;

        } else if (sCheck.endsWith(".mp4")) {
            return AttachmentType.Video;

        } else if (sCheck.endsWith(".3gpp") || sCheck.endsWith(".aac")) {
            return AttachmentType.Audio;

        } else if (sCheck.endsWith("=audiochat")) {
            return AttachmentType.GappAudioChat;

        } else if (sCheck.endsWith("=sticker")) {
            return AttachmentType.Sticker;

        } else {
            return AttachmentType.File;
        }
    }


    /**
     * A game is deletable once the core's last message for it is in IWon, ILost or ISurrender.
     * Every exception is caught, so no core, unparsable or null JSON, a missing state or an
     * out-of-range state number all give false.
     */
    static boolean gameIsDeletable(String id) {
        boolean isDeletable = false;

        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return false;

        String last_msg = lc.gameGetLastMessage(id);

        try {
            JSONObject jo = new JSONObject(last_msg);
            int s = jo.getInt("state");
            GappUtils.BGState state = GappUtils.BGState.values()[s];

            if (state == GappUtils.BGState.ILost
                    || state == GappUtils.BGState.ISurrender
                    || state == GappUtils.BGState.IWon) {

                isDeletable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isDeletable;
    }

    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension, and the height
     * is then 0; otherwise the dimension is converted to pixels.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // GAPP File save thumbnail
    static void saveThumbnail(Activity activity, String filePath) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // We're only looking at the bitmap dimensions for now
        BitmapFactory.decodeFile(filePath, options); // This queries the raw height and width without loading the whole thing into memory

        int height = options.outHeight;
        int width = options.outWidth;

        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        // The limit is the current display width in pixels. An image no wider than that gets no
        // thumbnail file at all.
        int max_width = outMetrics.widthPixels;

        if (width > max_width) {
            // Example: 4000x3000 on a display 1080 pixels wide gives a 1080x810 request.
            // calculateInSampleSize returns 2, so the thumbnail is 2000x1500, not exactly the
            // display width.
            int reqWidth = max_width;
            int reqHeight = (height * max_width) / width; // Keep ratio

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight); // This gives us a down-scale factor
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Clearing inJustDecodeBounds makes this second decodeFile return pixels instead of
            // only filling in the bounds again.
            options.inJustDecodeBounds = false;

            Bitmap bitmap;

            try {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The thumbnail sits next to the source with a thumb_ prefix and a .png extension, so
            // /dir/img.jpg becomes /dir/thumb_img.png. The path needs a dot after its last
            // separator for the substring range to be valid.
            int slash_index = filePath.lastIndexOf(File.separator) + 1;
            int dot_index = filePath.lastIndexOf('.');
            String thumb_filename_path = filePath.substring(0, slash_index) + "thumb_" + filePath.substring(slash_index, dot_index) + ".png";
            File file = new File(thumb_filename_path);

            // try-with-resources closes the stream even when compress or flush fails. Failures are
            // only logged, and the bitmap is recycled afterwards in either case.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();

            } catch (Exception e) {
                e.printStackTrace();
            }

            bitmap.recycle();
        }
    }

    // GAPP File save video thumbnail
    static void saveVideoThumbnail(Activity activity, String path) {

        // getFrameAtTime with one argument returns the sync frame closest to the start. The
        // retriever is released right away because only this frame is needed, and release is
        // caught for IOException because it is declared to throw it.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(path);
        Bitmap bm = mmr.getFrameAtTime(0);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A video with no frame to read gets no thumbnail; its bubble then shows a placeholder.
        if (bm == null) return;

        int height = bm.getHeight();
        int width = bm.getWidth();

        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        int max_width = outMetrics.widthPixels;

        // Unlike saveThumbnail, this always writes a file, with the longer side capped at three
        // quarters of the display width. A 1920x1080 frame on a display 1080 pixels wide gets a
        // limit of 810, so it becomes 810x455 after integer division.
        max_width = max_width * 3 / 4;

        if (height > width) {
            height = Math.min(height, max_width);
            // The other side is computed from the frame's original size so the ratio follows the
            // source, and multiplying before dividing keeps precision in the integer math.
            width = width * height / bm.getHeight();
        } else {
            width = Math.min(width, max_width);
            height = height * width / bm.getWidth();
        }


        Bitmap bitmap = Bitmap.createScaledBitmap(bm, width, height, true);
        bm.recycle();

        int slash_index = path.lastIndexOf(File.separator) + 1;
        int dot_index = path.lastIndexOf('.');
        // Uses the same thumb_ naming as saveThumbnail, so /dir/clip.mp4 gets /dir/thumb_clip.png.
        String thumb_filename_path = path.substring(0, slash_index) + "thumb_" + path.substring(slash_index, dot_index) + ".png";

        File file = new File(thumb_filename_path);

        try (OutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

        bitmap.recycle();
    }


}
