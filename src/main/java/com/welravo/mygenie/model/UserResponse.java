/*
 * Gson model for server replies. Each field's SerializedName gives its JSON key, and a key missing
 * from a reply leaves the field at its default of 0, false or null. Fields are read through
 * getters, and setUserDetails is the only setter. The history screen reads the response code, the
 * user details and the transaction history.
 */
package com.welravo.mygenie.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserResponse implements Serializable {
    /**
     * The history screen treats 0 as success and 306 as an unauthenticated user.
     */
    @SerializedName("responseCode")
    protected int responseCode;
    @SerializedName("updateCode")
    protected int updateCode;
    /**
     * This JSON key contains a hyphen, so it cannot match a Java field name and has to be named
     * explicitly.
     */
    @SerializedName("message-id")
    protected String messageId;
    @SerializedName("firsttimeuser")
    protected boolean firstTimeUser;
    @SerializedName("trackingUrl")
    protected String trackingUrl;
    @SerializedName("trackingUrlCode")
    protected String trackingUrlCode;
    @SerializedName("UserDetails")
    protected UserProfile userDetails;
    @SerializedName("offers")
    protected List<Offer> offers;
    @SerializedName("CountryDetails")
    protected List<Country> countryDetails;
    /**
     * Null when the reply has no wallet_txn_hist key.
     */
    @SerializedName("wallet_txn_hist")
    protected List<WalletTransaction> walletTxnHistory;
    @SerializedName("user_profile_updated")
    protected boolean userProfileUpdated;
    @SerializedName("backend_data_updated")
    protected boolean backendDataUpdated;

    public int getResponseCode() {
        return responseCode;
    }

    public void setUserDetails(UserProfile userDetails) {
        this.userDetails = userDetails;
    }

    public int getUpdateCode() {
        return updateCode;
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean isFirstTimeUser() {
        return firstTimeUser;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public String getTrackingUrlCode() {
        return trackingUrlCode;
    }

    public UserProfile getUserDetails() {
        return userDetails;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    public List<WalletTransaction> getWalletTxnHistory() {
        return walletTxnHistory;
    }

    public List<Country> getCountryDetails() {
        return countryDetails;
    }

    public boolean isUserProfileUpdated() {
        return userProfileUpdated;
    }

    public boolean isBackendDataUpdated() {
        return backendDataUpdated;
    }
}
