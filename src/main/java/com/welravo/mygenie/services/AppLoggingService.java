/*
 * Sends the session's OTP request status to the event-capture endpoint once for each intent this
 * IntentService handles. onHandleIntent only builds the request and queues it through
 * RequestManager, so it returns before any reply. Volley then calls one of two callbacks later. On
 * success the session is marked as event-captured. Both success and failure set the shared static
 * isSending flag back to false, and nothing in this class ever sets it to true.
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
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Service for sending event logs to server
 */
public class AppLoggingService extends IntentService {
    private static final String TAG = AppLoggingService.class.getSimpleName();

    /**
     * Static, so every instance and any reader shares one value; only the Volley callbacks below
     * write it, and only to false.
     */
    public static boolean isSending = false;

    public AppLoggingService() {
        super(TAG);
    }

    /**
     * Sends the otp request status to the event capture endpoint.
     */

    private void sendLoggingEvent() {
        // The map is captured by the anonymous request, and the status is read now, when the
        // request is built, not when Volley sends it.
        HashMap<String, String> params = new HashMap<>();
        params.put("otp_request_status", String.valueOf(GCApplication.session.getOtpRequestStatus()));

        StringRequest loggingRequest = new StringRequest(Request.Method.POST, getString(R.string.base_url)
                + getString(R.string.request_event_capture), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                GCApplication.session.setEventCaptured(true);
                isSending = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isSending = false;
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // Runs when Volley builds the body, so the common fields go into the captured map
                // at send time rather than at construction.
                AppUtils.addCommonParams(params);
                return params;
            }
        };
        // Without this, Volley could answer a POST like this from its cache instead of sending it.
        loggingRequest.setShouldCache(false);
        // Volley's DefaultRetryPolicy: 20000 ms initial timeout, one retry, backoff multiplier
        // 1.0, so the retry waits 40000 ms and the worst case is about 60 seconds.
        loggingRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        RequestManager.getInstance().addRequest(loggingRequest);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Queues and returns at once; IntentService may stop itself before the callbacks run,
        // because Volley delivers them from its own queue.
        sendLoggingEvent();
    }

}
