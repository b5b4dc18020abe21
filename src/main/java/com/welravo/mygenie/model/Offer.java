/*
 * Offer entry read from JSON, keyed by the field annotations. It describes an app to promote: its
 * descriptions, store id, type and subtype codes, payout buckets and three day and amount fields.
 * getOfferType turns offerTypeId into the OfferType enum, and getOfferSubtypeLabel turns
 * offerSubtypeId into a localized button label; both fall back to install wording for codes they
 * do not list. enabled and displayOrder carry no key annotation and also have setters, so they can
 * change after construction. Every other field is read-only once built.
 */
package com.welravo.mygenie.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.welravo.mygenie.R;

import java.io.Serializable;

public class Offer implements Serializable {

    /**
     * Each ordinal is the numeric code minus one (REFERGENIE is code 2, BANNER is code 3); convert
     * codes only through getOfferType.
     */
    public enum OfferType {
        INSTALL, REFERGENIE, BANNER, LEAD
    }

    @SerializedName("offer_ad_id")
    private String offerAdId;

    @SerializedName("app_name")
    private String appName;

    @SerializedName("category")
    private String category;

    @SerializedName("app_short_desc")
    private String appShortDesc;

    @SerializedName("app_long_desc")
    private String appLongDesc;

    @SerializedName("app_logo")
    private String appLogo;

    @SerializedName("install_instruction")
    private String installInstruction;

    @SerializedName("app_store_id")
    private String appStoreId;

    @SerializedName("offer_type_id")
    private int offerTypeId;

    @SerializedName("type_desc")
    private String typeDesc;

    @SerializedName("offer_subtype_id")
    private int offerSubtypeId;

    @SerializedName("offer_subtype_desc")
    private String offerSubtypeDesc;

    /**
     * No key annotation; set by the constructor or by setEnabled.
     */
    private boolean enabled;

    @SerializedName("list_cpi_user_per_country")
    private double listCpiUserPerCountry;

    /**
     * No key annotation; set by the constructor or by setDisplayOrder.
     */
    private int displayOrder;

    @SerializedName("bucket_id")
    private int bucketId;

    @SerializedName("earn_upto")
    private double earnUpto;

    /**
     * The three cpi bucket values are stored side by side with bucketId; this class never chooses
     * which one applies.
     */
    @SerializedName("cpi_user_first_bucket")
    private double cpiUserFirstBucket;

    @SerializedName("cpi_user_second_bucket")
    private double cpiUserSecondBucket;

    @SerializedName("cpi_user_third_bucket")
    private double cpiUserThirdBucket;

    @SerializedName("day1")
    private int firstDay;

    @SerializedName("day2")
    private int secondDay;

    @SerializedName("day3")
    private int thirdDay;

    @SerializedName("amount1")
    private double firstAmount;

    @SerializedName("amount2")
    private double secondAmount;

    @SerializedName("amount3")
    private double thirdAmount;

    @SerializedName("app_data_usage")
    private  double appDataUsage;

    public Offer() {
    }

    /**
     * Argument order differs from field order: here listCpiUserPerCountry comes before enabled,
     * while the fields declare enabled first, so positional callers must follow this signature.
     */
    public Offer(String offerAdId, String appName, String category, String appShortDesc, String appLongDesc, String appLogo, String installInstruction, String appStoreId, int offerTypeId, String typeDesc, int offerSubtypeId, String offerSubtypeDesc, double listCpiUserPerCountry, boolean enabled, int displayOrder, int bucketId, double earnUpto, double cpiUserFirstBucket, double cpiUserSecondBucket, double cpiUserThirdBucket, int firstDay, int secondDay, int thirdDay, double firstAmount, double secondAmount, double thirdAmount, double appDataUsage) {
        this.offerAdId = offerAdId;
        this.appName = appName;
        this.category = category;
        this.appShortDesc = appShortDesc;
        this.appLongDesc = appLongDesc;
        this.appLogo = appLogo;
        this.installInstruction = installInstruction;
        this.appStoreId = appStoreId;
        this.offerTypeId = offerTypeId;
        this.typeDesc = typeDesc;
        this.offerSubtypeId = offerSubtypeId;
        this.offerSubtypeDesc = offerSubtypeDesc;
        this.enabled = enabled;
        this.listCpiUserPerCountry = listCpiUserPerCountry;
        this.displayOrder = displayOrder;
        this.bucketId = bucketId;
        this.earnUpto = earnUpto;
        this.cpiUserFirstBucket = cpiUserFirstBucket;
        this.cpiUserSecondBucket = cpiUserSecondBucket;
        this.cpiUserThirdBucket = cpiUserThirdBucket;
        this.firstDay = firstDay;
        this.secondDay = secondDay;
        this.thirdDay = thirdDay;
        this.firstAmount = firstAmount;
        this.secondAmount = secondAmount;
        this.thirdAmount = thirdAmount;
        this.appDataUsage = appDataUsage;
    }


    public double getAppDataUsage() {
        return appDataUsage;
    }

    /**
     * Starts at INSTALL and overrides it for codes 1 to 4: 1 gives INSTALL, 2 REFERGENIE, 3 BANNER
     * and 4 LEAD. Any other code, for example 0 or 7, stays INSTALL.
     */
    public OfferType getOfferType() {
        OfferType offerType = OfferType.INSTALL;
        switch (offerTypeId) {
            case 1:
                offerType = OfferType.INSTALL;
                break;
            case 3:
                offerType = OfferType.BANNER;
                break;
            case 2:
                offerType = OfferType.REFERGENIE;
                break;
            case 4:
                // This case has no break, but it ends the switch, so nothing falls through.
                offerType = OfferType.LEAD;
        }
        return offerType;
    }

    public String getInstallInstruction() {
        return installInstruction;
    }

    /**
     * Picks the button text for offerSubtypeId 1 through 13 from string resources, resolved
     * through context. Unknown codes, including 0, keep offer_sub_type_install, which case 2 also
     * returns; for example, subtype 3 gives offer_sub_type_install_and_register.
     */
    public String getOfferSubtypeLabel(Context context) {
        String buttonText = context.getString(R.string.offer_sub_type_install);
        switch (offerSubtypeId) {
            case 1:
                buttonText = context.getString(R.string.offer_sub_type_ok);
                break;
            case 2:
                buttonText = context.getString(R.string.offer_sub_type_install);
                break;
            case 3:
                buttonText = context.getString(R.string.offer_sub_type_install_and_register);
                break;
            case 4:
                buttonText = context.getString(R.string.offer_sub_type_register);
                break;
            case 5:
                buttonText = context.getString(R.string.offer_sub_type_click);
                break;
            case 6:
                buttonText = context.getString(R.string.offer_sub_type_visit);
                break;
            case 7:
                buttonText = context.getString(R.string.offer_sub_type_refer);
                break;
            case 8:
                buttonText = context.getString(R.string.offer_sub_type_refer_and_earn);
                break;
            case 9:
                buttonText = context.getString(R.string.offer_sub_type_buy);
                break;
            case 10:
                buttonText = context.getString(R.string.offer_sub_type_redeem);
                break;
            case 11:
                buttonText = context.getString(R.string.offer_sub_type_order);
                break;
            case 12:
                buttonText = context.getString(R.string.offer_sub_type_survey);
                break;
            case 13:
                buttonText = context.getString(R.string.offer_sub_type_subscribe);
                break;
        }
        return buttonText;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAppStoreId() {
        return appStoreId;
    }

    public String getOfferAdId() {
        return offerAdId;
    }

    public String getAppName() {
        return appName;
    }

    public String getCategory() {
        return category;
    }

    public String getAppShortDesc() {
        return appShortDesc;
    }

    public String getAppLongDesc() {
        return appLongDesc;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public double getListCpiUserPerCountry() {
        return listCpiUserPerCountry;
    }

    public int getOfferTypeId() {
        return offerTypeId;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public int getOfferSubtypeId() {
        return offerSubtypeId;
    }

    public String getOfferSubtypeDesc() {
        return offerSubtypeDesc;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public int getBucketId() {
        return bucketId;
    }

    public double getEarnUpto() {
        return earnUpto;
    }

    public double getCpiUserFirstBucket() {
        return cpiUserFirstBucket;
    }

    public double getCpiUserSecondBucket() {
        return cpiUserSecondBucket;
    }

    public double getCpiUserThirdBucket() {
        return cpiUserThirdBucket;
    }

    public int getFirstDay() {
        return firstDay;
    }

    public int getSecondDay() {
        return secondDay;
    }

    public int getThirdDay() {
        return thirdDay;
    }

    public double getFirstAmount() {
        return firstAmount;
    }

    public double getSecondAmount() {
        return secondAmount;
    }

    public double getThirdAmount() {
        return thirdAmount;
    }
}
