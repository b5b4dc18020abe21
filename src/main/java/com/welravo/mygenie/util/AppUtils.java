/*
 * Stateless static helpers grouped by topic. The request helpers read the application context and
 * settings from GCApplication, and addCommonParams fills the body of both the recharge request and
 * fetchCountryList. scheduleAlarm and cancelAlarm build the same PendingIntent for
 * AppAlarmReceiver, so cancelling matches the scheduled alarm. fetchCountryList posts through the
 * shared RequestManager and writes its result into the session.
 */
package com.welravo.mygenie.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.listeners.BooleanCallback;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.receivers.AppAlarmReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for the keyboard, number and date formatting, device and app details, the
 * parameters every request carries, the tracking alarm and the country list.
 */
public class AppUtils {

    /**
     * Log tag for killApp and fetchCountryList.
     */
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Date and time format of the server, in UTC.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // ///////////////////////////////Keyboard////////////////////////////////

    public static void hideKeyboard(Activity activity) {
        // Falls back to the decor view when nothing has focus, because hiding needs the window
        // token of some view in the window.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        // Focus comes first so the input method attaches to this view; SHOW_IMPLICIT marks it as
        // not asked for directly by the user, so the system may ignore it.
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Reports each change of the soft keyboard's visibility: it counts as shown while it covers
     * more than a quarter of the screen.
     */
    public static void setKeyboardListener(Activity activity, final BooleanCallback callback) {
        final View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last reported state, kept per listener; it starts hidden, so the first layout with
            // the keyboard up is reported.
            private boolean wasVisible = false;

            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                int screenHeight = rootView.getRootView().getHeight();
                // E.g. a 2000 px screen with a 1200 px visible frame hides 800 px, more than 2000
                // / 4 = 500, so the keyboard counts as shown.
                boolean isVisible = screenHeight - visibleFrame.height() > screenHeight / 4;
                // Only changes are passed on, since a global layout pass happens many times.
                if (isVisible != wasVisible) {
                    wasVisible = isVisible;
                    callback.onResult(isVisible);
                }
            }
        });
    }

    // ///////////////////////////////Formatting////////////////////////////////

    /**
     * A whole amount has no decimals ("1000"), any other keeps two ("12.50").
     */
    public static String roundToTwoDecimals(double value) {
        // rint equals the value only when there is no fraction, e.g. 3.0 gives "3" and 3.456 gives
        // "3.46".
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Up to two decimals, without trailing zeros: 17.0 gives "17", 2.50 gives "2.5".
     */
    public static String formatAmountText(double amount) {
        // Locale.US symbols keep a dot as the decimal point in any phone language; DecimalFormat
        // rounds half-even, so 0.125 gives "0.12".
        return new DecimalFormat("0.##", new java.text.DecimalFormatSymbols(Locale.US)).format(amount);
    }

    /**
     * Seconds as "mm:ss", e.g. 75 gives "01:15".
     */
    public static String formatMinutesSeconds(int seconds) {
        // Minutes are not capped at 59, e.g. 3725 gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Milliseconds written in the server format in UTC, e.g. 0 gives "1970-01-01 00:00:00"; a new
     * formatter is built per call because SimpleDateFormat instances are not thread-safe.
     */
    public static String formatUtcTimestamp(long timeMillis) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    /**
     * A server date shown as the phone's local date and time; text in another format is shown as
     * it is.
     */
    public static String formatDateTime(Context context, String serverDate) {
        // Null or empty gives "" rather than being passed through.
        if (TextUtils.isEmpty(serverDate)) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        // Parsed as UTC, then DateUtils shows it in the phone's time zone and locale with date,
        // year, time and abbreviated month.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return DateUtils.formatDateTime(context, format.parse(serverDate).getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
        } catch (ParseException e) {
            return serverDate;
        }
    }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only the first character is uppercased, in the default locale, e.g. "india" gives
        // "India".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static float pxToDp(Context context, float px) {
        // Divides by the screen density, e.g. 300 px at density 2.0 gives 150 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static <T> boolean arrayContains(T[] array, T value) {
        // Arrays.asList gives a list view of the array without copying, and contains compares with
        // equals.
        return Arrays.asList(array).contains(value);
    }

    /**
     * The "id" parameter of a store link, e.g. the package name in
     * https://play.google.com/store/apps/details?id=com.example.app; null when there is none.
     */
    public static String extractIdParam(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Opaque links such as a "tel:" link are not hierarchical and give null, because
        // getQueryParameter does not accept them.
        return uri.isHierarchical() ? uri.getQueryParameter("id") : null;
    }

    /**
     * The first six-character code of capitals and digits in an SMS text, or "" when it has none.
     */
    public static String extractValidationCode(String message) {
        // The word boundaries require a whole word: "CODE AB12CD" yields "AB12CD", while a
        // seven-character word such as "AB12CD3" does not match.
        Matcher matcher = Pattern.compile("\\b[A-Z0-9]{6}\\b").matcher(message);
        return matcher.find() ? matcher.group() : "";
    }

    public static String readStreamToString(InputStream inputStream) throws IOException {
        // Reads 4 KB chunks until read returns -1 and decodes all bytes as UTF-8 only at the end,
        // so a character split across chunks stays whole; the caller closes the stream.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toString("UTF-8");
    }

    // ///////////////////////////////Device and app////////////////////////////////

    public static String getCurrentTimestamp() {
        // Whole seconds, not milliseconds, as text.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAndroidId() {
        String androidId = Settings.Secure.getString(GCApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null becomes "" so this request parameter is never null.
        return androidId != null ? androidId : "";
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of this app's own package gives "".
            return "";
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Null or empty counts as not installed without asking PackageManager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The first Google account on the phone, or "".
     */
    public static String getGoogleAccountName(Context context) {
        // Only accounts of type "com.google"; the first is whichever the AccountManager lists
        // first.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : "";
    }

    /**
     * The owner's name from the phone's profile contact, or "".
     */
    public static String getUserDisplayName(Context context) {
        String displayName = "";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            // An empty name is handled like no profile; the cursor is closed whenever the query
            // returned one.
            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                displayName = cursor.getString(0);
            }
            cursor.close();
        }
        return displayName;
    }

    /**
     * Megabytes sent and received by the app since the phone started; 0 when unknown.
     */
    public static double getDataUsageMb(Context context, String packageName) {
        try {
            int uid = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
            // Negative counters, which TrafficStats uses for unsupported, count as 0; the total is
            // then converted with 1024 × 1024, so 3,145,728 bytes give 3.0.
            long bytes = Math.max(0, TrafficStats.getUidRxBytes(uid)) + Math.max(0, TrafficStats.getUidTxBytes(uid));
            return bytes / (1024.0 * 1024.0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Apps that take the share intent, optionally without this app and sorted by their label.
     */
    public static List<ResolveInfo> getShareTargets(Context context, Intent intent, boolean excludeSelf, boolean sortByLabel) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> targets = new ArrayList<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            // excludeSelf false keeps every target; true drops only activities whose package is
            // this app's.
            if (!excludeSelf || !resolveInfo.activityInfo.packageName.equals(context.getPackageName())) {
                targets.add(resolveInfo);
            }
        }
        if (sortByLabel) {
            Collections.sort(targets, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo first, ResolveInfo second) {
                    // Labels are compared without case and loaded again on each comparison.
                    return String.valueOf(first.loadLabel(packageManager)).compareToIgnoreCase(String.valueOf(second.loadLabel(packageManager)));
                }
            });
        }
        return targets;
    }

    /**
     * Closes every screen of the app.
     */
    public static void killApp(Activity activity, String reason) {
        Log.i(TAG, "Closing the app: " + reason);
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity; the reason only goes to the log.
        activity.finishAffinity();
    }

    /**
     * Parameters that every request to the server carries.
     */
    public static void addCommonParams(Map<String, String> params) {
        // Each call writes the same three keys, replacing any value the caller already put under
        // them.
        params.put("app_version", getAppVersionName(GCApplication.getAppContext()));
        params.put("os_version", getOsVersion());
        params.put("android_id", getAndroidId());
    }

    // ///////////////////////////////Background work////////////////////////////////

    private static PendingIntent getAlarmIntent(Context context) {
        // Request code 0, no flags and the same receiver intent make each call yield a matching
        // PendingIntent, which lets cancelAlarm find the scheduled alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AppAlarmReceiver.class), 0);
    }

    /**
     * Every hour AppAlarmReceiver reports the tracked installs and refreshes the promotion info.
     */
    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First run one hour from now, then hourly; inexact, so the system may batch it, and
        // RTC_WAKEUP wakes the phone. Setting it again with the same PendingIntent replaces the
        // earlier alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, getAlarmIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context));
    }

    /**
     * Stores the countries the server supports, and refreshes the user's own country with them.
     */
    public static void fetchCountryList() {
        Context context = GCApplication.getAppContext();
        StringRequest request = new StringRequest(Request.Method.POST,
                context.getString(R.string.base_url) + context.getString(R.string.request_country_list),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && StringUtils.isValidJson(response)) {
                            UserResponse userResponse = GCApplication.gson.fromJson(response, UserResponse.class);
                            // Only a reply with code 0 that carries countries replaces the stored
                            // list.
                            if (userResponse.getResponseCode() == 0 && userResponse.getCountryDetails() != null) {
                                GCApplication.session.setCountryList(userResponse.getCountryDetails());
                                Country country = GCApplication.session.getCountry();
                                // The current country is swapped for the new entry with the same
                                // ISD dial code, so its operators and amounts come from the fresh
                                // list; without a match the old entry stays.
                                if (country != null && GCApplication.session.getCountryByIsdCode(country.getIsdDialCode()) != null) {
                                    GCApplication.session.setCountry(GCApplication.session.getCountryByIsdCode(country.getIsdDialCode()));
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure is only logged and the stored list is kept.
                Log.w(TAG, "Country list not fetched: " + error);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The body carries only the common parameters.
                addCommonParams(params);
                return params;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        // Queued without a tag, unlike the recharge request.
        RequestManager.getInstance().addRequest(request);
    }
}
