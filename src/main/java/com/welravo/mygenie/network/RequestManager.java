/*
 * Lazily creates one shared Volley request queue, with a 1 MiB disk cache and an HttpURLConnection
 * network stack, and starts it at once. Requests are tagged before queueing, so callers can cancel
 * a group through getRequestQueue().cancelAll(tag).
 */
package com.welravo.mygenie.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.welravo.mygenie.GCApplication;

public class RequestManager {

    private static RequestManager instance = null;
    private RequestQueue requestQueue = null;

    private RequestManager() {
        requestQueue = new RequestQueue(new DiskBasedCache(GCApplication.getAppContext().getCacheDir(), 1048576),
                new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static RequestManager getInstance() {

        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;

    }

    public void addRequest(Request request) {
        request.setTag(GCApplication.TAG);
        getRequestQueue().add(request);
    }

    public void addTaggedRequest(Request request, String tag) {
        // A null or empty tag falls back to the app-wide tag that addRequest uses.
        request.setTag(TextUtils.isEmpty(tag) ? GCApplication.TAG : tag);
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

}
