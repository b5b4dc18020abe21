/*
 * Holds two strings set once when the class loads, so the application context must already exist.
 */
package com.welravo.mygenie.network;

import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;

public class AppConstants {

    public static final String rechargeMobileText = GCApplication.getAppContext().getString(R.string.request_recharge_mobile);
    public static final String userAgent = System.getProperty("http.agent");

}
