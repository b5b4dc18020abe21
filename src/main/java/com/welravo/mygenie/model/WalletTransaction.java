/*
 * Wallet history row read from JSON, keyed by the field annotations. statusCode drives both a
 * color and a text: 0 is success, 1 in progress, 2 failed and 4 forfeited. Any other code is shown
 * in black with empty text.
 */
package com.welravo.mygenie.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.util.AppUtils;

import java.io.Serializable;

public class WalletTransaction implements Serializable {

    @SerializedName("wallet_hist_title")
    private String title;

    @SerializedName("wallet_hist_date")
    private String date;

    @SerializedName("wallet_hist_type")
    private String type;

    @SerializedName("wallet_hist_amount")
    private double amount;

    @SerializedName("wallet_hist_status_code")
    private int statusCode;

    public String getTitle() {
        return title;
    }

    /**
     * Formatting of the raw date string is left to AppUtils.formatDateTime.
     */
    public String getFormattedDate(Context context) {
        return AppUtils.formatDateTime(context, date);
    }

    /**
     * Codes 2 and 4 share the failed color even though their texts differ; colors come from the
     * resources of context.
     */
    public int getStatusColor(Context context) {
        int color;
        switch (statusCode) {
            case 0:
                color = context.getResources().getColor(R.color.transaction_success);
                break;
            case 2:
            case 4:
                color = context.getResources().getColor(R.color.transaction_failed);
                break;
            case 1:
                color = context.getResources().getColor(R.color.transaction_pending);
                break;
            default:
                color = context.getResources().getColor(R.color.black);
                break;
        }
        return color;
    }

    public String getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * True only for a non-empty type other than "Recharge", compared ignoring case; a null or
     * empty type gives false.
     */
    public boolean isNotRecharge() {
        return !TextUtils.isEmpty(type) && !getType().equalsIgnoreCase("Recharge");
    }

    /**
     * Reads strings from the application context rather than from a caller-supplied one, so it
     * needs no argument.
     */
    public String getStatusText() {
        switch (statusCode) {
            case 0:
                return GCApplication.getAppContext().getString(R.string.status_success);
            case 2:
                return GCApplication.getAppContext().getString(R.string.status_failed);
            case 4:
                return GCApplication.getAppContext().getString(R.string.status_forfeited);
            case 1:
                return GCApplication.getAppContext().getString(R.string.status_in_progress);
            default:
                return "";
        }
    }
}
