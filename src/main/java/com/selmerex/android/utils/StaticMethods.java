package com.selmerex.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens, tasks and services: permission checks, text type checks
 * (URL, phone number, e-mail), MIME types, file names, device data and date formatting.
 */
public class StaticMethods {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    // A scheme followed by anything without whitespace.
    private static final Pattern URL_WITH_SCHEME = Pattern.compile("(?i)^(https?|ftp)://[^\\s/?#]+\\S*$");

    // host (labels of letters, digits and dashes) with an alphabetic top level domain, then an
    // optional port and path, query or fragment.
    private static final Pattern URL_WITHOUT_SCHEME = Pattern.compile(
            "(?i)^((?:[a-z0-9](?:[a-z0-9\\-]*[a-z0-9])?\\.)+([a-z]{2,}))(?::\\d{1,5})?(?:[/?#]\\S*)?$");

    // Top level domains accepted on a bare host such as "example.com". Any two-letter country code
    // is accepted as well, except the ones that are usual file extensions, so that a file name like
    // "photo.png" or "notes.md" is not taken for an address.
    private static final Set<String> COMMON_TLDS = new HashSet<String>(Arrays.asList(
            "com", "net", "org", "edu", "gov", "mil", "int", "info", "biz", "name", "pro", "mobi",
            "app", "dev", "xyz", "online", "site", "store", "tech", "blog", "shop", "club", "today"));
    private static final Set<String> FILE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "js", "py", "md", "gz", "rb", "sh", "cs", "ps", "db", "so", "gp", "ai"));

    private static final Pattern PHONE_CHARACTERS = Pattern.compile("^\\+?[0-9 ()\\-]+$");
    private static final Pattern DATE = Pattern.compile("^\\d{4}[\\-./]\\d{1,2}[\\-./]\\d{1,2}$|^\\d{1,2}[\\-./]\\d{1,2}[\\-./]\\d{4}$");

    /**
     * Below API 23 permissions are granted at install. From 23 on, a missing permission is
     * requested and false is returned; the activity's onRequestPermissionsResult resumes the work.
     */
    public static boolean isStoragePermissionGranted(Activity activity, int requestCode) {
        if (isStoragePermissionGranted(activity))
            return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /**
     * The same check without asking, for callers that cannot show a request (services).
     */
    public static boolean isStoragePermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean isValidEmail(String email) {
        return isEmailValid(email);
    }

    /**
     * "www.example.com", "example.com/path" and "http://x.io" are URLs; text with spaces inside, an
     * e-mail address, "" and null are not.
     */
    public static boolean isURL(String text) {
        if (text == null)
            return false;
        String url = text.trim();
        if (URL_WITH_SCHEME.matcher(url).matches())
            return true;
        // "name@example.com" is an e-mail address, not a URL.
        if (url.contains("@"))
            return false;
        Matcher matcher = URL_WITHOUT_SCHEME.matcher(url);
        if (!matcher.matches())
            return false;
        String tld = matcher.group(2).toLowerCase(Locale.ENGLISH);
        if (url.toLowerCase(Locale.ENGLISH).startsWith("www."))
            return true;
        return COMMON_TLDS.contains(tld) || tld.length() == 2 && !FILE_EXTENSIONS.contains(tld);
    }

    /**
     * Digits with an optional leading +, spaces, dashes and parentheses, 7 to 15 digits in all. A
     * date such as "2026-12-17" is not a phone number.
     */
    public static boolean isMobileNumber(String text) {
        if (text == null)
            return false;
        String number = text.trim();
        if (!PHONE_CHARACTERS.matcher(number).matches() || DATE.matcher(number).matches())
            return false;
        int digits = 0;
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i)))
                digits++;
        }
        return digits >= 7 && digits <= 15;
    }

    public static boolean isImage(String contentType) {
        return contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("image/");
    }

    public static boolean isVideo(String contentType) {
        return contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("video/");
    }

    public static boolean isTextPlain(String contentType) {
        return contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("text/plain");
    }

    /**
     * The last path segment of a URL or path, without query string or fragment:
     * "http://h/files/3/a.png?x=1" gives "a.png".
     */
    public static String getFileName(String urlOrPath) {
        if (urlOrPath == null)
            return "";
        String path = urlOrPath;
        int end = path.indexOf('?');
        if (end >= 0)
            path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0)
            path = path.substring(0, end);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The MIME type for the file's extension, or null when it is unknown.
     */
    public static String getMimeType(String path) {
        String fileName = getFileName(path);
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1)
            return null;
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null)
            type = URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.ENGLISH));
        return type;
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G960F"; the model alone when it already names the
     * manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String name;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH)))
            name = model;
        else
            name = manufacturer + " " + model;
        name = name.trim();
        if (name.length() == 0)
            return name;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * The phone's IMEI when it can be read (it needs READ_PHONE_STATE), otherwise the ANDROID_ID.
     */
    public static String getIMEICode(Context context) {
        String id = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = telephonyManager.getDeviceId();
        } catch (Exception e) {
            id = null;
        }
        if (id == null || id.length() == 0) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                id = null;
            }
        }
        return id == null ? "" : id;
    }

    public static String getSoftVersion(Activity activity) {
        try {
            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reformats a date, e.g. "2026-12-17" from "yyyy-MM-dd" to "dd   MMMM   yyyy" gives
     * "17   December   2026". An unparseable date gives "".
     */
    public static String formateDateFromstring(String inFormat, String outFormat, String date) {
        try {
            Date parsed = new SimpleDateFormat(inFormat, Locale.ENGLISH).parse(date);
            return new SimpleDateFormat(outFormat, Locale.ENGLISH).format(parsed);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes the file scaled down by the largest power of two that keeps both sides at least the
     * requested size.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
