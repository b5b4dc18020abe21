/*
 * One row of the install history table: an offer the user clicked, its transaction, the package
 * to install, the click and install times, the install and report statuses and the incentives
 * (days, amounts, data usage) with their own report statuses. Each field is one column.
 */
package com.welravo.mygenie.model;

import com.welravo.mygenie.AppConstants;

/**
 * Plain holder of one row. Callers change status, timestamps or report statuses through the
 * setters and then write the record back, as PackageChangeReceiver does with
 * OfferDatabase.updateInstall. The identity, offer, bucket and incentive fields have no setters
 * and keep the values given at construction.
 */
public class InstallRecord {
    private String offerId;
    private String transId;
    private String packageName;
    private String playStoreUrl;
    /**
     * Click time as given by the caller when the record is built; it never changes afterwards.
     */
    private long clickTimeStamp;
    /**
     * Milliseconds of the install; 0 for a new click until a package-added broadcast for this
     * package sets it.
     */
    private long completeTimeStamp;
    /**
     * A new click starts at INSTALL_STATUS_DEFAULT; PackageChangeReceiver sets
     * INSTALL_STATUS_COMPLETE on the first add of the package and leaves a complete record alone
     * on later adds.
     */
    private int status;
    private int type;
    /**
     * Status of the install report itself; REPORT_STATUS_PENDING for a new click.
     */
    private int reportStatus;
    /**
     * Milliseconds of the removal; 0 for a new click until a package-removed broadcast for this
     * package sets it, and each later removal overwrites it.
     */
    private long uninstallTimeStamp;
    private int bucketId;
    private double amountEarnUpto;
    private double bucket1;
    private double bucket2;
    private double bucket3;
    /**
     * The three day fields live in the columns that AppAlarmReceiver pairs with each day's report
     * status column to find installs due a B21, B22 or B23 report.
     */
    private int day1;
    private int day2;
    private int day3;
    private double day1Amount;
    private double day2Amount;
    private double day3Amount;
    /**
     * Its column is paired the same way with the data usage report status column for report type
     * B3.
     */
    private double dataUsageRequired;
    /**
     * The four incentive report statuses start pending on a new click and are each changed on
     * their own through their setters.
     */
    private int day1ReportStatus;
    private int day2ReportStatus;
    private int day3ReportStatus;
    private int dataUsageReportStatus;

    /**
     * Full constructor, one argument per field in declaration order; used when every value,
     * including statuses and timestamps, is already known.
     */
    public InstallRecord(String offerId,
                         String transId,
                         String packageName,
                         String playStoreUrl,
                         long clickTimeStamp,
                         long completeTimeStamp,
                         int status,
                         int type,
                         int reportStatus,
                         long uninstallTimeStamp,
                         int bucketId,
                         double amountEarnUpto,
                         double bucket1,
                         double bucket2,
                         double bucket3,
                         int day1,
                         int day2,
                         int day3,
                         double day1Amount,
                         double day2Amount,
                         double day3Amount,
                         double dataUsageRequired,
                         int day1ReportStatus,
                         int day2ReportStatus,
                         int day3ReportStatus,
                         int dataUsageReportStatus) {
        this.offerId = offerId;
        this.transId = transId;
        this.packageName = packageName;
        this.playStoreUrl = playStoreUrl;
        this.clickTimeStamp = clickTimeStamp;
        this.completeTimeStamp = completeTimeStamp;
        this.status = status;
        this.type = type;
        this.reportStatus = reportStatus;
        this.uninstallTimeStamp = uninstallTimeStamp;
        this.bucketId = bucketId;
        this.amountEarnUpto = amountEarnUpto;
        this.bucket1 = bucket1;
        this.bucket2 = bucket2;
        this.bucket3 = bucket3;
        this.day1 = day1;
        this.day2 = day2;
        this.day3 = day3;
        this.day1Amount = day1Amount;
        this.day2Amount = day2Amount;
        this.day3Amount = day3Amount;
        this.dataUsageRequired = dataUsageRequired;
        this.day1ReportStatus = day1ReportStatus;
        this.day2ReportStatus = day2ReportStatus;
        this.day3ReportStatus = day3ReportStatus;
        this.dataUsageReportStatus = dataUsageReportStatus;
    }

    /**
     * A new click: not installed yet, every report pending.
     */
    public InstallRecord(String offerId,
                         String transId,
                         String packageName,
                         String playStoreUrl,
                         long clickTimeStamp,
                         int bucketId,
                         double amountEarnUpto,
                         double bucket1,
                         double bucket2,
                         double bucket3,
                         int day1,
                         int day2,
                         int day3,
                         double day1Amount,
                         double day2Amount,
                         double day3Amount,
                         double dataUsageRequired) {
        // Arguments map by position: completeTimeStamp and uninstallTimeStamp get 0, status and
        // type their defaults, and reportStatus plus the four incentive report statuses all get
        // REPORT_STATUS_PENDING. Reordering the full constructor's parameters would silently shift
        // these values.
        this(offerId, transId, packageName, playStoreUrl, clickTimeStamp, 0, AppConstants.INSTALL_STATUS_DEFAULT, AppConstants.INSTALL_TYPE_DEFAULT, AppConstants.REPORT_STATUS_PENDING, 0, bucketId, amountEarnUpto, bucket1, bucket2, bucket3, day1, day2, day3, day1Amount, day2Amount, day3Amount, dataUsageRequired, AppConstants.REPORT_STATUS_PENDING, AppConstants.REPORT_STATUS_PENDING, AppConstants.REPORT_STATUS_PENDING, AppConstants.REPORT_STATUS_PENDING);
    }

    public String getOfferId() {
        return offerId;
    }

    public String getTransId() {
        return transId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPlayStoreUrl() {
        return playStoreUrl;
    }

    public long getClickTimeStamp() {
        return clickTimeStamp;
    }

    public long getCompleteTimeStamp() {
        return completeTimeStamp;
    }

    /**
     * Set to the install time on the package-added broadcast; the change is only in memory until
     * the record is passed to OfferDatabase.updateInstall.
     */
    public void setCompleteTimeStamp(long completeTimeStamp) {
        this.completeTimeStamp = completeTimeStamp;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Changed only in memory; the database keeps the old status until the record is written back.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(int reportStatus) {
        this.reportStatus = reportStatus;
    }

    public long getUninstallTimeStamp() {
        return uninstallTimeStamp;
    }

    /**
     * Set to the removal time on the package-removed broadcast and saved through
     * OfferDatabase.updateInstall.
     */
    public void setUninstallTimeStamp(long uninstallTimeStamp) {
        this.uninstallTimeStamp = uninstallTimeStamp;
    }

    public int getBucketId() {
        return bucketId;
    }

    public double getAmountEarnUpto() {
        return amountEarnUpto;
    }

    public double getBucket1() {
        return bucket1;
    }

    public double getBucket2() {
        return bucket2;
    }

    public double getBucket3() {
        return bucket3;
    }

    public int getDay1() {
        return day1;
    }

    public int getDay2() {
        return day2;
    }

    public int getDay3() {
        return day3;
    }

    public double getDay1Amount() {
        return day1Amount;
    }

    public double getDay2Amount() {
        return day2Amount;
    }

    public double getDay3Amount() {
        return day3Amount;
    }

    public double getDataUsageRequired() {
        return dataUsageRequired;
    }

    public int getDay1ReportStatus() {
        return day1ReportStatus;
    }

    public void setDay1ReportStatus(int day1ReportStatus) {
        this.day1ReportStatus = day1ReportStatus;
    }

    public int getDay2ReportStatus() {
        return day2ReportStatus;
    }

    public void setDay2ReportStatus(int day2ReportStatus) {
        this.day2ReportStatus = day2ReportStatus;
    }

    public int getDay3ReportStatus() {
        return day3ReportStatus;
    }

    public void setDay3ReportStatus(int day3ReportStatus) {
        this.day3ReportStatus = day3ReportStatus;
    }

    public int getDataUsageReportStatus() {
        return dataUsageReportStatus;
    }

    public void setDataUsageReportStatus(int dataUsageReportStatus) {
        this.dataUsageReportStatus = dataUsageReportStatus;
    }
}
