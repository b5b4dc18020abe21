package com.welravo.mygenie;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.welravo.mygenie.core.AppPreferences;
import com.welravo.mygenie.core.OtpPreferences;
import com.welravo.mygenie.core.UserSessionManager;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: creates the objects that every screen and service shares, and opens the offer
 * database.
 */
public class GCApplication extends Application {

    public static final String TAG = GCApplication.class.getSimpleName();
    public static final String appName = "RewardsApp";

    private static Context appContext;
    private static String visibleActivity = "";

    public static AppPreferences session;
    public static UserSessionManager settings;
    public static OtpPreferences signupState;
    public static Gson gson;

    /**
     * True right after login for a first-time user, so the main screen shows the welcome gift.
     */
    public static boolean showWelcomeGift = false;
    /**
     * True while the offers have to be fetched from the server on the next start of the list.
     */
    public static boolean appInitialized = true;
    public static String deviceInfo;
    public static Location currentLocation;
    public static String appList;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        gson = new Gson();
        session = new AppPreferences(appContext);
        settings = new UserSessionManager(appContext);
        signupState = new OtpPreferences(appContext);
        deviceInfo = AppUtils.getAndroidId();

        List<String> packages = new ArrayList<>();
        for (PackageInfo packageInfo : getPackageManager().getInstalledPackages(0)) {
            packages.add(packageInfo.packageName);
        }
        appList = TextUtils.join(",", packages);

        OfferDatabase.init(appContext);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getVisibleActivity(Context context) {
        return visibleActivity;
    }

    public static void setVisibleActivity(String activityName, Context context) {
        visibleActivity = activityName;
    }

    /**
     * True when a hardware keyboard is present and open.
     */
    public static boolean isKeyboardVisible() {
        Configuration configuration = appContext.getResources().getConfiguration();
        return configuration.keyboard != Configuration.KEYBOARD_NOKEYS
                && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * No analytics service is used; the screen view is logged.
     */
    public static void sendScreenView(String screenName) {
        Log.d(TAG, "Screen view: " + screenName);
    }
}
