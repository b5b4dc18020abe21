/*
 * Each alarm run makes five OfferDatabase queries, one for the install report and one each for the
 * day-one, day-two, day-three and data-usage reports, and sends AppTrackingService one start
 * intent per non-empty result with that report type and the offer IDs. PromotionInfoService is
 * started on every run. PackageChangeReceiver also calls startTracking with a single newly
 * completed install.
 */
package com.welravo.mygenie.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.services.AppTrackingService;
import com.welravo.mygenie.services.PromotionInfoService;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs on the repeating alarm set at login: hands the installs that are due a report to
 * AppTrackingService, one run per report type, and refreshes the promotion info.
 */
public class AppAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // B1 has its own query; the other four pass the column holding the incentive and the
        // column holding its report status.
        startTracking(context, AppTrackingService.ReportType.B1, OfferDatabase.getReportableInstalls());
        startTracking(context, AppTrackingService.ReportType.B21,
                OfferDatabase.getPendingInstalls(OfferDatabase.installDay1Column, OfferDatabase.installDay1ReportStatusColumn));
        startTracking(context, AppTrackingService.ReportType.B22,
                OfferDatabase.getPendingInstalls(OfferDatabase.installDay2Column, OfferDatabase.installDay2ReportStatusColumn));
        startTracking(context, AppTrackingService.ReportType.B23,
                OfferDatabase.getPendingInstalls(OfferDatabase.installDay3Column, OfferDatabase.installDay3ReportStatusColumn));
        startTracking(context, AppTrackingService.ReportType.B3,
                OfferDatabase.getPendingInstalls(OfferDatabase.installDataUsageRequiredColumn, OfferDatabase.installDataUsageReportStatusColumn));
        context.startService(new Intent(context, PromotionInfoService.class));
    }

    /**
     * Starts AppTrackingService for the offers of the given installs, if there are any.
     */
    public static void startTracking(Context context, AppTrackingService.ReportType reportType, List<InstallRecord> installRecords) {
        // Only the offer IDs go into the intent, and an empty input list starts no service.
        ArrayList<String> offerIds = new ArrayList<>();
        for (InstallRecord installRecord : installRecords) {
            offerIds.add(installRecord.getOfferId());
        }
        if (!offerIds.isEmpty()) {
            context.startService(new Intent(context, AppTrackingService.class)
                    .putExtra("com.welravo.mygenie.report_type", reportType)
                    .putStringArrayListExtra("com.welravo.mygenie.app.offerid", offerIds));
        }
    }
}
