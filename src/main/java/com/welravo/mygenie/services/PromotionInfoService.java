/*
 * On each intent, logs whether promotion info is enabled in the session and, only when it is,
 * calls AppUtils.fetchCountryList on the IntentService worker thread.
 */
package com.welravo.mygenie.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.util.AppUtils;

public class PromotionInfoService extends IntentService {

    private static final String TAG = PromotionInfoService.class.getSimpleName();

    public PromotionInfoService(){
        super(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Logged at error level and reads the session flag separately from the check below.
        Log.e(TAG, "--> onHandleIntent PromotionInfoService called <--"+ GCApplication.session.isPromotionInfoEnabled());
        if (GCApplication.session.isPromotionInfoEnabled()) {
            AppUtils.fetchCountryList();
        }
    }

}
