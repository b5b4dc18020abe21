/*
 * Checks rules without any screen: how a country resolves its recharge amount list for an
 * operator, how phone numbers are stripped to national digits, and which install rows the offer
 * database returns as due for a report. The database tests insert rows through one helper that
 * varies only the fields the queries filter on. They then compare the returned offer ids as a list
 * string. One test reaches the database helper by reflection to hold a read handle open across a
 * write.
 */
package com.welravo.mygenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.model.Offer;
import com.welravo.mygenie.util.PhoneUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the app rests on: recharge amounts per operator, number normalisation, and which installs
 * are due a report.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUpPhone();
    }

    @Test
    public void rechargeAmountsComeFromTheOperatorOrTheCountryDefault() {
        Country country = new Country();
        country.setIsdDialCode(91);
        // Entries are operator names and comma-separated amounts joined by double colons. The
        // second operator's single colon still yields its list, and an operator missing from the
        // string falls back to a default that depends on the dial code.
        country.setRechargeAmount("Airtel::10,20,50::Jio:20,50,100");
        assertEquals("10,20,50", country.getRechargeAmountFor("Airtel"));
        assertEquals("20,50,100", country.getRechargeAmountFor("Jio"));
        assertEquals("10,20,30,50", country.getRechargeAmountFor("Vodafone"));
        country.setRechargeAmount("Airtel::10,20,50::Jio::");
        // An operator whose amount part is empty also gets the default rather than an empty list.
        assertEquals("10,20,30,50", country.getRechargeAmountFor("Jio"));
        country.setRechargeAmount("");
        country.setIsdDialCode(44);
        // With no operator string and dial code 44, the default differs from the one for 91 by
        // adding 40.
        assertEquals("10,20,30,40,50", country.getRechargeAmountFor("Airtel"));
    }

    @Test
    public void numbersLoseTheirInternationalPrefixAndFormatting() {
        assertEquals("9876543210", PhoneUtils.normalizePhoneNumber("+919876543210", 91));
        assertEquals("9876543210", PhoneUtils.normalizePhoneNumber("00919876543210", 91));
        assertEquals("9876543210", PhoneUtils.normalizePhoneNumber("09876543210", 91));
        // A number with another country's code keeps that code and only loses the plus sign.
        assertEquals("449876543210", PhoneUtils.normalizePhoneNumber("+449876543210", 91));
        assertEquals("9876543210", PhoneUtils.normalizePhoneNumber("98765 432-10", 91));
        // Even a two-digit input comes back unchanged apart from the dropped plus.
        assertEquals("12", PhoneUtils.normalizePhoneNumber("+12", 91));
    }

    /**
     * Only status, report status, uninstall time, bucket id and the day-one flag vary; the title
     * and package name are built from the offer id so each row is distinct.
     */
    private void install(String offerId, int status, int reportStatus, long uninstallTime, int bucketId, int day1) {
        InstallRecord record = new InstallRecord(offerId, "T" + offerId, "com.example.app" + offerId, "store", 1L,
                bucketId, 0, 0, 0, 0, day1, 0, 0, 1, 0, 0, 0);
        record.setStatus(status);
        record.setReportStatus(reportStatus);
        record.setUninstallTimeStamp(uninstallTime);
        OfferDatabase.insertInstall(record, true);
    }

    private List<String> offerIds(List<InstallRecord> records) {
        List<String> ids = new ArrayList<>();
        for (InstallRecord record : records) {
            ids.add(record.getOfferId());
        }
        return ids;
    }

    @Test
    public void onlyInstalledKeptAndConfiguredInstallsAreDueAReport() {
        int complete = AppConstants.INSTALL_STATUS_COMPLETE;
        install("1", complete, AppConstants.REPORT_STATUS_PENDING, 0, 1, 1);
        install("2", AppConstants.INSTALL_STATUS_DEFAULT, AppConstants.REPORT_STATUS_PENDING, 0, 1, 1);
        install("3", complete, AppConstants.REPORT_STATUS_REPORTED, 0, 1, 1);
        install("4", complete, AppConstants.REPORT_STATUS_REPORTED, 5L, 1, 1);
        install("5", complete, AppConstants.REPORT_STATUS_REPORTED, 0, 0, 1);
        install("6", complete, AppConstants.REPORT_STATUS_REPORTED, 0, 1, 0);
        install("7", complete, AppConstants.STATUS_REJECTED, 0, 1, 1);

        // Only row 1 is complete and still pending, so it alone is reportable; row 2 has the
        // default install status and row 7 the rejected report status.
        assertEquals("[1]", offerIds(OfferDatabase.getReportableInstalls()).toString());
        // Tracing the rows, only row 3 qualifies: row 4 has an uninstall time, row 5 has bucket 0,
        // row 6 lacks the day-one flag, and row 1 is still pending rather than reported.
        assertEquals("[3]", offerIds(OfferDatabase.getPendingInstalls(OfferDatabase.installDay1Column,
                OfferDatabase.installDay1ReportStatusColumn)).toString());
    }

    @Test
    public void recordsComeBackAsSavedAndAWriteLeavesOtherQueriesTheirDatabase() throws Exception {
        // The private helper is read by reflection, and get(null) works because the field is
        // static, so the test holds the same database a background query would use.
        Field helper = OfferDatabase.class.getDeclaredField("helper");
        helper.setAccessible(true);
        // A readable handle kept open, as a query on another thread keeps it, must stay open while
        // this thread writes.
        SQLiteDatabase reading = ((SQLiteOpenHelper) helper.get(null)).getReadableDatabase();
        OfferDatabase.insertOffer(new Offer("201", "Bob's Puzzle", "Games", "", "", "", "", "store", 1, "",
                1, "", 5, true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertTrue(reading.isOpen());
        // A name containing an apostrophe comes back exactly as stored.
        assertEquals("Bob's Puzzle", OfferDatabase.getOffer("201").getAppName());

        // A query that fails answers an empty list.
        assertTrue(OfferDatabase.getPendingInstalls("No_Such_Column", OfferDatabase.installDay1ReportStatusColumn).isEmpty());
    }
}
