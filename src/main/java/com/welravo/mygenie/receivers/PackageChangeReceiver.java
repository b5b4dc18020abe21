package com.welravo.mygenie.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welravo.mygenie.AppConstants;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.AppInfo;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.services.AppTrackingService;
import com.welravo.mygenie.services.UserAppTrackingService;

import java.util.Collections;

/**
 * Package added or removed on the phone: marks the install record of a clicked offer (installed
 * or uninstalled), reports a completed install, and reports the app itself to the server.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Updates arrive as removed and added with EXTRA_REPLACING; they change nothing here.
        if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                || !GCApplication.settings.isLoggedIn()) {
            return;
        }
        String packageName = intent.getData().getSchemeSpecificPart();
        boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
        InstallRecord installRecord = OfferDatabase.getInstallByPackage(packageName);

        if (added && installRecord != null && installRecord.getStatus() != AppConstants.INSTALL_STATUS_COMPLETE) {
            installRecord.setStatus(AppConstants.INSTALL_STATUS_COMPLETE);
            installRecord.setCompleteTimeStamp(System.currentTimeMillis());
            OfferDatabase.updateInstall(installRecord);
            AppAlarmReceiver.startTracking(context, AppTrackingService.ReportType.B1, Collections.singletonList(installRecord));
        } else if (!added && installRecord != null) {
            installRecord.setUninstallTimeStamp(System.currentTimeMillis());
            OfferDatabase.updateInstall(installRecord);
        }

        // A removed app's label can no longer be read, so its package name stands for it.
        String appName = packageName;
        if (added) {
            try {
                PackageManager packageManager = context.getPackageManager();
                appName = String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        context.startService(new Intent(context, UserAppTrackingService.class)
                .putExtra("com.welravo.mygenie.report_type", added ? AppTrackingService.ReportType.B4 : AppTrackingService.ReportType.B5)
                .putExtra("com.welravo.mygenie.app.desc", new AppInfo(appName, packageName)));
    }
}
