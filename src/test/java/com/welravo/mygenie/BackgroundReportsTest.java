/*
 * Robolectric tests for the app's background reporting. Each test gets a fresh stub backend and
 * offer database, and a user signed in with a wallet of 10. It then triggers work through a
 * package broadcast, an alarm or a direct service run, and checks the install record in the offer
 * database or the reports and balance the stub received. Robolectric only queues the services the
 * app starts, so runStartedServices drains that queue and runs each one synchronously.
 * packageChanged hands a system-style broadcast straight to the manifest's receivers, so reporting
 * runs inside the test thread.
 */
package com.welravo.mygenie;

import static com.welravo.mygenie.AppTestSupport.ISD;
import static com.welravo.mygenie.AppTestSupport.MOBILE;
import static com.welravo.mygenie.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.activities.GCOfferDescriptionActivity;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.services.AppTrackingService;
import com.welravo.mygenie.services.PromotionInfoService;
import com.welravo.mygenie.services.UserAppTrackingService;
import com.welravo.mygenie.stubs.StubBackend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Install and incentive reports, installed and removed apps, promotion info.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReportsTest {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is used to backdate an install's completion time so
     * day-based incentives fall due.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private StubBackend stub;

    @Before
    public void setUp() throws Exception {
        // setUpPhone resets the stub and clears the cached database helper, so no record or report
        // from an earlier test survives.
        stub = AppTestSupport.setUpPhone();
        // The signed-in user starts with a balance of 10, so the later balance checks of 15 and 16
        // are counted from here.
        AppTestSupport.signIn(stub, 10);
    }

    /**
     * The stub keys users by ISD + MOBILE ("919876543210"), the same value signIn stores as
     * user_id. The field is read as a Number because the map may hold an integer or a double.
     */
    private double stubBalance() {
        return ((Number) stub.user(ISD + MOBILE).get("wallet_balance")).doubleValue();
    }

    /**
     * Runs every service the app started since the last call, returning the classes started.
     */
    private List<String> runStartedServices() throws Exception {
        List<String> started = new ArrayList<>();
        Intent service;
        // The queue is polled again after each run, so a service started by another service in
        // this loop is also run before the loop ends.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            started.add(service.getComponent().getClassName());
            AppTestSupport.runIntentService(service);
        }
        // Services may post results to the main thread; idling here runs those callbacks before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /**
     * The system's package broadcast, delivered to the receivers the manifest declares for it.
     */
    private void packageChanged(String action, String packageName) {
        // The data URI has the "package:<name>" form of the real broadcast, so receivers whose
        // manifest filter uses the package scheme match it. onReceive is called directly and runs
        // synchronously.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(intent)) {
            receiver.onReceive(app(), intent);
        }
    }

    @Test
    public void installIsReportedThenTheDayIncentiveOnTheAlarm() throws Exception {
        // Claim the install offer 101 (day incentives 1, 3 and 7).
        Robolectric.buildActivity(GCMainActivity.class).setup();
        // Advances the main looper 500 ms so the activity starts its offers fetch; waitFor then
        // polls until offer 101 is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppTestSupport.waitFor("offers", () -> OfferDatabase.getOffer("101") != null);
        GCOfferDescriptionActivity description = Robolectric.buildActivity(GCOfferDescriptionActivity.class,
                new Intent(app(), GCOfferDescriptionActivity.class).putExtra(GCOfferDescriptionActivity.offerExtraKey, OfferDatabase.getOffer("101"))).setup().get();
        description.findViewById(R.id.btn_offer_desc_install).performClick();
        AppTestSupport.waitFor("install click", () -> OfferDatabase.getInstallByOfferId("101") != null);
        // Drains the services started by the install click, so the next call returns only what the
        // package broadcast starts.
        runStartedServices();

        AppTestSupport.installPackage("com.example.puzzle", "Puzzle");
        packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.example.puzzle");
        assertTrue(runStartedServices().contains(AppTrackingService.class.getName()));
        InstallRecord record = OfferDatabase.getInstallByOfferId("101");
        assertEquals(AppConstants.INSTALL_STATUS_COMPLETE, record.getStatus());
        assertEquals(AppConstants.STATUS_REPORTED, record.getReportStatus());
        // The install report raised the stub balance from 10 to 15.
        assertEquals(15, stubBalance(), 0.001);

        // Two days later the alarm reports the day-1 incentive.
        record.setCompleteTimeStamp(System.currentTimeMillis() - 2 * DAY);
        OfferDatabase.updateInstall(record);
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm that signIn scheduled through AppUtils.scheduleAlarm, as the system
        // would when it goes off.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = runStartedServices();
        assertTrue(started.contains(PromotionInfoService.class.getName()));
        record = OfferDatabase.getInstallByOfferId("101");
        assertEquals(AppConstants.STATUS_REPORTED, record.getDay1ReportStatus());
        assertEquals(AppConstants.STATUS_PENDING, record.getDay2ReportStatus());
        // The day-1 report added 1 more, taking the balance from 15 to 16.
        assertEquals(16, stubBalance(), 0.001);
    }

    @Test
    public void rejectedInstallRejectsEveryPendingIncentive() throws Exception {
        // Builds the record directly and marks it complete, so the test needs neither the offers
        // screen nor an install broadcast.
        InstallRecord record = new InstallRecord("101", "T-unknown", "com.example.puzzle",
                "https://play.google.com/store/apps/details?id=com.example.puzzle", System.currentTimeMillis(),
                1, 10, 5, 3, 2, 1, 3, 0, 1, 1, 0, 50);
        record.setStatus(AppConstants.INSTALL_STATUS_COMPLETE);
        record.setCompleteTimeStamp(System.currentTimeMillis());
        OfferDatabase.insertInstall(record, true);
        ArrayList<String> offerIds = new ArrayList<>();
        offerIds.add("101");
        // Runs the tracking service with report type B1 for offer 101. The asserts expect the
        // answer to reject the install and every incentive still pending.
        AppTestSupport.runIntentService(new Intent(app(), AppTrackingService.class)
                .putExtra("com.welravo.mygenie.report_type", AppTrackingService.ReportType.B1)
                .putStringArrayListExtra("com.welravo.mygenie.app.offerid", offerIds));

        record = OfferDatabase.getInstallByOfferId("101");
        assertEquals(AppConstants.STATUS_REJECTED, record.getReportStatus());
        assertEquals(AppConstants.STATUS_REJECTED, record.getDay1ReportStatus());
        assertEquals(AppConstants.STATUS_REJECTED, record.getDay2ReportStatus());
        // Day 3 is not configured (0 days), so it stays pending.
        assertEquals(AppConstants.STATUS_PENDING, record.getDay3ReportStatus());
        assertEquals(AppConstants.STATUS_REJECTED, record.getDataUsageReportStatus());
    }

    @Test
    public void installedAndRemovedAppsAreReported() throws Exception {
        AppTestSupport.installPackage("com.example.chat", "Chat");
        packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.example.chat");
        // The added package starts the user-app tracking service. waitFor is needed because its
        // request reaches the stub on another thread.
        assertTrue(runStartedServices().contains(UserAppTrackingService.class.getName()));
        AppTestSupport.waitFor("installed app report", () -> stub.userAppReports().size() == 1);

        // The server takes the second report but answers it with an empty body.
        stub.setBody("reports/user-apps", "");
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.example.chat");
        runStartedServices();
        AppTestSupport.waitFor("removed app report", () -> stub.userAppReports().size() == 2);
        // Gives the empty answer time to come back, then idles so anything the app posts in reply
        // runs before the asserts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> installed = stub.userAppReports().get(0);
        assertEquals("Chat", installed.get("app_name"));
        assertEquals("com.example.chat", installed.get("package_name"));
        // B4 is the report type for an added app and B5, checked next, the type for a removed one.
        assertEquals("B4", installed.get("type"));
        assertEquals("B5", stub.userAppReports().get(1).get("type"));
    }

    @Test
    public void promotionInfoFetchesTheCountryListAgain() throws Exception {
        // Empties the cached countries, so a country for ISD 91 can only come back through the
        // service's own fetch.
        GCApplication.session.setCountryList(new ArrayList<>());
        AppTestSupport.runIntentService(new Intent(app(), PromotionInfoService.class));
        AppTestSupport.waitFor("country list", () -> GCApplication.session.getCountryByIsdCode(91) != null);
        assertNotNull(GCApplication.session.getCountry());
    }
}
