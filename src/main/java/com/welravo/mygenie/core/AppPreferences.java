package com.welravo.mygenie.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.model.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide values that outlive a login: the push token, first launch, the country list and the
 * user's country, the OTP event and the update reminder. All live in one private file.
 */
public final class AppPreferences {

    /**
     * Update codes sent with the offers: 1 asks for an optional update, 2 forces one.
     */
    public static final int UPDATE_CODE_NORMAL = 1;
    public static final int UPDATE_CODE_MAJOR = 2;
    /**
     * An optional update is offered at most once a day, and "remind me later" waits three days.
     */
    private static final long REMINDER_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;
    private static final long REMINDER_POSTPONE_MILLIS = 3 * REMINDER_INTERVAL_MILLIS;

    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("GenieChargeAppPreferences", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void saveFcmToken(String token) {
        putString("fcm_reg_id", token);
    }

    public String getFcmRegId() {
        return prefs.getString("fcm_reg_id", null);
    }

    /**
     * True once the current token has been accepted by the server.
     */
    public void setFcmRegIdStatus(boolean synced) {
        prefs.edit().putBoolean("fcm_reg_id_status", synced).commit();
    }

    public boolean isFcmRegIdStatus() {
        return prefs.getBoolean("fcm_reg_id_status", false);
    }

    public void setFirstLaunchDone(boolean done) {
        prefs.edit().putBoolean("first_launch_done", done).commit();
    }

    public boolean isFirstLaunchDone() {
        return prefs.getBoolean("first_launch_done", false);
    }

    public void setCountry(Country country) {
        putString("user_country", GCApplication.gson.toJson(country));
    }

    public Country getCountry() {
        return GCApplication.gson.fromJson(prefs.getString("user_country", null), Country.class);
    }

    public void setCountryList(List<Country> countries) {
        putString("country_list", GCApplication.gson.toJson(countries));
    }

    public List<Country> getCountryList() {
        List<Country> countries = GCApplication.gson.fromJson(prefs.getString("country_list", null),
                new TypeToken<List<Country>>() {
                }.getType());
        return countries != null ? countries : new ArrayList<Country>();
    }

    /**
     * Null when the stored list has no country with that dial code.
     */
    public Country getCountryByIsdCode(int isdDialCode) {
        for (Country country : getCountryList()) {
            if (country.getIsdDialCode() == isdDialCode) {
                return country;
            }
        }
        return null;
    }

    public boolean isPromotionInfoEnabled() {
        return prefs.getBoolean("promotion_info_enabled", true);
    }

    /**
     * "true" once an OTP request has been answered, "false" while one is on its way.
     */
    public String getOtpRequestStatus() {
        return prefs.getString("optRqstSent", "false");
    }

    public void setEventCaptured(boolean captured) {
        prefs.edit().putBoolean("event_captured", captured).commit();
    }

    public boolean isEventCaptured() {
        return prefs.getBoolean("event_captured", false);
    }

    public void setUpdateCode(int updateCode) {
        prefs.edit().putInt("update_code", updateCode).commit();
    }

    public boolean isMajorUpdate() {
        return prefs.getInt("update_code", 0) == UPDATE_CODE_MAJOR;
    }

    public boolean shouldShowUpdateReminder() {
        return prefs.getInt("update_code", 0) == UPDATE_CODE_NORMAL
                && System.currentTimeMillis() >= prefs.getLong("update_reminder_time", 0);
    }

    public void markUpdateReminderShown() {
        prefs.edit().putLong("update_reminder_time", System.currentTimeMillis() + REMINDER_INTERVAL_MILLIS).commit();
    }

    public void postponeUpdateReminder() {
        prefs.edit().putLong("update_reminder_time", System.currentTimeMillis() + REMINDER_POSTPONE_MILLIS).commit();
    }
}
