/*
 * The referrer extra is parsed as query parameters, and each of the five known keys that is
 * present is stored in private shared preferences; keys missing from this referrer keep their
 * earlier values. Static getters read the stored values from anywhere, with "" for a key never
 * stored, and clearReferrerData removes them all. The preferences come from the application
 * context, so no caller has to pass one.
 */
package com.welravo.mygenie.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.welravo.mygenie.GCApplication;

/**
 * Keeps the referrer of the install (the store's INSTALL_REFERRER broadcast), e.g.
 * "utm_source=app&utm_medium=share&utm_campaign=refer&referrer_code=AB12CD", until sign-up has sent
 * it to the server.
 */
public class GCReferrerReceiver extends BroadcastReceiver {

    private static final String[] keys = {"utm_source", "utm_medium", "utm_campaign", "utm_content", "referrer_code"};

    private static SharedPreferences prefs() {
        return GCApplication.getAppContext().getSharedPreferences("GenieChargeReferrer", Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        // The referrer arrives as a URL-encoded query string.
        Uri uri = Uri.parse("?" + Uri.decode(referrer));
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            String value = uri.getQueryParameter(key);
            if (value != null) {
                editor.putString(key, value);
            }
        }
        // commit writes synchronously, so the values are stored before onReceive returns.
        editor.commit();
    }

    public static String getUtmSource() {
        return prefs().getString("utm_source", "");
    }

    public static String getUtmMedium() {
        return prefs().getString("utm_medium", "");
    }

    public static String getUtmCampaign() {
        return prefs().getString("utm_campaign", "");
    }

    public static String getUtmContent() {
        return prefs().getString("utm_content", "");
    }

    public static String getReferrerCode() {
        return prefs().getString("referrer_code", "");
    }

    public static void clearReferrerData() {
        prefs().edit().clear().commit();
    }
}
