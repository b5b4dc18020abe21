/*
 * Reports a single app, with its name and package from the intent's AppInfo extra, to the
 * installed/uninstalled endpoint. The request is tagged with an encrypted report-type code
 * borrowed from AppTrackingService. The worker thread only builds the parameters and queues a
 * Volley request. Headers come from the login parameters plus a User-Agent, and the reply is
 * parsed but not acted on. The static isRunning flag follows the same lifecycle as in
 * AppTrackingService: cleared in onCreate and onDestroy, raised in onStartCommand.
 */
package com.welravo.mygenie.services;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.model.AppInfo;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.NetworkUtil;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.core.EncryptionHelper;
import com.welravo.mygenie.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class UserAppTrackingService extends IntentService {
    private static String TAG = UserAppTrackingService.class.getSimpleName();

    /**
     * True from the first onStartCommand until onDestroy, shared across instances.
     */
    public static boolean isRunning = false;

    public UserAppTrackingService() {
        super(TAG);
    }

    public UserAppTrackingService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = false;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // With no network the intent is dropped, with no retry.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                return;
            }
            AppTrackingService.ReportType reportType = (AppTrackingService.ReportType) intent
                    .getSerializableExtra("com.welravo.mygenie.report_type");
            // A missing AppInfo extra makes the next line throw; the outer catch swallows it and
            // nothing is sent.
            AppInfo appInfo = (AppInfo) intent.getSerializableExtra("com.welravo.mygenie.app.desc");
            Map<String, String> params = new HashMap<>();
            params.put("app_name", appInfo.getAppName());
            params.put("package_name", appInfo.getPackageName());
            try {
                // A null report type or an encryption failure throws inside this inner try, so the
                // app is still reported, only without request_type.
                params.put("request_type", EncryptionHelper.toHex(new EncryptionHelper(this).encrypt("request_" + AppTrackingService.getReportTypeCode(reportType))));
            } catch (Exception e) {
            }

            sendInstalledAppInfo(params);

        } catch (Exception ignored) {

        }
    }

    /**
     * Params must already hold the app fields; common fields are added when Volley builds the
     * body, and the request runs after onHandleIntent returns.
     */
    private void sendInstalledAppInfo(final Map<String, String> params) {
        final StringRequest request = new StringRequest(Request.Method.POST,
                getString(R.string.base_url) + getString(R.string.request_report_users_installed_uninstalled_App),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is parsed, but its code is not used.
                        GCApplication.gson.fromJson(response, UserResponse.class);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // User-Agent is added to whatever map getLoginParams returns, and that map becomes
                // the full header set.
                Map<String, String> map = GCApplication.settings.getLoginParams();
                map.put("User-Agent", com.welravo.mygenie.network.AppConstants.userAgent);
                return map;
            }

            @Override
            public Map<String, String> getParams() {
                // Added when Volley asks for the body, so the common fields reflect send time.
                AppUtils.addCommonParams(params);
                return params;
            }
        };
        // Keeps Volley from answering this POST from its cache.
        request.setShouldCache(false);
        // Same policy as the logging request: a 20000 ms timeout and one retry that waits 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1, 1.0f));
        RequestManager.getInstance().addRequest(request);
    }
}
