/*
 * For each offer id in the intent, looks up the stored install record and builds a form with an
 * encrypted request type, encrypted offer id, transaction id and optional bucket id. The report
 * type then picks one milestone (install, day 1, day 2, day 3 or data usage). If that milestone is
 * still pending and its time or usage condition is met, the form is posted synchronously through
 * postForm on the worker thread. After a parsed reply, the record is read again, the new status is
 * set and the record is written back. A rejection of any milestone also marks every other
 * configured, still-pending milestone as rejected. The static isRunning flag is raised in
 * onStartCommand and lowered in onCreate and onDestroy.
 */
package com.welravo.mygenie.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welravo.mygenie.AppConstants;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.core.EncryptionHelper;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.NetworkUtil;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.DateHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Service for handling all app tracking logic.
 * It request tracking from server at specific conditions and handle
 * their corresponding responses
 */
public class AppTrackingService extends IntentService {

    /**
     * Used as the IntentService worker thread name by the no-argument constructor.
     */
    private static String TAG = AppTrackingService.class.getSimpleName();

    /**
     * True from the first onStartCommand until onDestroy; shared by all instances because it is
     * static.
     */
    public static boolean isRunning = false;

    public AppTrackingService() {
        super(TAG);
    }

    /**
     * The given name only names the worker thread; behaviour is identical to the default
     * constructor.
     */
    public AppTrackingService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onStartCommand of a new instance, so this reset is
        // immediately followed by setting the flag to true.
        isRunning = false;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before super queues the intent to the worker thread, so the flag is already true
        // while work is waiting.
        isRunning = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This outer try means any exception, such as a missing offer id list, abandons the rest
        // of the list silently; records already written earlier in the loop keep their new status.
        try {
            // Without a network the whole batch is dropped, and every status stays pending for a
            // later intent.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                return;
            }
            ReportType reportType = (ReportType) intent.getSerializableExtra("com.welravo.mygenie.report_type");
            // A null list makes the for loop throw, which the outer catch swallows, so nothing is
            // reported.
            ArrayList<String> offerIdList = intent.getStringArrayListExtra("com.welravo.mygenie.app.offerid");
            // The code string becomes part of the encrypted request_type value, so the server sees
            // which milestone is being reported.
            String type = getReportTypeCode(reportType);
            // One helper is reused across the loop; each time check first calls setTimeInMillis,
            // so no offset carries over from the previous offer.
            final DateHelper date = new DateHelper();

            for (String offerId : offerIdList) {
                // Offers without a stored install are skipped, so unknown ids in the extra do no
                // harm.
                InstallRecord installRecord = OfferDatabase.getInstallByOfferId(offerId);
                if (installRecord == null) {
                    continue;
                }
                // A fresh map per offer, so parameters such as bucket_id never leak from one offer
                // to the next.
                Map<String, String> params = new HashMap<>();
                // If encryption throws, request_type is simply left out and the request is still
                // sent without it; offer_ad_id below is handled the same way.
                try {
                    params.put("request_type", EncryptionHelper.toHex(new EncryptionHelper(this).encrypt("request_" + type)));
                } catch (Exception e) {
                }
                params.put("trans_id", installRecord.getTransId());
                try {
                    params.put("offer_ad_id", EncryptionHelper.toHex(new EncryptionHelper(this).encrypt("offerid_" + installRecord.getOfferId())));
                } catch (Exception e) {
                }
                // A bucket id of zero or less is treated as absent and not sent.
                if (installRecord.getBucketId() > 0){
                    params.put("bucket_id", Integer.toString(installRecord.getBucketId()));
                }
                // A null report type has already thrown in getReportTypeCode, before the loop.
                // B4 and B5 match no case, so they send nothing.
                switch (reportType) {
                    case B1:
                        // Only an install still pending is reported; this continue moves on to the
                        // next offer id, not out of the switch.
                        if (installRecord.getReportStatus() != AppConstants.STATUS_PENDING) {
                            continue;
                        }
                        params.put("install_type",
                                String.valueOf(installRecord.getType()));
                        // Both timestamps are formatted with AppUtils.formatUtcTimestamp before
                        // sending.
                        params.put("click_time_stamp",
                                AppUtils.formatUtcTimestamp(installRecord
                                        .getClickTimeStamp()));
                        params.put("install_time_stamp",
                                AppUtils.formatUtcTimestamp(installRecord
                                        .getCompleteTimeStamp()));
                        // postForm returns null on a non-200 status or an IOException, and Gson
                        // returns null for null input, so a failed post leaves the record
                        // untouched and still pending.
                        UserResponse response = GCApplication.gson.fromJson(AppTrackingService.postForm(
                                getString(R.string.base_url) + getString(R.string.request_report_app_status),
                                params), UserResponse.class);
                        if (response != null) {

                            // Read again after the blocking post so that the write below starts
                            // from the current row instead of the snapshot taken before the
                            // request.
                            InstallRecord currentInstall = OfferDatabase.getInstallByOfferId(installRecord.getOfferId());
                            if (currentInstall == null) {
                                // A record deleted during the request skips only this offer.
                                continue;
                            }
                            if (response.getResponseCode() == 0 ||
                                    response.getResponseCode() == AppConstants.RESPONSE_CODE_ACCEPTED) {
                                // Accepted. A code other than these two leaves every status
                                // unchanged, but the record is still written back below.
                                currentInstall.setReportStatus(AppConstants.STATUS_REPORTED);
                            } else if (response.getResponseCode() == AppConstants.RESPONSE_CODE_REJECTED) {
                                // A rejected install also closes each follow-up milestone that is
                                // configured (day count or required usage above zero) and still
                                // pending; milestones already reported or rejected keep their
                                // status.
                                currentInstall.setReportStatus(AppConstants.STATUS_REJECTED);
                                if (currentInstall.getDataUsageRequired() > 0.0
                                        && currentInstall.getDataUsageReportStatus() == AppConstants.STATUS_PENDING) {
                                    currentInstall.setDataUsageReportStatus(AppConstants.STATUS_REJECTED);
                                }
                                if (currentInstall.getDay1() > 0
                                        && currentInstall.getDay1ReportStatus() == AppConstants.STATUS_PENDING) {
                                    currentInstall.setDay1ReportStatus(AppConstants.STATUS_REJECTED);
                                }
                                if (currentInstall.getDay2() > 0
                                        && currentInstall.getDay2ReportStatus() == AppConstants.STATUS_PENDING) {
                                    currentInstall.setDay2ReportStatus(AppConstants.STATUS_REJECTED);
                                }
                                if (currentInstall.getDay3() > 0
                                        && currentInstall.getDay3ReportStatus() == AppConstants.STATUS_PENDING) {
                                    currentInstall.setDay3ReportStatus(AppConstants.STATUS_REJECTED);
                                }
                            }
                            // Written back whenever a reply was parsed, even when its code matched
                            // neither branch.
                            OfferDatabase.updateInstall(currentInstall);
                        }
                        break;
                    case B21:
                        // Only a pending day-1 milestone is considered; anything else moves on to
                        // the next offer.
                        if (installRecord.getDay1ReportStatus() != AppConstants.STATUS_PENDING)
                            continue;
                        // report only once the configured number of days since install has passed
                        if (System.currentTimeMillis() >= date
                                .setTimeInMillis(installRecord.getCompleteTimeStamp())
                                .addDays(installRecord.getDay1()).getTimeMillis()) {
                            // Example: a completion time T and getDay1() of 3 posts from T plus
                            // three days on; earlier runs send nothing and keep it pending. B21,
                            // B22, B23 and B3 all post to the same soft-incent endpoint, and
                            // request_type tells them apart.
                            UserResponse day1Response = GCApplication.gson.fromJson(AppTrackingService.postForm(
                                    getString(R.string.base_url)+ getString(R.string.request_report_soft_incent_status),
                                    params), UserResponse.class);
                            if (day1Response != null) {
                                InstallRecord currentInstall = OfferDatabase.getInstallByOfferId(installRecord.getOfferId());
                                if (currentInstall == null) {
                                    // As in B1, a missing record skips only this offer.
                                    continue;
                                }
                                if (day1Response.getResponseCode() == 0 ||
                                        day1Response.getResponseCode() == AppConstants.RESPONSE_CODE_ACCEPTED) {
                                    currentInstall.setDay1ReportStatus(AppConstants.STATUS_REPORTED);
                                } else if (day1Response.getResponseCode() == AppConstants.RESPONSE_CODE_REJECTED) {
                                    // A day-1 rejection cascades to day 2, day 3 and data usage,
                                    // but only where each is configured and still pending.
                                    currentInstall.setDay1ReportStatus(AppConstants.STATUS_REJECTED);
                                    if (currentInstall.getDay2() > 0
                                            && currentInstall.getDay2ReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDay2ReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                    if (currentInstall.getDay3() > 0
                                            && currentInstall.getDay3ReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDay3ReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                    if (currentInstall.getDataUsageRequired() > 0.0
                                            && currentInstall.getDataUsageReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDataUsageReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                }
                                OfferDatabase.updateInstall(currentInstall);
                            }
                        }
                        break;
                    // Same flow as B21, with the wait measured by getDay2() days from the
                    // completion time.
                    case B22:
                        if (installRecord.getDay2ReportStatus() != AppConstants.STATUS_PENDING)
                            continue;
                        if (System.currentTimeMillis() >= date
                                .setTimeInMillis(installRecord.getCompleteTimeStamp())
                                .addDays(installRecord.getDay2()).getTimeMillis()) {
                            UserResponse day2Response = GCApplication.gson.fromJson(AppTrackingService.postForm(
                                                    getString(R.string.base_url) + getString(R.string.request_report_soft_incent_status),
                                                    params), UserResponse.class);
                            if (day2Response != null) {
                                InstallRecord currentInstall = OfferDatabase.getInstallByOfferId(installRecord.getOfferId());
                                if (currentInstall == null) {
                                    continue;
                                }
                                if (day2Response.getResponseCode() == 0 ||
                                        day2Response.getResponseCode() == AppConstants.RESPONSE_CODE_ACCEPTED) {
                                    currentInstall.setDay2ReportStatus(AppConstants.STATUS_REPORTED);
                                } else if (day2Response.getResponseCode() == AppConstants.RESPONSE_CODE_REJECTED) {

                                    // Unlike B21, this cascade also reaches day 1 if it is still
                                    // pending, so an earlier milestone is closed by a later
                                    // rejection.
                                    currentInstall.setDay2ReportStatus(AppConstants.STATUS_REJECTED);
                                    if (currentInstall.getDay1() > 0
                                            && currentInstall.getDay1ReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDay1ReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                    if (currentInstall.getDay3() > 0
                                            && currentInstall.getDay3ReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDay3ReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                    if (currentInstall.getDataUsageRequired() > 0.0
                                            && currentInstall.getDataUsageReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDataUsageReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                }
                                OfferDatabase.updateInstall(currentInstall);
                            }
                        }
                        break;
                    // Same flow again, timed by getDay3() days from completion.
                    case B23:
                        if (installRecord.getDay3ReportStatus() != AppConstants.STATUS_PENDING)
                            continue;
                        if (System.currentTimeMillis() >= date
                                .setTimeInMillis(installRecord.getCompleteTimeStamp())
                                .addDays(installRecord.getDay3()).getTimeMillis()) {
                            UserResponse day3Response = GCApplication.gson.fromJson(AppTrackingService.postForm(
                                            getString(R.string.base_url) + getString(R.string.request_report_soft_incent_status),
                                            params), UserResponse.class);
                            if (day3Response != null) {
                                InstallRecord currentInstall = OfferDatabase.getInstallByOfferId(installRecord.getOfferId());
                                if (currentInstall == null) {
                                    continue;
                                }
                                if (day3Response.getResponseCode() == 0 ||
                                        day3Response.getResponseCode() == AppConstants.RESPONSE_CODE_ACCEPTED) {
                                    currentInstall.setDay3ReportStatus(AppConstants.STATUS_REPORTED);
                                } else if (day3Response.getResponseCode() == AppConstants.RESPONSE_CODE_REJECTED) {
                                    // Rejection closes every other configured pending milestone,
                                    // including day 1 and day 2.
                                    currentInstall.setDay3ReportStatus(AppConstants.STATUS_REJECTED);
                                    if (currentInstall.getDay1() > 0
                                            && currentInstall.getDay1ReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDay1ReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                    if (currentInstall.getDay2() > 0
                                            && currentInstall.getDay2ReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDay2ReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                    if (currentInstall.getDataUsageRequired() > 0.0
                                            && currentInstall.getDataUsageReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDataUsageReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                }
                                OfferDatabase.updateInstall(currentInstall);
                            }
                        }
                        break;
                    // The data-usage milestone has no time condition; it depends only on the
                    // measured usage of the offer's package.
                    case B3:
                        if (installRecord.getDataUsageReportStatus() != AppConstants.STATUS_PENDING)
                            continue;
                        // Double.compare is at least zero when measured usage reaches the
                        // requirement: for a required 50.0 MB, a reading of 50.0 sends the report,
                        // while 49.9 gives -1 and nothing is sent.
                        if (java.lang.Double.compare(AppUtils
                                .getDataUsageMb(this,
                                        installRecord.getPackageName()),
                                installRecord.getDataUsageRequired()) >= 0) {
                            UserResponse dataUsageResponse = GCApplication.gson.fromJson(AppTrackingService.postForm(
                                            getString(R.string.base_url) + getString(R.string.request_report_soft_incent_status),
                                            params), UserResponse.class);
                            if (dataUsageResponse != null) {
                                InstallRecord currentInstall = OfferDatabase.getInstallByOfferId(installRecord.getOfferId());
                                if (currentInstall == null) {
                                    continue;
                                }
                                if (dataUsageResponse.getResponseCode() == 0 ||
                                        dataUsageResponse.getResponseCode() == AppConstants.RESPONSE_CODE_ACCEPTED) {
                                    currentInstall.setDataUsageReportStatus(AppConstants.STATUS_REPORTED);
                                } else if (dataUsageResponse.getResponseCode() == AppConstants.RESPONSE_CODE_REJECTED) {
                                    // As with the other milestones, rejection cascades to each
                                    // configured, still-pending day milestone.
                                    currentInstall.setDataUsageReportStatus(AppConstants.STATUS_REJECTED);
                                    if (currentInstall.getDay1() > 0
                                            && currentInstall.getDay1ReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDay1ReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                    if (currentInstall.getDay2() > 0
                                            && currentInstall.getDay2ReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDay2ReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                    if (currentInstall.getDay3() > 0
                                            && currentInstall.getDay3ReportStatus() == AppConstants.STATUS_PENDING) {
                                        currentInstall.setDay3ReportStatus(AppConstants.STATUS_REJECTED);
                                    }
                                }
                                OfferDatabase.updateInstall(currentInstall);
                            }
                        }
                        break;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Maps each constant to a string equal to its own name, also for UserAppTrackingService; the
     * default branch falls back to "B1" for any constant not listed, and a null argument throws
     * NullPointerException from the switch.
     */
    public static String getReportTypeCode(ReportType reportType) {
        String type;
        switch (reportType) {
            case B1:
                type = "B1";
                break;
            case B21:
                type = "B21";
                break;
            case B22:
                type = "B22";
                break;
            case B23:
                type = "B23";
                break;
            case B3:
                type = "B3";
                break;
            case B4:
                type = "B4";
                break;
            case B5:
                type = "B5";
                break;
            default:
                type = "B1";
                break;
        }
        return type;
    }

    /**
     * Blocks the calling thread for the whole exchange, so it must run off the Android main
     * thread, as it does from onHandleIntent. The body is form-encoded with entries in HashMap
     * iteration order. It returns the body only for HTTP 200, and null for every other status and
     * for any IOException.
     */
    public static String postForm(String url,
                                  Map<String, String> params) {
        String responseBody = null;
        try {
            URL trackingUrl = new URL(url);
            StringBuilder bodyBuilder = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The separator goes only between pairs, e.g. {a: "x y", b: "1"} becomes
                // "a=x+y&b=1" in some entry order, since URLEncoder turns a space into '+'.
                if (bodyBuilder.length() != 0) bodyBuilder.append('&');
                bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                bodyBuilder.append('=');
                // String.valueOf turns a null value into the text "null" instead of throwing.
                bodyBuilder.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            // Content-Length comes from the UTF-8 byte count, not the character count, because
            // non-ASCII characters take more than one byte.
            byte[] postData = bodyBuilder.toString().getBytes("UTF-8");
            HttpURLConnection conn = (HttpURLConnection) trackingUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
            // Both branches send the same two headers. The else branch first calls
            // FirebaseInstanceId getToken, ignoring its return value, and then reads the session
            // token again.
            if (GCApplication.session.getFcmRegId() != null && !TextUtils.isEmpty(GCApplication.session.getFcmRegId())) {
                conn.setRequestProperty("gcmtoken", GCApplication.session.getFcmRegId());
                // The mobile number header is the dial code and the number joined directly, with
                // no separator.
                conn.setRequestProperty("mobilenumber", GCApplication.settings.getUserProfile().getIsdDialCode() +
                        GCApplication.settings.getUserProfile().getMobileNumber());
            } else {
                FirebaseInstanceId.getInstance().getToken();
                conn.setRequestProperty("gcmtoken",GCApplication.session.getFcmRegId());
                conn.setRequestProperty("mobilenumber", GCApplication.settings.getUserProfile().getIsdDialCode() +
                        GCApplication.settings.getUserProfile().getMobileNumber());
            }
            // Must be set before getOutputStream for the connection to send a request body.
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(postData);
            outputStream.flush();
            outputStream.close();
            // Reading the status sends the request and waits for the reply; any 2xx other than 200
            // is still treated as failure.
            int responseCode = conn.getResponseCode();
            System.out.println("POST Response Code :: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                responseBody = AppUtils.readStreamToString(is);
                is.close();
            } else {
                System.out.println("POST request not worked : " + responseCode);
                responseBody = null;
            }
        } catch (IOException e) {
            System.out.println("IO exception");
        }
        return responseBody;
    }

    /**
     * Report type sent with intent in the report_type extra
     */
    public enum ReportType {
        /**
         * Only B1, B21, B22, B23 and B3 have handling in onHandleIntent; B4 and B5 just have codes
         * in getReportTypeCode, and the enum travels as a serializable intent extra.
         */
        B1,
        B21,
        B22,
        B23,
        B3,
        B4,
        B5
    }
}
