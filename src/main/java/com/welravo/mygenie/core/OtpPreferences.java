/*
 * Stores OTP sign-up state in one private SharedPreferences file: a verified flag, counters of OTP
 * requests and of tries, and whether user data is present. The consume methods read a counter and
 * refuse once it has reached 3; otherwise they increment it and commit. The has...Left methods
 * check the same limit without changing anything. isOtpPending combines the request counter, the
 * try limit and the verified flag.
 */
package com.welravo.mygenie.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class OtpPreferences {

    // Shared Preferences
    private SharedPreferences prefs;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context context;

    // Shared pref mode
    private int mode = Context.MODE_PRIVATE;

    public OtpPreferences(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("GenieChargeSharedPreferences", mode);
        // One editor is created here and reused by every write, and each write commits
        // immediately.
        editor = prefs.edit();
    }

    /**
     * {@link SharedPreferences} Helper methods
     */

    public void clearAll() {
        // Removes every key in this file, so counters read back as 0 and flags as false.
        editor.clear().commit();
    }

    public void setFlag(String flagName) {
        editor.putBoolean(flagName, true);
        editor.commit();
    }

    public boolean getFlag(String flagName) {
        return prefs.getBoolean(flagName, false);
    }

    public void saveInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key) {
        // A missing key reads as 0, so a fresh install starts with no requests or tries used.
        return prefs.getInt(key, 0);
    }

    public void saveString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void markOtpVerified() {
        setFlag("otp_verify_status");
    }

    public boolean isOtpVerified() {
        return getFlag("otp_verify_status");
    }

    public boolean consumeOtpTry() {
        int count = getInt("otp_try_count");
        // Counts 0, 1 and 2 are accepted and become 1, 2 and 3; at 3 the call returns false and
        // nothing is written.
        if (count >= 3) {
            return false;
        }
        count++;
        saveInt("otp_try_count", count);
        return true;
    }

    public boolean hasOtpTriesLeft() {
        return getInt("otp_try_count") < 3;
    }

    public boolean consumeOtpRequest() {
        int count = getInt("otp_request_count");
        if (count >= 3) {
            return false;
        }
        count++;
        saveInt("otp_request_count", count);
        return true;
    }

    public boolean hasOtpRequestsLeft() {
        return getInt("otp_request_count") < 3;
    }

    /**
     * An OTP has been requested and can still be tried, and no code has been verified yet.
     */
    public boolean isOtpPending() {
        // A request count of 0 means no OTP has been asked for yet, so nothing is pending.
        return getInt("otp_request_count") > 0 && hasOtpTriesLeft() && !isOtpVerified();
    }

    /**
     * The sign-up data of the number being confirmed has been saved.
     */
    public boolean hasUserData() {
        // Only the presence of the key is checked, not the value stored under it.
        return prefs.contains("com.welravo.geniecharge.app.userdata");
    }
}
