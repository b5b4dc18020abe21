package com.welravo.mygenie.model;

import com.google.a.a.c;

import java.io.Serializable;
import java.util.List;

public class UserResponse implements Serializable {
    @c(a = "responseCode")
    protected int responseCode;
    @c(a = "updateCode")
    protected int updateCode;
    @c(a = "message-id")
    protected String messageId;
    @c(a = "firsttimeuser")
    protected boolean firstTimeUser;
    @c(a = "trackingUrl")
    protected String trackingUrl;
    @c(a = "trackingUrlCode")
    protected String trackingUrlCode;
    @c(a = "UserDetails")
    protected UserProfile userDetails;
    @c(a = "offers")
    protected List<Offer> offers;
    @c(a = "CountryDetails")
    protected List<Country> countryDetails;
    @c(a = "wallet_txn_hist")
    protected List<WalletTransaction> walletTxnHistory;
    @c(a = "user_profile_updated")
    protected boolean userProfileUpdated;
    @c(a = "backend_data_updated")
    protected boolean backendDataUpdated;

    /**
     * Callers treat 0 as success and 306 as an unauthenticated session that forces logout.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The only setter, so a parsed reply can carry a profile set in the app.
     */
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

    /**
     * May be null if the reply lacks "wallet_txn_hist"; callers passing it to addAll would then
     * throw.
     */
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
