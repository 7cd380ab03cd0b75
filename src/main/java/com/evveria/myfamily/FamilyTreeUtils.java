/*
 * Static helpers for the family-tree screens: age text, date, weekday and time strings for
 * English, Chinese ("zh"), Malay ("ms") and Indonesian ("id"/"in"), photo and bitmap loading,
 * toasts, device checks, and a relationship tagger. populateRelatives opens a FamilyDatabase,
 * clears every relationship code and tags the selected person. It then walks mother and husband
 * links outward, passing each person found to addRelativeGroup and addChildrenOf, which write one
 * code per relative. Those helpers and the four populate*Side methods use the static db and
 * unknownDate that populateRelatives sets, so they only work between its open and close. Later
 * steps look people up by codes that earlier steps wrote, so the order of the steps carries
 * meaning.
 */
package com.evveria.myfamily;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class FamilyTreeUtils {
    /**
     * Root folder on external storage. setPhoto appends photo names to it with no separator, so
     * stored names need their own leading slash.
     */
    public final static String familyPath = Environment.getExternalStorageDirectory() + "/com.evveria.myfamily";
    final static String timelinePath = Environment.getExternalStorageDirectory() + "/com.evveria.timeline";
    /**
     * Value the code treats as an absent date. It is assigned only inside populateRelatives, so it
     * holds 0 until that runs, and addRelativeGroup compares birth dates against it.
     */
    private static long unknownDate;
    /**
     * Connection shared by populateRelatives and every helper it calls. Each populateRelatives
     * call replaces it with a new FamilyDatabase and closes it at the end.
     */
    private static FamilyDatabase db;

    /**
     * Writes whole years into tv. When endDate is the -9876987654321L value, it counts from
     * birthDate to now in black. Otherwise it counts from birthDate to endDate, adds a trailing
     * "*", and shows red when endDate comes before birthDate. An unknown birthDate clears the
     * text. Years are days divided by 365 with integer division, so leap days are ignored and
     * 10,000 days shows 27.
     */
    static void showAge(TextView tv, long birthDate, long endDate) {
        if (birthDate == -9876987654321L) tv.setText("");
        else {
            if (endDate == -9876987654321L) {
                // Millis become days and then years by truncating division, so any age under one
                // year shows 0.
                tv.setText(String.valueOf((new Date().getTime() - birthDate) / 86400000L / 365));
                tv.setTextColor(Color.BLACK);
                tv.refreshDrawableState();
            } else {
                long days = (endDate - birthDate) / 86400000L;
                // Example: 400 days gives "1*". -400 days gives "-1*", and the check below turns
                // that red.
                tv.setText(String.valueOf(days / 365) + "*");
                if (days < 0) tv.setTextColor(Color.RED);
                else tv.setTextColor(Color.BLACK);
                tv.refreshDrawableState();
            }
        }
    }

    /**
     * Returns true only when there is an active network that reports itself connected.
     * getActiveNetworkInfo returns null when there is no default network, and that counts as
     * offline.
     */
    static boolean isOnline(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Paints the status bar solid black on API 21 and newer and does nothing on older versions.
     * FLAG_TRANSLUCENT_STATUS must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added before
     * setStatusBarColor has any effect.
     */
    static void makeStatusBarTransparent(Activity activity) {
        Window w = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Returns name with the age in parentheses appended, using the same days/365 truncation as
     * showAge. This happens only when isAlive is exactly "Y" and birthDate is known; otherwise
     * name comes back unchanged. A known endDate measures to that date and adds "*", e.g. "name
     * (41*)". isAlive must be non-null because equals is called on it.
     */
    static String appendAge(String isAlive, String name, long birthDate, long endDate) {
        if (isAlive.equals("Y")) {
            if (birthDate != -9876987654321L)
                if (endDate == -9876987654321L)
                    name += (" (" + String.valueOf((new Date().getTime() - birthDate) / 86400000L / 365) + ")");
                else
                    name += (" (" + String.valueOf((endDate - birthDate) / 86400000L / 365) + "*)");
        }
        return name;
    }

    /**
     * Shows the stored photo when hasPhoto is "Y" and the file exists under familyPath. Otherwise
     * it shows a default drawable chosen by gender: "M" gives the male image and any other value
     * gives the female image. A null view is ignored, but hasPhoto and gender must be non-null.
     */
    static void setPhoto(ImageView img, String gender, String photoName, String hasPhoto) {
        if (img == null) return;
        if (hasPhoto.equals("Y")) {
            // photoName is concatenated directly onto the folder path, so it must begin with a
            // path separator to land inside that folder.
            File imgFile = new File(FamilyTreeUtils.familyPath + photoName);
            // A photo flagged as present but missing from disk falls back to the gender image, so
            // the view is never left blank.
            if (imgFile.exists())
                img.setImageURI(Uri.fromFile(imgFile));
            else {
                if (gender.equals("M"))
                    img.setImageResource(R.drawable.male);
                else
                    img.setImageResource(R.drawable.female);
            }
        } else {
            if (gender.equals("M"))
                img.setImageResource(R.drawable.male);
            else
                img.setImageResource(R.drawable.female);
        }
    }

    /**
     * Maps the weekday of millis to a name for lang. "zh", "ms", and both "id" and "in" have their
     * own names, and every other code falls back to English. "in" is the older code that Java's
     * Locale has long reported for Indonesian, which is why it shares the "id" case.
     */
    static String getDayName(long millis, String lang) {
        String day = "";
        // Calendar.getInstance uses the default time zone, so the same millis can give a different
        // weekday under another device zone setting.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                switch (lang) {
                    case "zh":
                        day = "星期日";
                        break;
                    case "ms":
                        day = "Ahad";
                        break;
                    case "id":
                    case "in":
                        day = "Minggu";
                        break;
                    default:
                        day = "Sunday";
                }
                break;
            case Calendar.MONDAY:
                switch (lang) {
                    case "zh":
                        day = "星期一";
                        break;
                    case "ms":
                        day = "Isnin";
                        break;
                    case "id":
                    case "in":
                        day = "Senin";
                        break;
                    default:
                        day = "Monday";
                }
                break;
            case Calendar.TUESDAY:
                switch (lang) {
                    case "zh":
                        day = "星期二";
                        break;
                    case "ms":
                        day = "Selasa";
                        break;
                    case "id":
                    case "in":
                        day = "Selasa";
                        break;
                    default:
                        day = "Tuesday";
                }
                break;
            case Calendar.WEDNESDAY:
                switch (lang) {
                    case "zh":
                        day = "星期三";
                        break;
                    case "ms":
                        day = "Rabu";
                        break;
                    case "id":
                    case "in":
                        day = "Rabu";
                        break;
                    default:
                        day = "Wednesday";
                }
                break;
            case Calendar.THURSDAY:
                switch (lang) {
                    case "zh":
                        day = "星期四";
                        break;
                    case "ms":
                        day = "Khamis";
                        break;
                    case "id":
                    case "in":
                        day = "Kamis";
                        break;
                    default:
                        day = "Thursday";
                }
                break;
            case Calendar.FRIDAY:
                switch (lang) {
                    case "zh":
                        day = "星期五";
                        break;
                    case "ms":
                        day = "Jumaat";
                        break;
                    case "id":
                    case "in":
                        day = "Jumat";
                        break;
                    default:
                        day = "Friday";
                }
                break;
            case Calendar.SATURDAY:
                switch (lang) {
                    case "zh":
                        day = "星期六";
                        break;
                    case "ms":
                        day = "Sabtu";
                        break;
                    case "id":
                    case "in":
                        day = "Sabtu";
                        break;
                    default:
                        day = "Saturday";
                }
                break;
        }
        return day;
    }

    /**
     * Takes a 0-based month, matching Calendar's constants. Chinese output shows the 1-based month
     * with 年/月/日 markers. Other languages give day, short month name and year, so month 0 and day
     * 5 become "5 Jan <year>" in English and "<year>年 1月 5日" in Chinese.
     */
    static String formatDate(int year, int month, int day, String lang) {
        String formattedDate;
        String monthStr;
        // Shifted to 1-based for the Chinese form. The other branch subtracts one again because
        // getMonthName expects Calendar's 0-based constants.
        month++;
        if (lang.equals("zh"))
            formattedDate = year + "年 " + month + "月 " + day + "日";
        else {
            monthStr = getMonthName(month - 1, lang);
            formattedDate = day + " " + monthStr + " " + year;
        }
        return formattedDate;
    }

    /**
     * Produces the same output as formatDate, with day, month and year read from millis in the
     * default time zone.
     */
    static String formatMillisDate(long millis, String lang) {
        String formattedDate;
        String monthStr;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        // Calendar.MONTH is 0-based, so this gives the 1-based month shown in the Chinese form.
        month++;
        int year = c.get(Calendar.YEAR);
        if (lang.equals("zh"))
            formattedDate = year + "年 " + month + "月 " + day + "日";
        else {
            monthStr = getMonthName(month - 1, lang);
            formattedDate = day + " " + monthStr + " " + year;
        }
        return formattedDate;
    }

    /**
     * Formats a 24-hour hour and minute as a zero-padded 12-hour clock, with seconds fixed at 00.
     * Hour 0 becomes 12 AM, 12 stays 12 PM, and 13..23 drop by 12, so (0,5) gives "12:05:00 AM"
     * and (13,7) gives "01:07:00 PM". For "zh" the marker becomes 上午 or 下午 and stays after the
     * time, as in English.
     */
    static String formatTime(int hour, int minute, String lang) {
        String formattedTime;
        // display AM or PM
        String amPm;
        if (hour == 0) {
            amPm = "AM";
            hour = 12;
        } else if (hour == 12)
            amPm = "PM";
        else if (hour > 12) {
            amPm = "PM";
            hour -= 12;
        } else amPm = "AM";

        // After the conversion above, inputs 0..23 give an hour of 1..12, padded here to two
        // digits.
        String h = (hour < 10 ? "0" : "") + hour;
        String m = (minute < 10 ? "0" : "") + minute;
        if (lang.equals("zh"))
            amPm = amPm.equals("AM") ? "上午" : "下午";

        formattedTime = h + ":" + m + ":00" + " " + amPm;
        return formattedTime;
    }

    /**
     * Works like formatTime but reads hour, minute and second from millis. AM or PM is decided
     * from the untouched 24-hour value, so hours below 12 are AM. Examples: 13:05:09 gives
     * "01:05:09 PM", 00:30:00 gives "12:30:00 AM", and noon stays "12:..." PM.
     */
    static String formatMillisTime(long millis, String lang) {
        String formattedTime;
        // display AM or PM
        String amPm;
        int hour;
        int minute;
        int second;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        // Saved because hour is rewritten below, and both the midnight case and the AM/PM choice
        // need the original value.
        int hour24hrs = hour;

        if (hour > 12)
            hour -= 12;

        String h;
        // Midnight would otherwise print "00"; the 12-hour clock shows it as 12.
        if (hour24hrs == 0) {
            h = "12";
        } else
            h = (hour < 10 ? "0" : "") + hour;

        String m = (minute < 10 ? "0" : "") + minute;
        String s = (second < 10 ? "0" : "") + second;
        amPm = hour24hrs < 12 ? "AM" : "PM";
        if (lang.equals("zh"))
            amPm = amPm.equals("AM") ? "上午" : "下午";

        formattedTime = h + ":" + m + ":" + s + " " + amPm;
        return formattedTime;
    }

    /**
     * Returns a three-letter month label for a 0-based Calendar month. "id"/"in" and "ms" differ
     * from English only in some months; for example, August is "Agt" for "id"/"in" and "Ogo" for
     * "ms". A month outside 0..11 yields "". "zh" never reaches here, because both date formatters
     * build the Chinese form themselves.
     */
    private static String getMonthName(int month, String lang) {
        String monthStr = "";
        switch (month) {
            case Calendar.JANUARY:
                switch (lang) {
                    case "id":
                    case "in":
                    case "ms":
                        monthStr = "Jan";
                        break;
                    default:
                        monthStr = "Jan";
                }
                break;
            case Calendar.FEBRUARY:
                switch (lang) {
                    case "id":
                    case "in":
                    case "ms":
                        monthStr = "Feb";
                        break;
                    default:
                        monthStr = "Feb";
                }
                break;
            case Calendar.MARCH:
                switch (lang) {
                    case "id":
                    case "in":
                        monthStr = "Mar";
                        break;
                    case "ms":
                        monthStr = "Mac";
                        break;
                    default:
                        monthStr = "Mar";
                }
                break;
            case Calendar.APRIL:
                switch (lang) {
                    case "id":
                    case "in":
                    case "ms":
                        monthStr = "Apr";
                        break;
                    default:
                        monthStr = "Apr";
                }
                break;
            case Calendar.MAY:
                switch (lang) {
                    case "id":
                    case "in":
                        monthStr = "Mei";
                        break;
                    case "ms":
                        monthStr = "Mei";
                        break;
                    default:
                        monthStr = "May";
                }
                break;
            case Calendar.JUNE:
                switch (lang) {
                    case "id":
                    case "in":
                    case "ms":
                        monthStr = "Jun";
                        break;
                    default:
                        monthStr = "Jun";
                }
                break;
            case Calendar.JULY:
                switch (lang) {
                    case "id":
                    case "in":
                    case "ms":
                        monthStr = "Jul";
                        break;
                    default:
                        monthStr = "Jul";
                }
                break;
            case Calendar.AUGUST:
                switch (lang) {
                    case "id":
                    case "in":
                        monthStr = "Agt";
                        break;
                    case "ms":
                        monthStr = "Ogo";
                        break;
                    default:
                        monthStr = "Aug";
                }
                break;
            case Calendar.SEPTEMBER:
                switch (lang) {
                    case "id":
                    case "in":
                    case "ms":
                        monthStr = "Sep";
                        break;
                    default:
                        monthStr = "Sep";
                }
                break;
            case Calendar.OCTOBER:
                switch (lang) {
                    case "id":
                    case "in":
                        monthStr = "Okt";
                        break;
                    case "ms":
                        monthStr = "Okt";
                        break;
                    default:
                        monthStr = "Oct";
                }
                break;
            case Calendar.NOVEMBER:
                switch (lang) {
                    case "id":
                    case "in":
                    case "ms":
                        monthStr = "Nov";
                        break;
                    default:
                        monthStr = "Nov";
                }
                break;
            case Calendar.DECEMBER:
                switch (lang) {
                    case "id":
                    case "in":
                        monthStr = "Des";
                        break;
                    case "ms":
                        monthStr = "Dis";
                        break;
                    default:
                        monthStr = "Dec";
                }
                break;
        }
        return monthStr;
    }

    /**
     * Returns false when TelephonyManager reports PHONE_TYPE_NONE, meaning the device has no voice
     * radio type.
     */
    static boolean hasPhone(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a short toast whose message TextView is enlarged to 16sp and centred, and whose
     * container (the message view's parent) gets the drawableId background. It depends on
     * toast.getView() returning a layout that contains android.R.id.message.
     */
    static void showToast(Context context, String message, int drawableId) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        View view = (View) tv.getParent();
        tv.setGravity(Gravity.CENTER);
        view.setBackgroundResource(drawableId);
        toast.show();
    }

    /**
     * Scales by display density and adds 0.5 before the int cast, which rounds to the nearest
     * pixel. At density 2.75, 5dp is 13.75 + 0.5 = 14.25, giving 14 px.
     */
    static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * Decodes a file scaled down toward reqWidth x reqHeight to save memory. One Options object is
     * used twice: the first decodeFile only fills outWidth and outHeight, and the second decodes
     * pixels with the computed inSampleSize.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, decodeFile returns no bitmap and only fills outWidth and outHeight,
        // so the probe allocates no pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Because inJustDecodeBounds was reset just above, this second pass returns a real bitmap.
        // With the flag still true, it would again return only bounds.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Picks the decode divisor from the shorter side. For a landscape image it divides height by
     * reqHeight; otherwise it divides width by reqWidth, rounding to nearest. Example: a 4000x3000
     * source with a 400x300 request is landscape, so round(3000/300) = 10. The divisor stays 1
     * when both sides already fit within the request.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Either side over its limit triggers sampling, but the ratio is taken from the shorter
        // side only.
        if (height > reqHeight || width > reqWidth) {
            if (width > height)
                inSampleSize = Math.round((float) height / (float) reqHeight);
            else
                inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        return inSampleSize;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size as sourceBitmap, with its corners rounded by
     * 5dp. A rounded rectangle is drawn first as a mask. The source is then drawn with SRC_IN, so
     * only pixels inside that shape are kept and the corners stay transparent.
     */
    static Bitmap toRoundedBitmap(Context context, Bitmap sourceBitmap) {
        Bitmap output = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        int cornerRadius = FamilyTreeUtils.dpToPx(context, 5);
        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent, so everything outside the mask ends with
        // alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        // Under SRC_IN only the alpha of this fill matters; its colour never appears in the
        // output.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, rect, rect, paint);
        return output;
    }

    /**
     * Returns a string of the same length with one to three characters overwritten by fixed
     * letters or digits. The positions depend on the length band and on parity, even lengths
     * first: index 2 or 3 for lengths 5..9; {2,6,8} or {3,6,8} for 10..19; {7,12,17} or {5,11,18}
     * for 20..29; {9,18,25} or {8,21,28} for 30 and over. Strings shorter than 5 come back
     * unchanged. Example: length 10 is even, so indices 2, 6 and 8 become r, 8 and X.
     */
    static String maskString(String password) {
        int strLen = password.length();
        // Parity decides which of the two position sets each length band uses.
        Boolean isStrLenOdd = (strLen % 2) == 1;
        // Each band's lower bound keeps every substring index in range; for example, length 30
        // still has index 29 for the final slice.
        if (strLen >= 30) {
            if (isStrLenOdd)
                password = password.substring(0, 8) + "a" + password.substring(9, 21) + "2" + password.substring(22, 28) + "N" + password.substring(29, strLen);

            else password = password.substring(0, 9) + "c" + password.substring(10, 18) + "4" + password.substring(19, 25) + "K" + password.substring(26, strLen);

        } else if (strLen >= 20 && strLen < 30) {
            if (isStrLenOdd)
                password = password.substring(0, 5) + "k" + password.substring(6, 11) + "9" + password.substring(12, 18) + "S" + password.substring(19, strLen);
            else
                password = password.substring(0, 7) + "l" + password.substring(8, 12) + "2" + password.substring(13, 17) + "T" + password.substring(18, strLen);

        } else if (strLen >= 10 && strLen < 20) {
            if (isStrLenOdd)
                password = password.substring(0, 3) + "q" + password.substring(4, 6) + "6" + password.substring(7, 8) + "R" + password.substring(9, strLen);
            else
                password = password.substring(0, 2) + "r" + password.substring(3, 6) + "8" + password.substring(7, 8) + "X" + password.substring(9, strLen);

        } else if (strLen >= 5 && strLen < 10) {
            // Length 5 is odd, so index 3 (the fourth character) is replaced and index 4 is kept
            // as it was.
            if (isStrLenOdd)
                password = password.substring(0, 3) + "e" + password.substring(4, strLen);
            else
                password = password.substring(0, 2) + "g" + password.substring(3, strLen);

        }
        return password;
    }

    /**
     * Rebuilds the relationship codes of the whole tree around person id. It clears every code,
     * tags id with 1001, then tags the people reached through wife, husband, mother and child
     * links. Parents are reached only as id's mother and then her husband. Children are looked up
     * with their mother as the parent, so a man's descendants are reached through his wives. The
     * database stays open for the whole walk and is closed at the end.
     */
    static void populateRelatives(Context context, long id) {
        // Stored in the static field so the helper methods, which take no database argument, write
        // through this same connection.
        db = new FamilyDatabase(context);
        // Must be set before any addRelativeGroup call, because that method compares birth dates
        // against it.
        unknownDate = -9876987654321L;
        db.open();
        // Clearing first ensures no code left from an earlier selection shows up in the
        // queryIdsByRCodes lookups below.
        db.resetRCodes();
        db.setRCode("1001", id);
        Cursor uCursor = db.queryBirthDateAndGender(id), eCursor, wCursor;
        long husbandOrWifeId;
        // Column 1 is read without moveToFirst, so queryBirthDateAndGender must return a cursor
        // already positioned on id's row. This gender drives the wife/husband split below and the
        // choice of cousin codes later on.
        String contactGender = uCursor.getString(1);
        uCursor.close();

        // Only "M" takes the wives path; every other gender value is handled by the husband
        // branch.
        if (contactGender.equals("M")) {
            // set wives
            wCursor = db.queryWives(id);
            // With no wife recorded, this whole block is skipped, including the direct-children
            // step, because a man's children are looked up under his wives.
            if (wCursor.getCount() > 0) {
                wCursor.moveToFirst();
                while (!wCursor.isAfterLast()) {
                    husbandOrWifeId = wCursor.getLong(0);
                    // Each wife is tagged 1002 here; the direct-children query after the loop
                    // finds the wives by that code.
                    db.setRCode("1002", husbandOrWifeId);

                    // set mother in law and sibling in law
                    long momInLawId = db.getMumId(husbandOrWifeId);
                    // When a wife has no recorded mother, nothing is tagged mumInLaw in this pass,
                    // and the lookup below returns nobody new.
                    if (momInLawId != 0) {
                        db.setRCode("mumInLaw", momInLawId);
                        long fatherInLawId = db.getHubbyId(momInLawId);
                        if (fatherInLawId != 0)
                            db.setRCode("4119", fatherInLawId);
                    }
                    // The same code is passed three times because queryIdsByRCodes takes three
                    // codes. Each holder of mumInLaw becomes relativeId for a group around the
                    // wife, with excludeRCode true, so the sibling query goes through
                    // querySiblingsExcludingRCode.
                    eCursor = db.queryIdsByRCodes("mumInLaw", "mumInLaw", "mumInLaw");
                    if (eCursor.getCount() > 0) {
                        eCursor.moveToFirst();
                        while (!eCursor.isAfterLast()) {
                            addRelativeGroup(eCursor.getLong(0), husbandOrWifeId, true, "1046", "1047", "1048", "1049", "1050", "1051", "1058", "1059", "1060", "1061", "1062", "1063");
                            eCursor.moveToNext();
                        }
                    }
                    // Retagging the mother moves her off mumInLaw, so the next wife's pass does
                    // not group her children a second time.
                    db.setRCode("4120", momInLawId); // mother-in-law
                    eCursor.close();

                    wCursor.moveToNext();
                }
                wCursor.close();
                // spouses' children
                eCursor = db.queryIdsByRCodes("1058", "1059", "1060");
                if (eCursor.getCount() > 0) {
                    eCursor.moveToFirst();
                    while (!eCursor.isAfterLast()) {
                        addChildrenOf(eCursor.getLong(0), "1117", "1118", "1119", "1120");
                        eCursor.moveToNext();
                    }
                }
                eCursor.close();
                // children-in-law's children
                eCursor = db.queryIdsByRCodes("1049", "1050", "1051");
                if (eCursor.getCount() > 0) {
                    eCursor.moveToFirst();
                    while (!eCursor.isAfterLast()) {
                        addChildrenOf(eCursor.getLong(0), "1121", "1122", "1123", "1124");
                        eCursor.moveToNext();
                    }
                }
                eCursor.close();
                // direct children
                eCursor = db.queryIdsByRCodes("1002", "1002", "1002");
                if (eCursor.getCount() > 0) {
                    eCursor.moveToFirst();
                    while (!eCursor.isAfterLast()) {
                        addChildrenOf(eCursor.getLong(0), "1101", "1102", "1103", "1104");
                        eCursor.moveToNext();
                    }
                }
                eCursor.close();
            }
        } else {// female
            // husband
            husbandOrWifeId = db.getHubbyId(id);
            if (husbandOrWifeId != 0) {
                db.setRCode("1003", husbandOrWifeId);
                // set mother in law
                long momInLawId = db.getMumId(husbandOrWifeId);
                if (momInLawId != 0) {
                    // Tagged here, then written again just before the 4122 query further down.
                    db.setRCode("4122", momInLawId);
                    // set father in law
                    long famInLawId = db.getHubbyId(momInLawId);
                    if (famInLawId != 0) {
                        db.setRCode("4121", famInLawId);
                        // set grandmother-in-law from father side
                        long granmomInLawFamDadId = db.getMumId(famInLawId);
                        if (granmomInLawFamDadId != 0) {
                            db.setRCode("4214", granmomInLawFamDadId);
                            // set grandfather-in-law from father side
                            long granfamInLawFamDadId = db.getHubbyId(granmomInLawFamDadId);
                            if (granfamInLawFamDadId != 0) {
                                db.setRCode("4213",granfamInLawFamDadId);
                            }
                            // set great grand
                            // set grandmom from father side of husband
                            long granmomFamDadId = db.getMumId(granmomInLawFamDadId);
                            if (granmomFamDadId != 0) {
                                db.setRCode("4307", granmomFamDadId);
                                // set grandfather from father side of husband
                                long granfamFamDadId = db.getHubbyId(granmomFamDadId);
                                if (granfamFamDadId != 0)
                                    db.setRCode("4301", granfamFamDadId);
                            }
                            // populate siblings, husband, and children
                            addRelativeGroup(granmomInLawFamDadId, famInLawId, false, "4123", "4124", "4125", "4126", "4126", "4126", "4127", "4128", "4129", "4130", "4130", "4130");
                            // set nieces, nephews and grandchildren
                            eCursor = db.queryIdsByRCodes("4127", "4128", "4129");
                            if (eCursor.getCount() > 0) {
                                eCursor.moveToFirst();
                                while (!eCursor.isAfterLast()) {
                                    addRelativeGroup(eCursor.getLong(0), husbandOrWifeId, false, "10A6", "10A7", "10A8", "10A9", "10B0", "10B1", "10B2", "10BA", "10BB", "10B3", "10B4", "10B5");
                                    eCursor.moveToNext();
                                }
                            }
                            eCursor.close();
                            // set nieces, nephews and grandchildren
                            eCursor = db.queryIdsByRCodes("4126", "4126", "4126");
                            if (eCursor.getCount() > 0) {
                                eCursor.moveToFirst();
                                while (!eCursor.isAfterLast()) {
                                    addRelativeGroup(eCursor.getLong(0), husbandOrWifeId, false, "10B6", "10B7", "10B8", "10B9", "10C0", "10C1", "10C2", "10CA", "10CB", "10C3", "10C4", "10C5");
                                    eCursor.moveToNext();
                                }
                            }
                            eCursor.close();
                        }
                    }
                    // set mother in law
                    db.setRCode("4122", momInLawId);
                    // populate siblings, husband, and children
                    eCursor = db.queryIdsByRCodes("4122", "4122", "4122");
                    // Because 4122 is written again just before this query, the mother-in-law is
                    // found here even if a nested group call changed her tag.
                    if (eCursor.getCount() > 0) {
                        eCursor.moveToFirst();
                        while (!eCursor.isAfterLast()) {
                            addRelativeGroup(eCursor.getLong(0), husbandOrWifeId, false, "1052", "1053", "1054", "1055", "1056", "1057", "1064", "1065", "1066", "1067", "1067", "1067");

                            eCursor.moveToNext();
                        }
                        // grandchildren
                        Cursor gCursor = db.queryIdsByRCodes("1064", "1065", "1066");
                        if (gCursor.getCount() > 0) {
                            gCursor.moveToFirst();
                            while (!gCursor.isAfterLast()) {
                                addChildrenOf(gCursor.getLong(0), "1105", "1106", "1111", "1112");
                                gCursor.moveToNext();
                            }
                        }
                        gCursor.close();
                        // nieces, nephews
                        gCursor = db.queryIdsByRCodes("1055", "1056", "1057");
                        if (gCursor.getCount() > 0) {
                            gCursor.moveToFirst();
                            while (!gCursor.isAfterLast()) {
                                addChildrenOf(gCursor.getLong(0), "1109", "1110", "1115", "1116");
                                gCursor.moveToNext();
                            }
                        }
                        gCursor.close();
                    }
                    eCursor.close();
                }
            }
            // children
            addChildrenOf(id, "1101", "1102", "1103", "1104");
        }
        // Everything from here to the grandchildren step depends on id's mother. With no mother
        // recorded, the father, grandparents, aunts, uncles and cousins are all skipped, because
        // the father is found only as her husband.
        final long momId = db.getMumId(id);
        if (momId != 0) {
            db.setRCode("4102", momId);
            // sisters, brothers, husband, and children
            addRelativeGroup(momId, id, false, "1004", "1005", "1006", "1007", "1008", "1009", "1010", "1011", "1012", "1013", "1014", "1015");
            // aunts and uncles
            eCursor = db.queryIdsByRCodes("1007", "1008", "1009");
            if (eCursor.getCount() > 0) {
                eCursor.moveToFirst();
                while (!eCursor.isAfterLast()) {
                    // contactGender chooses between two code sets for the same children.
                    if (contactGender.equals("M"))
                        addChildrenOf(eCursor.getLong(0), "1109", "1110", "1115", "1116");
                    else
                        addChildrenOf(eCursor.getLong(0), "1107", "1108", "1113", "1114");
                    eCursor.moveToNext();
                }
            }
            eCursor.close();
            // great aunts and great uncles
            eCursor = db.queryIdsByRCodes("1010", "1011", "1012");
            if (eCursor.getCount() > 0) {
                eCursor.moveToFirst();
                while (!eCursor.isAfterLast()) {
                    addChildrenOf(eCursor.getLong(0), "1105", "1106", "1111", "1112");
                    eCursor.moveToNext();
                }
            }
            eCursor.close();
            // grand mom from mom side
            long granmomMomId = db.getMumId(momId);
            if (granmomMomId != 0) {
                db.setRCode("4204", granmomMomId);
                // grand dad from mom side
                long granfamMomId = db.getHubbyId(granmomMomId);
                if (granfamMomId != 0) {
                    db.setRCode("4203", granfamMomId);
                    // great grandmom from mom side
                    long gregranmomMomId = db.getMumId(granfamMomId);
                    if (gregranmomMomId != 0) {
                        db.setRCode("4306", gregranmomMomId);
                        // great grandfam from mom side
                        long greFamMomId = db.getHubbyId(gregranmomMomId);
                        if (greFamMomId != 0) {
                            db.setRCode("4303", greFamMomId);
                        }
                        // Called only when the grandfather's mother is found, after her husband
                        // has been tagged.
                        populateMumsFatherSide(gregranmomMomId,id,granfamMomId,momId);
                    }
                }
                // mom of the grand mom from mom side
                long granLilmomId = db.getMumId(granmomMomId);
                if (granLilmomId != 0) {
                    db.setRCode("4308", granLilmomId);
                    // great grand fam from mom side
                    long gregranfamMomId = db.getHubbyId(granLilmomId);
                    if (gregranfamMomId != 0) {
                        // Writes the same code as the grandfather branch above, so whichever step
                        // runs later leaves its person holding 4303.
                        db.setRCode("4303", gregranfamMomId);
                    }
                    populateMumsMotherSide(granLilmomId,id,granmomMomId,momId);
                }
                // Groups the grandmother's children around the mother. Brothers all get 4113 and
                // their wives 4114; sisters split into 4115..4117 by age relative to the mother;
                // sisters' husbands all get 4118.
                addRelativeGroup(granmomMomId, momId, false, "4113", "4113", "4113", "4115", "4116", "4117", "4114", "4114", "4114", "4118", "4118", "4118");
                // populate cousins
                Cursor aCursor = db.queryIdsByRCodes("4114", "4114", "4114");
                if (aCursor.getCount() > 0) {
                    aCursor.moveToFirst();
                    while (!aCursor.isAfterLast()) {
                        addRelativeGroup(aCursor.getLong(0), id, false, "1026", "1027", "1028", "1029", "1030", "1031", "1032", "103A", "103B", "1033", "1034", "1035");
                        aCursor.moveToNext();
                    }
                }
                aCursor.close();
                // populate children of cousins
                aCursor = db.queryIdsByRCodes("4115", "4116", "4117");
                if (aCursor.getCount() > 0) {
                    aCursor.moveToFirst();
                    while (!aCursor.isAfterLast()) {
                        addRelativeGroup(aCursor.getLong(0), id, false, "1026", "1027", "1028", "1029", "1030", "1031", "1032", "103A", "103B", "1033", "1034", "1035");
                        aCursor.moveToNext();
                    }
                }
                aCursor.close();
                // grandchildren of cousins
                aCursor = db.queryIdsByRCodes("1032", "103A", "103B");
                if (aCursor.getCount() > 0) {
                    aCursor.moveToFirst();
                    while (!aCursor.isAfterLast()) {
                        addChildrenOf(aCursor.getLong(0), "1125", "1126", "1127", "1128");
                        aCursor.moveToNext();
                    }
                }
                aCursor.close();
                // second cousins
                aCursor = db.queryIdsByRCodes("1029", "1030", "1031");
                if (aCursor.getCount() > 0) {
                    aCursor.moveToFirst();
                    while (!aCursor.isAfterLast()) {
                        addChildrenOf(aCursor.getLong(0), "1129", "1130", "1131", "1132");
                        aCursor.moveToNext();
                    }
                }
                aCursor.close();
            }
            // dad and siblings
            long famId = db.getHubbyId(momId);
            if (famId != 0) {
                db.setRCode("4101", famId);
                // grandmom from dad side
                long granmomId = db.getMumId(famId);
                if (granmomId != 0) {
                    // The father's mother is tagged, then her husband, then his mother, each gated
                    // on the previous id.
                    db.setRCode("4202", granmomId);
                    long granfamId = db.getHubbyId(granmomId);
                    if (granfamId != 0) {
                        db.setRCode("4201", granfamId);
                        // great grandmother from dad side
                        long grangranmomId = db.getMumId(granfamId);
                        if (grangranmomId != 0) {
                            db.setRCode("4302", grangranmomId);
                            // great grandfamather
                            long grangranfamId = db.getHubbyId(grangranmomId);
                            if (grangranfamId != 0) {
                                db.setRCode("4301", grangranfamId);
                            }
                            // Runs only when the father's grandmother is found.
                            populateDadsFatherSide(grangranmomId,granfamId,id,famId);
                        }
                    }
                    // grandsibling from grand mom from dad side
                    long granLilMomId = db.getMumId(granmomId);
                    if (granLilMomId != 0) {
                        db.setRCode("4304", granLilMomId);
                        // step granfam from grandmom side
                        long granFamLilmomId = db.getHubbyId(granLilMomId);
                        if (granFamLilmomId != 0)
                            db.setRCode("4303", granFamLilmomId);
                        populateDadsMotherSide(granLilMomId,id,granmomId,famId);
                    }
                    // sibling and step mother
                    addRelativeGroup(granmomId, famId, false, "4103", "4104", "4105", "4109", "4110", "4111", "4106", "4107", "4108", "4112", "4112", "4112");
                    // populate sisters and brothers
                    Cursor aCursor = db.queryIdsByRCodes("4106", "4107", "4108");
                    if (aCursor.getCount() > 0) {
                        aCursor.moveToFirst();
                        while (!aCursor.isAfterLast()) {
                            addRelativeGroup(aCursor.getLong(0), id, false, "1016", "1017", "1018", "1019", "1020", "1021", "1022", "102A", "102B", "1023", "1024", "1025");
                            aCursor.moveToNext();
                        }
                        // grandchildren
                        Cursor gCursor = db.queryIdsByRCodes("1022", "102A", "102B");
                        if (gCursor.getCount() > 0) {
                            gCursor.moveToFirst();
                            while (!gCursor.isAfterLast()) {
                                addChildrenOf(gCursor.getLong(0), "1133", "1134", "1135", "1136");
                                gCursor.moveToNext();
                            }
                        }
                        gCursor.close();
                        // nieces and nephews
                        gCursor = db.queryIdsByRCodes("1019", "1020", "1021");
                        if (gCursor.getCount() > 0) {
                            gCursor.moveToFirst();
                            while (!gCursor.isAfterLast()) {
                                addChildrenOf(gCursor.getLong(0), "1137", "1138", "1139", "1140");
                                gCursor.moveToNext();
                            }
                        }
                        gCursor.close();
                    }
                    aCursor.close();
                    // populate cousins
                    aCursor = db.queryIdsByRCodes("4109", "4110", "4111");
                    if (aCursor.getCount() > 0) {
                        aCursor.moveToFirst();
                        while (!aCursor.isAfterLast()) {
                            addRelativeGroup(aCursor.getLong(0), id, false, "1036", "1037", "1038", "1039", "1040", "1041", "1042", "104A", "104B", "1043", "1044", "1045");
                            aCursor.moveToNext();
                        }
                        // grandchildren
                        Cursor gCursor = db.queryIdsByRCodes("1042", "104A", "104B");
                        if (gCursor.getCount() > 0) {
                            gCursor.moveToFirst();
                            while (!gCursor.isAfterLast()) {
                                addChildrenOf(gCursor.getLong(0), "1125", "1126", "1127", "1128");
                                gCursor.moveToNext();
                            }
                        }
                        gCursor.close();
                        // second cousins
                        gCursor = db.queryIdsByRCodes("1039", "1040", "1041");
                        if (gCursor.getCount() > 0) {
                            gCursor.moveToFirst();
                            while (!gCursor.isAfterLast()) {
                                addChildrenOf(gCursor.getLong(0), "1129", "1130", "1131", "1132");
                                gCursor.moveToNext();
                            }
                        }
                        gCursor.close();
                    }
                    aCursor.close();
                }
            }
        }
        // grandchildren
        Cursor gCursor = db.queryIdsByRCodes("1103", "1103", "1103");
        if (gCursor.getCount() > 0) {
            gCursor.moveToFirst();
            while (!gCursor.isAfterLast()) {
                addChildrenOf(gCursor.getLong(0), "1201", "1202", "1205", "1206");
                gCursor.moveToNext();
            }
            // great grandchildren
            Cursor ggCursor = db.queryIdsByRCodes("1205", "1205", "1205");
            if (ggCursor.getCount() > 0) {
                ggCursor.moveToFirst();
                while (!ggCursor.isAfterLast()) {
                    addChildrenOf(ggCursor.getLong(0), "1301", "1302", "1303", "1304");
                    ggCursor.moveToNext();
                }
            }
            ggCursor.close();
            // great grandchildren
            ggCursor = db.queryIdsByRCodes("1202", "1202", "1202");
            if (ggCursor.getCount() > 0) {
                ggCursor.moveToFirst();
                while (!ggCursor.isAfterLast()) {
                    addChildrenOf(ggCursor.getLong(0), "1305", "1306", "1307", "1308");
                    ggCursor.moveToNext();
                }
            }
            ggCursor.close();
        }
        gCursor.close();
        // granchildren
        gCursor = db.queryIdsByRCodes("1102", "1102", "1102");
        if (gCursor.getCount() > 0) {
            gCursor.moveToFirst();
            while (!gCursor.isAfterLast()) {
                addChildrenOf(gCursor.getLong(0), "1203", "1204", "1207", "1208");
                gCursor.moveToNext();
            }
        }
        gCursor.close();

        // Closes the shared connection; db keeps the closed instance until the next
        // populateRelatives call.
        db.close();
    }

    /**
     * Tags the families that hang off the father's paternal grandmother. Her children are grouped
     * around the grandfather. Her sons' wives and her daughters each head a group around the
     * father, and the wives and sisters tagged in those groups each head a group around id. It
     * uses the static db and unknownDate, so it must run inside populateRelatives.
     */
    private static void populateDadsFatherSide(long grangranmomId, long granfamId, long id, long famId) {
        addRelativeGroup(grangranmomId,granfamId,false,"4205","4206","4207","4208","4208","4208","4209","4210","4211","4212","4212","4212");
        // populate great uncles and great aunts
        Cursor aCursor = db.queryIdsByRCodes("4209", "4210", "4211");
        if (aCursor.getCount() > 0) {
            aCursor.moveToFirst();
            while (!aCursor.isAfterLast()) {
                addRelativeGroup(aCursor.getLong(0), famId, false, "4134", "4135", "4136", "4137", "4138", "4139", "4131", "4132", "4133", "4140", "4140", "4140");
                aCursor.moveToNext();
            }
            // populate uncles and aunts
            Cursor bCursor = db.queryIdsByRCodes("4131", "4132", "4133");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1071", "1072", "1073", "1074", "1075", "1076", "1068", "1069", "1070", "1077", "1078", "1079");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
            // populate uncles and aunts of husband
            bCursor = db.queryIdsByRCodes("4137", "4138", "4139");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1083", "1084", "1085", "1086", "1087", "1088", "1080", "1081", "1082", "1089", "1090", "1091");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
        }
        aCursor.close();

        // All sisters from the first call share 4208, so one code is passed three times.
        aCursor = db.queryIdsByRCodes("4208", "4208", "4208");
        if (aCursor.getCount() > 0) {
            aCursor.moveToFirst();
            while (!aCursor.isAfterLast()) {
                // Writes 4141..4150, which the nested queries below read back.
                addRelativeGroup(aCursor.getLong(0), famId, false, "4144", "4145", "4146", "4147", "4148", "4149", "4141", "4142", "4143", "4150", "4150", "4150");
                aCursor.moveToNext();
            }
            // populate uncles and aunts
            Cursor bCursor = db.queryIdsByRCodes("4141", "4142", "4143");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1083", "1084", "1085", "1086", "1087", "1088", "1080", "1081", "1082", "1089", "1090", "1091");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
            // populate uncles and aunts of husband
            bCursor = db.queryIdsByRCodes("4147", "4148", "4149");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1083", "1084", "1085", "1086", "1087", "1088", "1080", "1081", "1082", "1089", "1090", "1091");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
        }
        aCursor.close();
    }

    /**
     * Follows the same pattern one branch over, starting from the mother of the father's mother.
     * Her children are grouped around the grandmother. Ids tagged 4223 or 4225 then each head a
     * group around the father, and that group's brothers' wives and sisters head groups around id.
     * Its parameter order differs from populateDadsFatherSide, so call sites must follow it.
     */
    private static void populateDadsMotherSide(long granLilMomId, long id, long granmomId, long famId) {
        addRelativeGroup(granLilMomId,granmomId,false,"4224","4224","4224","4225","4225","4225","4223","4223","4223","4226","4226","4226");

        // 4223 marks the brothers' wives and 4225 the sisters, both from the group call just
        // above.
        Cursor aCursor = db.queryIdsByRCodes("4223", "4223", "4225");
        if (aCursor.getCount() > 0) {
            aCursor.moveToFirst();
            while (!aCursor.isAfterLast()) {
                addRelativeGroup(aCursor.getLong(0), famId, false, "4144", "4145", "4146", "4147", "4148", "4149", "4141", "4142", "4143", "4150", "4150", "4150");
                aCursor.moveToNext();
            }
            // populate step uncles and aunts
            Cursor bCursor = db.queryIdsByRCodes("4141", "4142", "4143");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1083", "1084", "1085", "1086", "1087", "1088", "1080", "1081", "1082", "1089", "1090", "1091");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
            // populate step uncles and aunts of husband
            bCursor = db.queryIdsByRCodes("4147", "4148", "4149");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1083", "1084", "1085", "1086", "1087", "1088", "1080", "1081", "1082", "1089", "1090", "1091");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
        }
        aCursor.close();
    }

    /**
     * Starts from the mother of the mother's mother. Her children are grouped around the
     * grandmother. The brothers' wives (4219) and sisters (4221) then each head a group around the
     * mother, and that group's 4151 and 4153..4155 holders head groups around id.
     */
    private static void populateMumsMotherSide(long granLilMomId, long id, long granmomId, long momId) {
        addRelativeGroup(granLilMomId,granmomId,false,"4220","4220","4220","4221","4221","4221","4219","4219","4219","4222","4222","4222");
        // The brother-wife code is passed twice to fill the three slots alongside the sister code.
        Cursor aCursor = db.queryIdsByRCodes("4219", "4219", "4221");
        if (aCursor.getCount() > 0) {
            aCursor.moveToFirst();
            while (!aCursor.isAfterLast()) {
                addRelativeGroup(aCursor.getLong(0), momId, false, "4152", "4152", "4152", "4153", "4154", "4155", "4151", "4151", "4151", "4156", "4156", "4156");
                aCursor.moveToNext();
            }
            // populate nieces and nephews
            Cursor bCursor = db.queryIdsByRCodes("4151", "4151", "4151");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1083", "1084", "1085", "1086", "1087", "1088", "1080", "1081", "1082", "1089", "1090", "1091");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
            // populate nieces and nephews of husband
            bCursor = db.queryIdsByRCodes("4153", "4154", "4155");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1083", "1084", "1085", "1086", "1087", "1088", "1080", "1081", "1082", "1089", "1090", "1091");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
        }
        aCursor.close();
    }

    /**
     * Mirrors populateMumsMotherSide, starting from the mother of the mother's father and grouping
     * her children around that grandfather. It writes the same 4151..4156 codes around the mother,
     * so later queries for those codes return people from both calls.
     */
    private static void populateMumsFatherSide(long gregranmomMomId, long id, long granfamMomId, long momId) {
        addRelativeGroup(gregranmomMomId,granfamMomId,false,"4216","4216","4216","4217","4217","4217","4215","4215","4215","4218","4218","4218");

        // 4215 marks the brothers' wives and 4217 the sisters from the call above.
        Cursor aCursor = db.queryIdsByRCodes("4215", "4215", "4217");
        if (aCursor.getCount() > 0) {
            aCursor.moveToFirst();
            while (!aCursor.isAfterLast()) {
                addRelativeGroup(aCursor.getLong(0), momId, false, "4152", "4152", "4152", "4153", "4154", "4155", "4151", "4151", "4151", "4156", "4156", "4156");
                aCursor.moveToNext();
            }
            // populate nieces and nephews
            Cursor bCursor = db.queryIdsByRCodes("4151", "4151", "4151");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1083", "1084", "1085", "1086", "1087", "1088", "1080", "1081", "1082", "1089", "1090", "1091");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
            // populate nieces and nephews of husband
            bCursor = db.queryIdsByRCodes("4153", "4154", "4155");
            if (bCursor.getCount() > 0) {
                bCursor.moveToFirst();
                while (!bCursor.isAfterLast()) {
                    addRelativeGroup(bCursor.getLong(0), id, false, "1083", "1084", "1085", "1086", "1087", "1088", "1080", "1081", "1082", "1089", "1090", "1091");
                    bCursor.moveToNext();
                }
            }
            bCursor.close();
        }
        aCursor.close();

    }

    /**
     * Tags each person the sibling query returns for relativeId and refPointId, plus that person's
     * spouse, using one of twelve codes. Cursor columns are id (0), gender (1) and birth date (2).
     * Men get brother codes and their first wife a brother-wife code. Anyone else gets sister
     * codes and her husband a sister-husband code. When either birth date is unknown the plain
     * codes are used; otherwise the split is elder or younger relative to refPointId.
     */
    private static void addRelativeGroup(long relativeId, long refPointId, boolean excludeRCode, String elderBrotherCode, String youngerBrotherCode, String brotherCode, String elderSisterCode, String youngerSisterCode, String sisterCode, String elderBrotherWifeCode, String youngerBrotherWifeCode, String brotherWifeCode, String elderSisterHusbandCode, String youngerSisterHusbandCode, String sisterHusbandCode) {
        Cursor sCursor;
        // Age comparisons are made against refPointId, not relativeId.
        long birthDate = db.getBirthDate(refPointId);//selected contact
        // excludeRCode selects querySiblingsExcludingRCode; only the wives loop in
        // populateRelatives passes true.
        if (excludeRCode)
            sCursor = db.querySiblingsExcludingRCode(relativeId, refPointId);
        else
            sCursor = db.querySiblings(relativeId, refPointId);

        // Moving to the first row before the isAfterLast check lets an empty result fall straight
        // through to close.
        sCursor.moveToFirst();
        if (!sCursor.isAfterLast()) {
            // With the reference birth date unknown, nobody can be ordered by age, so only the
            // plain brother and sister codes are used.
            if (birthDate == unknownDate) {
                while (!sCursor.isAfterLast()) {
                    if (sCursor.getString(1).equals("M")) {
                        // set male siblings
                        db.setRCode(brotherCode, sCursor.getLong(0));
                        // Only the first wife is looked up; any further wives get no code here.
                        long sibInLawId = db.getFirstWifeId(sCursor.getLong(0));
                        if (sibInLawId != 0)
                            db.setRCode(brotherWifeCode, sibInLawId);
                    } else {
                        // set female siblings
                        db.setRCode(sisterCode, sCursor.getLong(0));
                        long sibInLawId = db.getHubbyId(sCursor.getLong(0));
                        if (sibInLawId != 0)
                            db.setRCode(sisterHusbandCode, sibInLawId);
                    }
                    sCursor.moveToNext();
                }
            } else { // our birth is known
                while (!sCursor.isAfterLast()) {
                    if (sCursor.getString(1).equals("M")) { // male sibling
                        // A sibling with no birth date cannot be ordered either, so the plain code
                        // is used even though the reference date is known.
                        if (sCursor.getLong(2) == unknownDate) { // if sibling birth dat not specified
                            db.setRCode(brotherCode, sCursor.getLong(0));
                            long sibInLawId = db.getFirstWifeId(sCursor.getLong(0));
                            if (sibInLawId != 0)
                                db.setRCode(brotherWifeCode, sibInLawId);
                        } else {
                            // Example: refPointId born at 1,000,000,000 ms and the sibling at
                            // 900,000,000 ms; birthDate is larger, so the sibling is elder. Equal
                            // dates fall to the younger branch.
                            if (birthDate > sCursor.getLong(2)) {
                                // elder brother
                                db.setRCode(elderBrotherCode, sCursor.getLong(0));
                                long sibInLawId = db.getFirstWifeId(sCursor.getLong(0));
                                if (sibInLawId != 0)
                                    db.setRCode(elderBrotherWifeCode, sibInLawId);
                            } else {
                                // younger brother
                                db.setRCode(youngerBrotherCode, sCursor.getLong(0));
                                long sibInLawId = db.getFirstWifeId(sCursor.getLong(0));
                                if (sibInLawId != 0)
                                    db.setRCode(youngerBrotherWifeCode, sibInLawId);
                            }
                        }
                    } else { // female
                        // Same rule as for brothers: an unknown date on the sister gives the plain
                        // sister code and the plain husband code.
                        if (sCursor.getLong(2) == unknownDate) { // if sibling birth dat not specified
                            db.setRCode(sisterCode, sCursor.getLong(0));
                            long sibInLawId = db.getHubbyId(sCursor.getLong(0));
                            if (sibInLawId != 0)
                                db.setRCode(sisterHusbandCode, sibInLawId);
                        }
                        else if (birthDate > sCursor.getLong(2)) {
                            // elder sister
                            db.setRCode(elderSisterCode, sCursor.getLong(0));
                            long sibInLawId = db.getHubbyId(sCursor.getLong(0));
                            if (sibInLawId != 0)
                                db.setRCode(elderSisterHusbandCode, sibInLawId);
                        } else {
                            // younger sister
                            db.setRCode(youngerSisterCode, sCursor.getLong(0));
                            long sibInLawId = db.getHubbyId(sCursor.getLong(0));
                            if (sibInLawId != 0)
                                db.setRCode(youngerSisterHusbandCode, sibInLawId);
                        }
                    }
                    sCursor.moveToNext();
                }
            }
        }
        sCursor.close();
    }

    /**
     * Tags each row of querySiblingGenders(parentId), with the id in column 0 and the gender in
     * column 1. Gender "M" gets sonCode and any other value gets daughterCode. A son's first wife
     * is then tagged with sonWifeCode and a daughter's husband with daughterHusbandCode. No birth
     * dates are compared, so there is no elder/younger split, and an empty result tags nobody.
     */
    private static void addChildrenOf(long parentId, String sonCode, String daughterCode, String sonWifeCode, String daughterHusbandCode) {
        Cursor eCursor = db.querySiblingGenders(parentId);
        eCursor.moveToFirst();
        if (!eCursor.isAfterLast()) {
            while (!eCursor.isAfterLast()) {
                if (eCursor.getString(1).equals("M")) {
                    // son
                    db.setRCode(sonCode, eCursor.getLong(0));
                    // getFirstWifeId returns 0 when no wife is recorded, and then no sonWifeCode
                    // is written.
                    long sibInLawId = db.getFirstWifeId(eCursor.getLong(0));
                    if (sibInLawId != 0)
                        db.setRCode(sonWifeCode, sibInLawId);
                } else { // daughter
                    db.setRCode(daughterCode, eCursor.getLong(0));
                    long sibInLawId = db.getHubbyId(eCursor.getLong(0));
                    if (sibInLawId != 0)
                        db.setRCode(daughterHusbandCode, sibInLawId);
                }
                eCursor.moveToNext();
            }
        }
        eCursor.close();
    }
}
