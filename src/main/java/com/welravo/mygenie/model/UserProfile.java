/*
 * User profile built from the JSON stored in the session, with each field read from the key in its
 * annotation. The five-argument constructor fills only the token, device, operator and OS details,
 * leaving identity and wallet fields to setters. getName and getEmail strip the text "null" from
 * non-empty values; every other getter returns its field unchanged.
 */
package com.welravo.mygenie.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserProfile implements Serializable {

    @SerializedName("mobile_number")
    protected String mobileNumber;

    @SerializedName("isd_dial_code")
    protected int isdDialCode;

    @SerializedName("country_name")
    protected String countryName;

    @SerializedName("wallet_balance")
    protected double walletBalance;

    @SerializedName("name")
    protected String name;

    @SerializedName("email")
    protected String email;

    @SerializedName("gender")
    protected String gender;

    /**
     * Starts as "0" rather than null, so a profile made with either constructor has a non-null
     * date until setDateOfBirth or incoming data replaces it.
     */
    @SerializedName("date_of_birth")
    protected String dateOfBirth = "0";

    @SerializedName("marital_status")
    protected int maritalStatus;

    @SerializedName("occupation")
    protected int occupation;

    @SerializedName("earning")
    protected int earning;

    @SerializedName("referral_code")
    protected String referralCode;

    @SerializedName("fcm_token_id")
    protected String fcmTokenId;

    @SerializedName("device_imei")
    protected String deviceImei;

    @SerializedName("os_version")
    protected String osVersion;

    @SerializedName("mobile_operator_code")
    protected int mobileOperatorCode;

    @SerializedName("mobile_operator_name")
    protected String mobileOperatorName;

    @SerializedName("user_id")
    protected String userId;

    public UserProfile() {
    }

    /**
     * Fills only the token, device, operator and OS fields; name, email, country, balance and the
     * other int fields keep their defaults, and dateOfBirth stays "0".
     */
    public UserProfile(String fcmTokenId, String deviceImei, int mobileOperatorCode, String mobileOperatorName, String osVersion) {
        this.fcmTokenId = fcmTokenId;
        this.deviceImei = deviceImei;
        this.osVersion = osVersion;
        this.mobileOperatorCode = mobileOperatorCode;
        this.mobileOperatorName = mobileOperatorName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setFcmTokenId(String fcmTokenId) {
        this.fcmTokenId = fcmTokenId;
    }

    public void setWalletBalance(double walletBalance) {
        this.walletBalance = walletBalance;
    }

    public void setIsdDialCode(int isdDialCode) {
        this.isdDialCode = isdDialCode;
    }

    public String getFcmTokenId() {
        return fcmTokenId;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setMaritalStatus(int maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getDeviceImei() {
        return deviceImei;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOccupation(int occupation) {
        this.occupation = occupation;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEarning(int earning) {
        this.earning = earning;
    }

    public int getIsdDialCode() {
        return isdDialCode;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getMobileOperatorCode() {
        return mobileOperatorCode;
    }

    public String getMobileOperatorName() {
        return mobileOperatorName;
    }

    public double getWalletBalance() {
        return walletBalance;
    }


    /**
     * A null or empty name is returned as it is; otherwise every occurrence of "null", anywhere in
     * the string, is removed, so "nullAb null" becomes "Ab ".
     */
    public String getName() {
        return TextUtils.isEmpty(name) ? name : name.replaceAll("null", "");
    }

    public String getEmail() {
        return TextUtils.isEmpty(email) ? email : email.replaceAll("null", "");
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public int getMaritalStatus() {
        return maritalStatus;
    }

    public int getOccupation() {
        return occupation;
    }

    public int getEarning() {
        return earning;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getUserId() {
        return userId;
    }
}
