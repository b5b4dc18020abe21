/*
 * Per-country settings read from JSON, with each field's key given in its annotation: dial code,
 * currency, bonus amounts, operators and recharge amounts. getRechargeAmountFor decodes the packed
 * rechargeAmount string into an operator lookup. When that yields nothing,
 * getDefaultRechargeAmounts picks a built-in comma-separated list by isdDialCode. Plain getters
 * and setters cover the remaining fields.
 */
package com.welravo.mygenie.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Country implements Serializable{

    @SerializedName("countryid")
    public int countryId;

    @SerializedName("iso_alpha2")
    public String isoAlpha2;

    @SerializedName("name")
    public String name;

    @SerializedName("isd_dial_code")
    public int isdDialCode;

    @SerializedName("short_name")
    public String shortName;

    @SerializedName("currrency_symbol")
    public String currencySymbol;

    @SerializedName("currency_code")
    public String currencyCode;

    @SerializedName("min_recharge_amount")
    public double minRechargeAmount;

    @SerializedName("signup_bonus_amount")
    public double signupBonusAmount;

    @SerializedName("refer_signup_bonus")
    public double referSignupBonus;

    @SerializedName("refer_first_install")
    public double referFirstInstall;

    @SerializedName("refer_second_install")
    public double referSecondInstall;

    @SerializedName("list_mobile_operator")
    public String mobileOperatorList;

    /**
     * Packed operator-to-amounts text; getRechargeAmountFor describes its layout.
     */
    @SerializedName("recharge_amount")
    public String rechargeAmount;

    @SerializedName("currency")
    public String currency;

    @SerializedName("flag_image")
    public String flagImage;


    public int getIsdDialCode() {
        return isdDialCode;
    }


    public void setMinRechargeAmount(double minRechargeAmount) {
        this.minRechargeAmount = minRechargeAmount;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setIsoAlpha2(String isoAlpha2) {
        this.isoAlpha2 = isoAlpha2;
    }

    public String getIsoAlpha2() {
        return isoAlpha2;
    }

    public void setSignupBonusAmount(double signupBonusAmount) {
        this.signupBonusAmount = signupBonusAmount;
    }

    public void setIsdDialCode(int isdDialCode) {
        this.isdDialCode = isdDialCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setReferFirstInstall(double referFirstInstall) {
        this.referFirstInstall = referFirstInstall;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setReferSecondInstall(double referSecondInstall) {
        this.referSecondInstall = referSecondInstall;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public double getMinRechargeAmount() {
        return minRechargeAmount;
    }

    public void setReferSignupBonus(double referSignupBonus) {
        this.referSignupBonus = referSignupBonus;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getReferFirstInstall() {
        return referFirstInstall;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public double getReferSecondInstall() {
        return referSecondInstall;
    }

    public void setMobileOperatorList(String mobileOperatorList) {
        this.mobileOperatorList = mobileOperatorList;
    }

    public double getReferSignupBonus() {
        return referSignupBonus;
    }

    /**
     * Splits rechargeAmount on one or two colons and pairs the tokens in order: each even index is
     * an operator and the next token is its amounts. For "opA::10,20::opB::5,15" the tokens are
     * opA, 10,20, opB and 5,15, so opB gives "5,15". An unknown operator, an empty amount or an
     * empty rechargeAmount falls back to getDefaultRechargeAmounts.
     */
    public String getRechargeAmountFor(String mobileOperator) {
        if (!TextUtils.isEmpty(rechargeAmount)) {
            // The map is rebuilt on every call; nothing is cached between calls.
            Map<String, String> rechargeAmountMap = new HashMap<>();
            String[] array = rechargeAmount.split("::?", -1);
            // The -1 limit keeps a trailing empty amount, so the tokens come in pairs; each step
            // reads array[i+1].
            for (int i = 0; i < array.length; i=i+2) {
                // A repeated operator keeps its last amounts, because later puts replace earlier
                // ones.
                rechargeAmountMap.put(array[i], array[i+1]);
            }
            if (!TextUtils.isEmpty(rechargeAmountMap.get(mobileOperator))) {
                return rechargeAmountMap.get(mobileOperator);
            }
        }
        return getDefaultRechargeAmounts();
    }

    public String getMobileOperatorList() {
        return mobileOperatorList;
    }

    public void setRechargeAmount(String rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
    }

    /**
     * Returns a fixed comma-separated amount list chosen by isdDialCode; any code not listed,
     * including an unset 0, gets "10,20,30,40,50".
     */
    public String getDefaultRechargeAmounts() {
        switch (isdDialCode) {
            case 233:
                return "1,2,3,4,5";
            case 234:
                return "50,100,200,300,400,500";
            case 62:
                return  "5000,10000,25000,50000,100000";
            case 91:
                return  "10,20,30,50";
            case 27:
                return  "2,5,10,15";
            case 34:
                return  "5,10,15,20";
            case 66:
                return  "50,60,70,100,150,200";
            default:
                return "10,20,30,40,50";
        }
    }

    public void setFlagImage(String flagImage) {
        this.flagImage = flagImage;
    }

    public String getFlagImage() {
        return flagImage;
    }
}
