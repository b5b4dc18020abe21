/*
 * Keeps the signed-in user's session in one private SharedPreferences file and routes screen
 * launches around it. saveLoginSession writes the login flag, id, token and profile JSON in one
 * commit. It then calls navigateToHome, which opens the main screen and, when
 * GCApplication.session reports no registered FCM token, calls registerFcmToken on
 * GCApplication.settings. launchActivity checks the calling screen and isLoggedIn before starting
 * any intent. logout wipes the file, cancels the alarm, clears the install history table and sends
 * the user to mobile confirmation. Every launch goes through the constructor's Context, which must
 * be an Activity whenever a finish happens.
 */
package com.welravo.mygenie.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.activities.GCMobileConfirmationActivity;
import com.welravo.mygenie.activities.GCOtpVerificationActivityy;
import com.welravo.mygenie.activities.GCSplashActivity;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UserSessionManager {
    private static final String logTag = UserSessionManager.class.getSimpleName();
    /**
     * All session keys (IsUserLoggedIn, user_id, user_token, user_json) live in this one file, so
     * the clear in logout removes every one of them.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the file is private to this app.
     */
    private int PRIVATE_MODE = 0;
    // Activities that may be opened without a logged-in user
    private static List<String> noAuthActivities = new ArrayList<>();

    static {
        noAuthActivities.add(GCSplashActivity.class.getSimpleName());
        noAuthActivities.add(GCMobileConfirmationActivity.class.getSimpleName());
        noAuthActivities.add(GCOtpVerificationActivityy.class.getSimpleName());
    }

    public UserSessionManager(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("GenieChargeUserAuthentication", PRIVATE_MODE);
        // The editor is created once and reused by every method, so values put through it stay
        // pending until some later commit on this same editor writes them.
        this.editor = prefs.edit();
    }

    /**
     * isClearStack adds CLEAR_TOP, and adds CLEAR_TASK as well only on the logged-in path;
     * isFinishActivity finishes the calling screen on every path except the logged-out redirect,
     * which always finishes it.
     */
    public void launchActivity(Intent intent, boolean isClearStack, boolean isFinishActivity) {

        // Matching uses the caller's simple class name, ignoring case, so the exemption depends on
        // which screen is calling, not on the target of intent.
        for (String activityName : noAuthActivities) {
            if (context.getClass().getSimpleName().equalsIgnoreCase(activityName)) {
                if (isClearStack) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                context.startActivity(intent);
                if (isFinishActivity) {
                    ((Activity) context).finish();
                }
                return;
            }
        }

        // With no session, intent and both flags are ignored: the user is sent to
        // GCMobileConfirmationActivity instead, for example when a logged-out call comes from
        // GCMainActivity.
        if (!isLoggedIn()) {
            Intent confirmationIntent = new Intent(context, GCMobileConfirmationActivity.class);
            confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(confirmationIntent);
            ((Activity) context).finish();
        } else {
            if (isClearStack) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            context.startActivity(intent);
            if (isFinishActivity) {
                ((Activity) context).finish();
            }

        }

    }

    public void saveUserJson(String json) {
        putPref("user_json", json);
    }

    public void putPref(String key, String value) {
        editor.putString(key, value).commit();
    }


    /**
     * The user_id key receives mobileNumber, which getLoginParams later sends as mobilenumber;
     * user_first_time is copied to GCApplication.showWelcomeGift and passed on as an extra to the
     * main screen.
     */
    public void saveLoginSession(String mobileNumber, String auth_token, String userJsonStr, boolean user_first_time) {
        editor.putBoolean("IsUserLoggedIn", true);
        // The commit must run before navigateToHome, which reads IsUserLoggedIn back from prefs;
        // the boolean put just above is written by this same commit because both go through the
        // shared editor.
        editor
                .putString("user_id", mobileNumber)
                .putString("user_token", auth_token)
                .putString("user_json", userJsonStr)
                .commit();
        // Scheduled with the application context; logout cancels it with the application context
        // too.
        AppUtils.scheduleAlarm(context.getApplicationContext());
        GCApplication.showWelcomeGift = user_first_time;
        navigateToHome(user_first_time);
    }


    public void openUrl(String url, String title, boolean showChooser) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        if (showChooser) {
            Intent chooserIntent = Intent.createChooser(intent, title);
            context.startActivity(chooserIntent);
        } else {
            context.startActivity(intent);
        }
    }


    /**
     * ACTION_SENDTO picks target apps by the data URI, so mailUri decides which apps can respond;
     * only subject and body travel as extras.
     */
    public void composeEmail(String title, boolean showChooser, String subject, String body, Uri mailUri) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        intent.setData(mailUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);  // Subject
        intent.putExtra(Intent.EXTRA_TEXT, body); // Body

        if (showChooser) {
            Intent chooserIntent = Intent.createChooser(intent, title);
            context.startActivity(chooserIntent);
        } else {
            context.startActivity(intent);
        }

    }


    /**
     * ACTION_SEND with the message/rfc822 type matches apps by MIME type instead of by URI; every
     * address in the varargs goes into one EXTRA_EMAIL array, which is empty when none are given.
     */
    public void sendEmail(String title, boolean showChooser, String subject, String body, String... address) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, address);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.setType("message/rfc822");

        if (showChooser) {
            Intent chooserIntent = Intent.createChooser(emailIntent, title);
            context.startActivity(chooserIntent);
        } else {
            context.startActivity(emailIntent);
        }

    }


    /**
     * Opens GCMainActivity only when a session exists; otherwise it defers to launchActivity,
     * which redirects to mobile confirmation and finishes the caller.
     */
    public void navigateToHome(boolean user_first_time) {
        if (isLoggedIn()) {
            Intent intent = new Intent(context, GCMainActivity.class);
            intent.putExtra("user_first_time", user_first_time);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            ((Activity) context).finish();
            // Registration is retried on each home navigation until the session's FCM status
            // becomes true, which registerFcmToken in this class sets on a response code of 0.
            if (!GCApplication.session.isFcmRegIdStatus()) {
                GCApplication.settings.registerFcmToken();
            }
        } else {
            launchActivity(new Intent(context, GCMobileConfirmationActivity.class), true, true);
        }
    }


    /**
     * Returns true when no session exists and false when one does, so callers can stop early.
     */
    public boolean checkAndLogout() {
        if (!isLoggedIn()) {
            logout();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the profile from the last JSON saved by saveUserJson or saveLoginSession, so it
     * reflects only what was stored locally.
     */
    public UserProfile getUserProfile() {
        return GCApplication.gson.fromJson(prefs.getString("user_json", null), UserProfile.class);

    }

    /**
     * gcmtoken is the session's stored FCM id when it is non-empty, and otherwise the value from
     * FirebaseInstanceId; mobilenumber is the user_id pref, which is null if no login was ever
     * saved.
     */
    public Map<String, String> getLoginParams() {

        Map<String, String> params = new HashMap<>();
        if (GCApplication.session.getFcmRegId() != null && !TextUtils.isEmpty(GCApplication.session.getFcmRegId())) {
            params.put("gcmtoken", GCApplication.session.getFcmRegId());
            params.put("mobilenumber", prefs.getString("user_id", null));
        } else {
            params.put("gcmtoken", FirebaseInstanceId.getInstance().getToken());
            params.put("mobilenumber", prefs.getString("user_id", null));
        }
        return params;
    }


    /**
     * Synchronized on this manager, so overlapping calls run one at a time. It also runs when the
     * session is already gone, which is how checkAndLogout sends a lost session to sign-up.
     */
    public synchronized void logout() {
        // clear() drops every key in the file, including the profile JSON and tokens, before
        // any navigation starts.
        editor.clear().commit();
        AppUtils.cancelAlarm(this.context.getApplicationContext());
        OfferDatabase.clearTable(OfferDatabase.installHistoryTable, true);
        GCApplication.showWelcomeGift = false;
        // With the flag now cleared, launchActivity reaches mobile confirmation either through
        // an exempt screen or through its logged-out redirect.
        launchActivity(new Intent(context, GCMobileConfirmationActivity.class), true, true);
    }


    public boolean isLoggedIn() {
        return prefs.getBoolean("IsUserLoggedIn", false);
    }

    /**
     * Sends a POST to base_url plus fcm_token. The first override below returns the map from
     * getLoginParams, and the second returns the fcm_token_id map. Only a parsed response with
     * code 0 marks the token as registered.
     */
    public void registerFcmToken() {
        StringRequest request = new StringRequest(Request.Method.POST,
                GCApplication.getAppContext().getString(R.string.base_url) + GCApplication.getAppContext().getString(R.string.fcm_token),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        UserResponse userResponse = null;
                        try {
                            if (response != null) {
                                userResponse = GCApplication.gson.fromJson(response, UserResponse.class);

                                // Any other code leaves the status false, so navigateToHome tries
                                // again later.
                                if (userResponse.getResponseCode() == 0) {
                                    GCApplication.session.setFcmRegIdStatus(true);
                                }

                            }
                        } catch (Exception ex) {
                            // Parse failures are printed and swallowed, and the registration
                            // status stays unchanged.
                            try {
                                ex.printStackTrace();
                            } catch (Exception innerEx) {
                                innerEx.printStackTrace();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    // Network errors are ignored silently, which leaves the status false for a
                    // later retry.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return GCApplication.settings.getLoginParams();
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Falls back to the value from FirebaseInstanceId when the session holds no id;
                // the shared fields from AppUtils.addCommonParams are then added to the same map.
                if (GCApplication.session.getFcmRegId() != null) {
                    params.put("fcm_token_id", GCApplication.session.getFcmRegId());
                } else {
                    params.put("fcm_token_id", FirebaseInstanceId.getInstance().getToken());
                }
                AppUtils.addCommonParams(params);
                return params;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));

        // Queued through RequestManager; the listeners above run when the queue delivers a result.
        RequestManager.getInstance().addRequest(request);
    }


}
