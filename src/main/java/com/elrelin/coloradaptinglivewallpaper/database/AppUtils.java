/*
 * Keeps stateless helpers behind a private constructor. The only shared state is the preference
 * store and context kept by initPrefs, which every preference method and getKeyString read. The
 * toast helpers and decodeAsync move their work to the main looper, so callers on any thread can
 * use them. The file helpers stream through one 8 KB copy loop, the bitmap helpers rely on
 * BitmapFactory bounds decoding and sample sizes, and the date helpers parse text with a pattern
 * the caller supplies into Calendars in the device time zone.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the whole app: preferences, toasts, JSON, network state, files,
 * bitmaps, dates and sizes. initPrefs must run first (BaseActivity and GcmIntentService call it).
 */
public final class AppUtils {

    /**
     * Milliseconds in 24 hours, 86,400,000; daysBetween and dayOfMonthDifference divide by it to
     * turn a millisecond difference into days.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /** decodeThumbnail shrinks by powers of two until both sides fit this many pixels. */
    private static final int THUMBNAIL_SIZE = 320;

    /**
     * One Gson shared by every fromJson overload. Gson instances are thread-safe, so concurrent
     * callers can share it.
     */
    private static final Gson gson = new Gson();
    /**
     * Null until initPrefs runs. Every preference method dereferences it, so calling one earlier
     * throws a NullPointerException.
     */
    private static SharedPreferences prefs;
    /**
     * Used only by getKeyString. The context passed to initPrefs is held statically for the life
     * of the process.
     */
    private static Context appContext;

    private AppUtils() {
    }

    /** Called back with a JPEG stream of the decoded image, or onFailure when it does not decode. */
    public interface StreamCallback {
        void onSuccess(InputStream inputStream);

        void onFailure();
    }

    /** Two-step result callback: what onStart and onFinish mean is set by each caller. */
    public interface LoadListener<T> {
        void onStart();

        void onFinish();
    }

    // ---- preferences (the app's default SharedPreferences) ----

    public static void initPrefs(Context context) {
        // A later call replaces both fields, so the most recent context wins.
        appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasSharedPref(String key) {
        return prefs.contains(key);
    }

    /** Returns null when key is not stored. */
    public static String getSharedPrefString(String key) {
        return prefs.getString(key, null);
    }

    public static String getSharedPrefStringOr(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /** Returns false when key is not stored. */
    public static boolean getSharedPrefBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Returns a boxed Boolean that is never null, because the primitive result of getBoolean is
     * autoboxed.
     */
    public static Boolean getSharedPrefBooleanOr(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /** Returns -1 when key is not stored. */
    public static int getSharedInt(String key) {
        return prefs.getInt(key, -1);
    }

    /** A null value removes key. */
    public static void putSharedString(String key, String value) {
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // read in this process sees the new value immediately.
        prefs.edit().putString(key, value).apply();
    }

    public static void putSharedInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /** A null value removes key. */
    public static void putSharedBoolean(String key, Boolean value) {
        // Editor.putBoolean takes a primitive, so a null Boolean has to be turned into a remove;
        // unboxing it would throw.
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    /** Removes every stored preference. */
    public static void clearPrefs() {
        prefs.edit().clear().apply();
    }

    /** The app's package name. */
    public static String getKeyString() {
        // Before initPrefs has stored a context, the package of the generated R class is returned
        // instead.
        return appContext != null ? appContext.getPackageName() : R.class.getPackage().getName();
    }

    // ---- toasts (short; shown on the main thread from any thread) ----

    public static void showToast(final Context context, final String message) {
        // On the main thread the toast is shown directly. From any other thread it is posted to
        // the main looper, because Toast needs a thread with a Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showToastFromResource(Context context, int resId) {
        // The string is resolved on the caller's thread before the toast is handed over. An id
        // that is not a string resource throws Resources.NotFoundException.
        showToast(context, context.getString(resId));
    }

    /** context's resources with locale in place of the device language. */
    public static Context localizedContext(Context context, Locale locale) {
        // The current configuration is copied, so the caller's Configuration is left untouched and
        // only the locale differs in the returned context.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static Resources localizedResources(Context context, Locale locale) {
        return localizedContext(context, locale).getResources();
    }

    // ---- JSON ----

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(JSONObject json, Class<T> type) {
        // The object is turned back into text and parsed again by Gson, so field names must match
        // the JSON keys exactly.
        return gson.fromJson(json.toString(), type);
    }

    /** For generic types, e.g. new TypeToken<HashMap<String, Integer>>() {}.getType(). */
    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /** Returns null when text is null or not a JSON object. */
    public static JSONObject parseJson(String text) {
        // A null text is answered before parsing. Malformed text, or text that is not an object
        // such as "[1]", throws JSONException below and also gives null.
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- network state ----

    private static NetworkInfo activeNetwork(Context context) {
        // getSystemService may return null, so a missing ConnectivityManager counts as no active
        // network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Any connected transport counts here, for example Wi-Fi, mobile or Ethernet; the next two
        // helpers narrow this to one type.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    // ---- files ----

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Data is copied in 8 KB chunks. Neither stream is closed here, so the caller owns closing
        // both.
        byte[] buffer = new byte[8192];
        int n;
        // On a ZipInputStream, read returns -1 at the end of the current entry, so one call copies
        // exactly one entry in unzip.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** The file's text as UTF-8, or "" when it cannot be read. */
    public static String readFileText(String path) {
        // try-with-resources closes the file on every path. A missing file throws
        // FileNotFoundException, which is an IOException, so it also gives "".
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Extracts every entry of the archive under targetDir, creating folders as needed. */
    public static void unzip(String zipPath, String targetDir) throws IOException {
        // Any IOException stops extraction and propagates, and the entries already written stay on
        // disk.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are resolved against targetDir, so an entry named "a/b.txt" lands in
                // targetDir/a/b.txt.
                File target = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are created for file entries too, because an archive may list
                    // a file before its directory entry or omit that entry. An existing file at
                    // the target is overwritten.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(zip, out);
                    }
                }
                // closeEntry skips any unread rest of the entry before getNextEntry moves on.
                zip.closeEntry();
            }
        }
    }

    /** Writes data to dir/name, creating dir; a failure is only printed. */
    public static void saveBytesToFile(byte[] data, String dir, String name) {
        // The result of mkdirs is ignored. If the folder cannot be made, opening the file fails
        // and that IOException is printed.
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Copies the stream to dir/name, creating dir, and closes the stream. */
    public static void saveStreamToFile(InputStream in, String dir, String name) throws IOException {
        new File(dir).mkdirs();
        // Declaring the caller's stream as a resource closes it even when opening the output
        // throws. Unlike saveBytesToFile, errors propagate to the caller.
        try (InputStream source = in; OutputStream out = new FileOutputStream(new File(dir, name))) {
            copy(source, out);
        }
    }

    // ---- bitmaps ----

    /** Decodes image bytes at most about THUMBNAIL_SIZE pixels a side; null for no bytes. */
    public static Bitmap decodeThumbnail(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // The sample doubles while both sides, halved once more, would still be at least
        // THUMBNAIL_SIZE. For example, 1600x1200 halves to 800x600, and halving again would bring
        // the height to 300, so sample stays 2 and the decode is 800x600. Bytes that are not an
        // image leave both sides at -1, so sample stays 1 and the second decode returns null.
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        // inSampleSize divides each side by sample, so memory drops by sample squared.
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** JPEG bytes of bitmap; empty for a null bitmap. */
    public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent pixels lose their transparency; quality 100
        // keeps the most detail at the largest size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes the bytes on a worker thread and hands a JPEG stream of the image to
     * callback.onSuccess, or calls onFailure when there are no bytes or they are no image. Both
     * run on the main thread.
     */
    public static void decodeAsync(final byte[] data, final StreamCallback callback) {
        // The Handler is created on the calling thread but bound to the main looper, so the
        // callbacks run on the main thread whichever thread calls this.
        final Handler main = new Handler(Looper.getMainLooper());
        // Each call starts a new, unpooled thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = (data == null || data.length == 0) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                    return;
                }
                // The bitmap is re-encoded as JPEG, so callers always receive JPEG bytes whatever
                // the input format was. The stream is held in memory and needs no closing.
                final InputStream stream = new ByteArrayInputStream(bitmapToJpegBytes(bitmap));
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(stream);
                    }
                });
            }
        }).start();
    }

    /** Scales bitmap down so that its longer side is at most maxSide; null stays null. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxSide) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // When both sides already fit, the same instance is returned rather than a copy.
        if (width <= maxSide && height <= maxSide) {
            return bitmap;
        }
        // The longer side sets the scale. For example, 4000x3000 with maxSide 1000 gives a scale
        // of 0.25 and a result of 1000x750. Math.max(1, ...) keeps a very thin side from rounding
        // to 0, which createScaledBitmap rejects.
        float scale = (float) maxSide / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * Only the three pure rotations map to degrees. Mirrored, transposed, normal and undefined
     * orientations all give 0.
     */
    private static int rotationOf(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The clockwise rotation in degrees (0, 90, 180 or 270) that the file's EXIF asks for. */
    public static int getExifRotation(String path) {
        try {
            // A file with no orientation tag falls back to ORIENTATION_NORMAL and so gives 0, the
            // same as an unreadable file.
            return rotationOf(new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** bitmap turned upright by the EXIF orientation; returned as is when none applies. */
    public static Bitmap rotateByExif(Bitmap bitmap, ExifInterface exif) {
        // When nothing needs to change, the same instance is returned. Otherwise a new rotated
        // bitmap is returned and the original is not recycled.
        if (bitmap == null || exif == null) {
            return bitmap;
        }
        int degrees = rotationOf(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree matrix swaps width and height in the result; true turns on filtering
        // during the rotation.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** {width, height} of the image file, read without decoding it; {-1, -1} if unreadable. */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // In bounds mode decodeFile returns null and only fills outWidth and outHeight.
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** Writes bitmap to path in format at full quality, creating the folder; failures are printed. */
    public static void saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        File file = new File(path);
        // A bare file name has no parent, so folder creation is skipped.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // For PNG, which is lossless, compress ignores the quality value.
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- sizes ----

    /** value times scale, rounded: dp to pixels with scale = display density. */
    public static int scaleInt(int value, float scale) {
        // Adding 0.5 before the int cast rounds positive results to the nearest integer. For
        // example, 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which truncates to 26.
        return (int) (value * scale + 0.5f);
    }

    /** The supported size nearest to width x height (least summed difference); null if none. */
    public static Size findClosestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Distance is the sum of the width and height differences, and the strict < keeps the
            // earlier size on a tie. For example, a target of 1280x720 picks 1280x960 (distance
            // 240) over 1024x768 (256 + 48 = 304).
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        // The chosen camera size is copied into an org.webrtc Size.
        return best == null ? null : new Size(best.width, best.height);
    }

    /** count with grouping separators, e.g. 15000 gives "15,000". */
    public static String formatCount(int count) {
        // The grouping symbol follows the device locale, so the same count gives "15.000" under a
        // German locale.
        return String.format(Locale.getDefault(), "%,d", count);
    }

    /** Asks the launcher to show count on the app icon (the BADGE_COUNT_UPDATE broadcast). */
    public static void updateBadgeCount(Context context, int count) {
        // Without a launch activity there is no class name to report, so nothing is sent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        // Sent as an ordinary broadcast with no target package or permission, so any receiver
        // registered for this action gets it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    // ---- dates (text in the given SimpleDateFormat pattern, device time zone) ----

    private static Calendar parse(String pattern, String date) throws ParseException {
        // A null date is turned into a ParseException, so each caller's single catch also covers
        // it.
        if (date == null) {
            throw new ParseException("no date", 0);
        }
        Calendar calendar = Calendar.getInstance();
        // A new SimpleDateFormat is made for each call, so no formatter is shared between threads.
        // It uses the default locale and time zone and parses leniently.
        calendar.setTime(new SimpleDateFormat(pattern).parse(date));
        return calendar;
    }

    /** Whole days from date until now; 0 when date does not parse. */
    public static long daysBetween(String pattern, String date) {
        try {
            // Division truncates toward zero. A date 47 hours ago gives 1, and a date 30 hours
            // ahead gives -1.
            return (System.currentTimeMillis() - parse(pattern, date).getTimeInMillis()) / DAY_MILLIS;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Whole seconds from "from" to "to"; 0 when either does not parse. */
    public static long secondsBetween(String pattern, String from, String to) {
        try {
            // The result is negative when "to" is earlier than "from"; any leftover milliseconds
            // are dropped.
            return (parse(pattern, to).getTimeInMillis() - parse(pattern, from).getTimeInMillis()) / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Calendar days from the day of "from" to the day of "to" (0 on the same day or if unparsable). */
    public static long dayOfMonthDifference(String pattern, String from, String to) {
        try {
            Calendar start = parse(pattern, from);
            Calendar end = parse(pattern, to);
            for (Calendar c : new Calendar[]{start, end}) {
                // Both times are set to noon before subtracting, so a 23- or 25-hour
                // daylight-saving day still rounds to one day. For example, 23:50 on the 1st to
                // 00:10 on the 2nd counts as 1, although the two times are only 20 minutes apart.
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            }
            return Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (double) DAY_MILLIS);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * True when both texts agree up to their last ':', e.g. two "yyyy-MM-dd HH:mm:ss" times in the
     * same minute.
     */
    public static boolean isSameBeforeColon(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        // lastIndexOf returns -1 when there is no colon, and then the whole text is compared. For
        // example, "10:15:30" and "10:15:59" both cut to "10:15" and match.
        int i = first.lastIndexOf(':');
        int j = second.lastIndexOf(':');
        return first.substring(0, i < 0 ? first.length() : i).equals(second.substring(0, j < 0 ? second.length() : j));
    }
}
