package com.welravo.mygenie;

import android.os.Environment;

import java.io.File;

/**
 * Status, type and response codes shared by the install table, the tracking service and the
 * server. The install table's report columns and the tracking checks use two names for the same
 * values, so each pair below must stay equal.
 */
public class AppConstants {

    // Report status of an install record and of each of its incentives
    public static final int REPORT_STATUS_PENDING = 0;
    public static final int REPORT_STATUS_REPORTED = 1;
    public static final int STATUS_PENDING = REPORT_STATUS_PENDING;
    public static final int STATUS_REPORTED = REPORT_STATUS_REPORTED;
    public static final int STATUS_REJECTED = 2;

    // Install status: clicked only, or the package was added on the phone
    public static final int INSTALL_STATUS_DEFAULT = 0;
    public static final int INSTALL_STATUS_COMPLETE = 1;
    public static final int STATUS_INSTALLED = INSTALL_STATUS_COMPLETE;

    // Install type: which link was opened for the install
    public static final int INSTALL_TYPE_DEFAULT = 0;
    public static final int LINK_TYPE_RESOLVED = 1;
    public static final int LINK_TYPE_TRACKING = 2;

    // Answers to install and incentive reports
    public static final int RESPONSE_CODE_ACCEPTED = 70;
    public static final int RESPONSE_CODE_REJECTED = 71;

    public static final String IMAGE_DIRECTORY =
            new File(Environment.getExternalStorageDirectory(), "RewardsApp/images").getPath();
}
