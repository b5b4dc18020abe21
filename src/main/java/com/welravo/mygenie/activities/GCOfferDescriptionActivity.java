/*
 * Shows the details and payouts of one offer passed in as a serialized extra, and runs its install
 * flow when the install button is tapped. The tap reaches requestInstall, which posts the
 * encrypted offer id with Volley and hands the reply to handleOfferResponse. On acceptance, an
 * install offer's tracking URL is resolved on a background thread by OfferPageTask through
 * resolveRedirects, and trackOfferInstall then saves an InstallRecord and opens the link; a lead
 * offer opens its tracking URL directly. The offer, user and country loaded by initListeners, and
 * the views bound by initData, must exist before refreshOfferViews runs. offerLink, pendingUrl,
 * cookieManager and progressDialog carry state between these steps.
 */
package com.welravo.mygenie.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welravo.mygenie.AppConstants;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.activities.base.GCBaseActivity;
import com.welravo.mygenie.core.EncryptionHelper;
import com.welravo.mygenie.core.UserSessionManager;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.model.Offer;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.NetworkUtil;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.DialogUtils;
import com.welravo.mygenie.util.ImageUtils;
import com.welravo.mygenie.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GCOfferDescriptionActivity extends GCBaseActivity implements View.OnClickListener {

    private static String TAG = GCOfferDescriptionActivity.class.getSimpleName();
    /**
     * Key under which callers put the Offer; initListeners reads it back with getSerializable, so
     * the value must be an Offer or the cast fails.
     */
    public static String offerExtraKey = TAG + ".Offer";
    /**
     * Screen name reported in onStart.
     */
    private static final String OFFER_DESCRIPTION_TAG = GCApplication.appName + "_Offer_Description";

    /**
     * Tracking URL code from the last accepted install response; it is stored in the
     * InstallRecord.
     */
    private String offerLink = null;
    /**
     * Derived in initListeners from the offer's app store id; used to check whether the app is
     * already installed and saved in the InstallRecord.
     */
    private String packageName = null;
    /**
     * Tracking URL waiting to be opened. It is reset to "" once used, and trackOfferInstall only
     * falls back to it while it is non-empty.
     */
    private String pendingUrl = "";

    /**
     * offer, country and user stay null if initListeners fails; refreshOfferViews then hits a
     * NullPointerException and closes the screen.
     */
    private Offer offer;
    private Country country;
    private UserProfile user;

    private Context context;
    private Toolbar toolbar;
    /**
     * Shown when an install request is queued and dismissed on every outcome: response, Volley
     * error, error toasts or trackOfferInstall.
     */
    private ProgressDialog progressDialog;

    private TextView titleView, subTitleView, currencyView, amountView, earnView, customerSupportView,
            fullDescView, installInstructionView,
            bucket1View, bucket21View, bucket22View, bucket23View, bucket3View,
            bucket1AmountView, bucket21AmountView, bucket22AmountView, bucket23AmountView, bucket3AmountView;

    private ImageView logoView, newTagView;
    private Button installButton;
    private TableLayout bucketTable;
    /**
     * Row 1 holds the first or flat payout, rows 2 to 4 the day-based amounts, and row 5 the
     * data-usage payout. refreshOfferViews only ever hides rows, so a hidden row stays hidden
     * while this activity lives.
     */
    private TableRow bucketRow1, bucketRow2, bucketRow3, bucketRow4, bucketRow5;

    /**
     * Holds cookies set during redirect hops. As an instance field, it keeps them across repeated
     * install attempts on this screen.
     */
    private CookieManager cookieManager = new CookieManager();

    /**
     * Plural only above one: 3 gives the "days" string, while 1 and 0 both give "day".
     */
    private String getDayLabel(int dayCount) {
        return (dayCount > 1) ? getString(R.string.days) : getString(R.string.day);
    }

    /**
     * Called from the Volley success listener on the main thread. Code 0 means accepted, 306 shows
     * an error and logs out, and 59 means the download limit is reached. Any other code, a body
     * that is not valid JSON, or any exception while acting on it shows the generic error toast.
     */
    private void handleOfferResponse(String responseBody) {
        if (responseBody != null && StringUtils.isValidJson(responseBody)) {
            try {
                UserResponse userResponse = GCApplication.gson.fromJson(responseBody, UserResponse.class);
                if (userResponse.getResponseCode() == 0) {
                    // Runs before the tracking URL is checked, so the click count rises even when
                    // the URL turns out invalid.
                    updateClickCount(true);
                    refreshOfferViews();
                    if (StringUtils.isValidUrl(userResponse.getTrackingUrl())) {
                        offerLink = userResponse.getTrackingUrlCode();
                        pendingUrl = userResponse.getTrackingUrl();
                        // Install offers must resolve the redirect chain over the network, so it
                        // runs in an AsyncTask off the main thread. Lead offers pass null, and
                        // trackOfferInstall ignores its argument for them. Other types do nothing
                        // further.
                        switch (offer.getOfferType()) {
                            case INSTALL:
                                new OfferPageTask().execute(userResponse.getTrackingUrl());
                                break;
                            case LEAD:
                                trackOfferInstall(null);
                                break;
                            default:
                                break;
                        }
                    } else {
                        showGenericError();
                    }
                } else if (userResponse.getResponseCode() == 306) {
                    showGenericError();
                    GCApplication.settings.logout();
                } else if (userResponse.getResponseCode() == 59) {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Offer types other than INSTALL and LEAD get no toast here but are still
                    // deleted, and the screen still closes.
                    switch (offer.getOfferType()) {
                        case INSTALL:
                            Toast.makeText(context, getString(R.string.error_message_download_limit_reached_install),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case LEAD:
                            Toast.makeText(context, getString(R.string.error_message_download_limit_reached_lead),
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                    // Removes the offer from the local database before closing, since the server
                    // refuses further installs of it.
                    OfferDatabase.deleteOffer(offer.getOfferAdId());
                    finish();
                } else {
                    showGenericError();
                }
            } catch (Exception e) {
                showGenericError();
            }
        } else {
            showGenericError();
        }
    }

    /**
     * Receives the OfferPageTask result, or null for lead offers. A non-empty link saves a
     * RESOLVED record and opens that link. null with a pending tracking URL saves a TRACKING
     * record and opens the tracking URL. An empty string, or null with nothing pending, shows the
     * invalid-redirect toast. The record snapshots the offer's bucket amounts and days together
     * with the current time.
     */
    private void trackOfferInstall(String resolvedLink) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Lead offers only open the tracking URL; no install record is written for them.
        if (this.offer.getOfferType() == Offer.OfferType.LEAD) {
            GCApplication.settings.openUrl(this.pendingUrl, null, false);
            this.pendingUrl = "";
        } else {
            InstallRecord record = new InstallRecord(this.offer.getOfferAdId(), offerLink, packageName,
                    offer.getAppStoreId(), System.currentTimeMillis(), offer.getBucketId(), offer.getEarnUpto(),
                    offer.getCpiUserFirstBucket(), offer.getCpiUserSecondBucket(), offer.getCpiUserThirdBucket(),
                    offer.getFirstDay(), offer.getSecondDay(), offer.getThirdDay(),
                    offer.getFirstAmount(), offer.getSecondAmount(), offer.getThirdAmount(),
                    offer.getAppDataUsage());
            if (!TextUtils.isEmpty(resolvedLink)) {
                record.setType(AppConstants.LINK_TYPE_RESOLVED);
                // The link opens only when the insert reports a positive result; a failed insert
                // leaves the user on this screen with no message.
                if (OfferDatabase.insertInstall(record, true) > 0) {
                    GCApplication.settings.openUrl(resolvedLink, null, false);
                }
            } else {
                // resolveRedirects returns null on network errors or non-store endings, so the raw
                // tracking URL is used instead. The "" left by an exception in fetchPage falls to
                // the error branch.
                if (resolvedLink == null && !pendingUrl.isEmpty()) {
                    record.setType(AppConstants.LINK_TYPE_TRACKING);
                    if (OfferDatabase.insertInstall(record, true) > 0) {
                        GCApplication.settings.openUrl(this.pendingUrl, null, false);
                    }
                    // Cleared even when the insert fails, so a second tap needs a fresh server
                    // response.
                    this.pendingUrl = "";
                } else {
                    showInvalidRedirectError();
                }
            }
        }
    }

    /**
     * hitServer is true only after the server accepts an install request. Then displayOrder, used
     * as the click count in support mail, goes up by one. Every call clears the enabled flag that
     * drives the "new" tag and saves the offer. It runs again on back, up and destroy, so leaving
     * the screen also marks the offer as seen. Without a loaded offer there is nothing to save.
     */
    private void updateClickCount(boolean hitServer) {
        if (offer == null) return;
        if (hitServer) offer.setDisplayOrder(offer.getDisplayOrder() + 1);
        if (offer.isEnabled()) offer.setEnabled(false);
        OfferDatabase.updateOffer(offer);
    }

    /**
     * doInBackground runs resolveRedirects with method 1, a GET, on a worker thread. onPostExecute
     * then passes the result to trackOfferInstall on the main thread. Cancellation shows the
     * invalid-redirect toast instead.
     */
    private class OfferPageTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return fetchPage(params);
        }

        protected String fetchPage(String... params) {
            // Starts as "" so that an exception thrown out of resolveRedirects gives "", which
            // trackOfferInstall treats differently from null.
            String redirectUri = "";
            try {
                redirectUri = resolveRedirects(params[0], 1);
            } catch (Exception e) {
            }
            return redirectUri;
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result) {
            super.onPostExecute(result);
            trackOfferInstall(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showInvalidRedirectError();
        }
    }

    /**
     * The image load runs on the calling thread. runOnUiThread then runs the Runnable at once,
     * because onResume and the Volley listener already run on the main thread, so the
     * NullPointerException catch also covers the view updates. A missing offer or country
     * therefore ends in the error toast and finish.
     */
    private void refreshOfferViews() {
        try {
            ImageUtils.loadImageFromUrl(context, logoView, R.drawable.ic_default_app_icon,
                    R.drawable.ic_default_app_icon, false, offer.getAppLogo());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (offer != null) {
                        // The rounded per-country payout drives both the amount text and the
                        // text-size steps below.
                        String amount = AppUtils.roundToTwoDecimals(offer.getListCpiUserPerCountry());
                        String currency = country.getCurrencySymbol();
                        float amountTextSize = AppUtils.pxToDp(context, context.getResources().
                                getDimension(R.dimen.card_amount_text));
                        float currencyTextSize = AppUtils.pxToDp(context, context.getResources().
                                getDimension(R.dimen.card_currency_text));

                        if (offer.isEnabled()) { // offer not opened yet
                            newTagView.setVisibility(View.VISIBLE);
                        } else {
                            newTagView.setVisibility(View.GONE);
                        }

                        titleView.setText("" + offer.getAppName());
                        titleView.setSelected(true);
                        subTitleView.setText("" + offer.getCategory());
                        fullDescView.setText("" + offer.getAppLongDesc());
                        installInstructionView.setText("" + offer.getInstallInstruction());

                        // The longer "earn upto" label is drawn 2 dp smaller than the plain "earn"
                        // label.
                        if (offer.getEarnUpto() > 0) {
                            earnView.setTextSize(AppUtils.pxToDp(context, context.getResources().
                                    getDimension(R.dimen.card_earn_text)) - 2);
                            earnView.setText(context.getString(R.string.label_earn_upto));
                        } else {
                            earnView.setTextSize(AppUtils.pxToDp(context, context.getResources().
                                    getDimension(R.dimen.card_earn_text)));
                            earnView.setText(context.getString(R.string.label_earn));
                        }

                        // The bucket table is filled only for install offers with at least one
                        // positive bucket. An install offer without buckets shows row 1 with the
                        // list payout, and any other offer type hides the whole table.
                        if ((offer.getCpiUserFirstBucket() > 0 || offer.getCpiUserSecondBucket() > 0 ||
                                offer.getCpiUserThirdBucket() > 0)
                                && offer.getOfferType() == Offer.OfferType.INSTALL) {

                            bucket1View.setText(getString(R.string.message_bucket1));
                            if (offer.getCpiUserFirstBucket() > 0) {
                                // The currency string is passed through Html.fromHtml because it
                                // may hold an HTML entity. The resulting text is concatenated as
                                // plain text.
                                bucket1AmountView.setText(Html.fromHtml(currency) + " "
                                        + AppUtils.roundToTwoDecimals(offer.getCpiUserFirstBucket()));
                            } else {
                                bucket1AmountView.setVisibility(View.GONE);
                            }

                            // The second bucket splits into up to three day-based rows, and each
                            // row is hidden when its amount is zero or less. For example, firstDay
                            // 3 with a positive firstAmount gives the bucket21 text followed by
                            // "3", the "days" label and the "and get" text.
                            if (offer.getCpiUserSecondBucket() > 0) {
                                if (offer.getFirstAmount() > 0) {
                                    bucket21View.setText(getString(R.string.message_bucket21) + " "
                                            + offer.getFirstDay() + " " + getDayLabel(offer.getFirstDay()) + " "
                                            + getString(R.string.and_get));
                                    bucket21AmountView.setText(Html.fromHtml(currency) + " "
                                            + AppUtils.roundToTwoDecimals(offer.getFirstAmount()));
                                } else {
                                    bucketRow2.setVisibility(View.GONE);
                                }

                                if (offer.getSecondAmount() > 0) {
                                    bucket22View.setText(getString(R.string.message_bucket22) + " "
                                            + offer.getSecondDay() + " " + getDayLabel(offer.getSecondDay()) + " "
                                            + getString(R.string.and_get));
                                    bucket22AmountView.setText(Html.fromHtml(currency) + " "
                                            + AppUtils.roundToTwoDecimals(offer.getSecondAmount()));
                                } else {
                                    bucketRow3.setVisibility(View.GONE);
                                }

                                if (offer.getThirdAmount() > 0) {
                                    bucket23View.setText(getString(R.string.message_bucket23) + " "
                                            + offer.getThirdDay() + " " + getDayLabel(offer.getThirdDay()) + " "
                                            + getString(R.string.and_get));
                                    bucket23AmountView.setText(Html.fromHtml(currency) + " "
                                            + AppUtils.roundToTwoDecimals(offer.getThirdAmount()));
                                } else {
                                    bucketRow4.setVisibility(View.GONE);
                                }
                            } else {
                                bucketRow2.setVisibility(View.GONE);
                                bucketRow3.setVisibility(View.GONE);
                                bucketRow4.setVisibility(View.GONE);
                            }

                            // The data-usage row names the offer's data amount in MB with the
                            // third bucket payout.
                            if (offer.getCpiUserThirdBucket() > 0) {
                                bucket3View.setText(getString(R.string.message_bucket3)
                                        + " " + AppUtils.formatAmountText(offer.getAppDataUsage())
                                        + " " + getString(R.string.data_mb) + " " + getString(R.string.of_data)
                                        + " " + getString(R.string.and_get));
                                bucket3AmountView.setText(Html.fromHtml(currency) + " "
                                        + AppUtils.roundToTwoDecimals(offer.getCpiUserThirdBucket()));
                            } else {
                                bucketRow5.setVisibility(View.GONE);
                            }
                        } else {
                            if (offer.getOfferType() == Offer.OfferType.INSTALL) {
                                bucket1View.setText(getString(R.string.message_bucket1));
                                if (offer.getListCpiUserPerCountry() > 0) {
                                    bucket1AmountView.setText(Html.fromHtml(currency) + " "
                                            + AppUtils.roundToTwoDecimals(offer.getListCpiUserPerCountry()));
                                }
                                bucketRow2.setVisibility(View.GONE);
                                bucketRow3.setVisibility(View.GONE);
                                bucketRow4.setVisibility(View.GONE);
                                bucketRow5.setVisibility(View.GONE);
                            } else {
                                bucketTable.setVisibility(View.GONE);
                            }
                        }

                        // Shrinks the payout text as the string grows. "12.50" (length 5, has a
                        // dot) loses 8 dp, "10000" loses 7, "1.50" loses 7, "1250" loses 6, "125"
                        // loses 3, and "12" keeps the base size.
                        if (amount.length() >= 5) {
                            if (amount.contains(".")) {
                                amountView.setTextSize(amountTextSize - (amount.length() + 3));
                                currencyView.setTextSize(currencyTextSize - (amount.length() + 3));
                            } else {
                                amountView.setTextSize(amountTextSize - (amount.length() + 2));
                                currencyView.setTextSize(currencyTextSize - (amount.length() + 2));
                            }
                        } else if (amount.length() >= 4) {
                            if (amount.contains(".")) {
                                amountView.setTextSize(amountTextSize - 7);
                                currencyView.setTextSize(currencyTextSize - 7);
                            } else {
                                amountView.setTextSize(amountTextSize - 6);
                                currencyView.setTextSize(currencyTextSize - 6);
                            }
                        } else if (amount.length() >= 3) {
                            amountView.setTextSize(amountTextSize - 3);
                            currencyView.setTextSize(currencyTextSize - 3);
                        } else {
                            amountView.setTextSize(amountTextSize);
                            currencyView.setTextSize(currencyTextSize);
                        }

                        // Length is taken on the raw currency string before HTML decoding, so an
                        // entity counts as several characters. getTextSize returns pixels, so the
                        // value is converted back to dp before taking 4 more off.
                        if (currency.length() > 1) {
                            amountView.setTextSize(AppUtils.pxToDp(context, amountView.getTextSize()) - 4);
                            currencyView.setTextSize(AppUtils.pxToDp(context, currencyView.getTextSize()) - 4);
                        }

                        currencyView.setText("" + Html.fromHtml(currency));
                        amountView.setText("" + amount);

                        // An app that is already installed cannot be offered again, so the button
                        // is disabled. Because onResume calls this method, returning from the
                        // store updates the button.
                        if (AppUtils.isPackageInstalled(context, packageName)) {
                            installButton.setText(getString(R.string.install_disabled));
                            installButton.setTextColor(getResources().getColor(R.color.white));
                            installButton.setEnabled(false);
                        } else {
                            installButton.setText("" + offer.getOfferSubtypeLabel(context));
                            installButton.setTextColor(getResources().getColor(R.color.white));
                            installButton.setEnabled(true);
                        }
                    }
                }
            });
        } catch (NullPointerException e) {
            showGenericError();
            finish();
        }
    }

    /**
     * The offer id is prefixed with "offerid_", encrypted and hex-encoded. If encryption throws,
     * the request is still sent without that parameter. The login headers and common parameters
     * are supplied when Volley builds the request, not here.
     */
    private void requestInstall() {
        final HashMap<String, String> params = new HashMap<>();
        try {
            params.put("offer_ad_id",
                    EncryptionHelper.toHex(new EncryptionHelper(context).encrypt("offerid_" + offer.getOfferAdId())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("GAID", GCApplication.deviceInfo);

        String url = getString(R.string.base_url) + getString(R.string.request_install_application);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handleOfferResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showGenericError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return GCApplication.settings.getLoginParams();
            }

            @Override
            public Map<String, String> getParams() {
                AppUtils.addCommonParams(params);
                return params;
            }
        };
        request.setShouldCache(false);
        // 20 s timeout and one retry, which waits 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        RequestManager.getInstance().addRequest(request);
        // The dialog is shown after the request is queued; each listener dismisses it.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Dismissal is guarded because it can throw once the activity's window is gone, and the toast
     * must still show.
     */
    private void showGenericError() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
    }

    private void showInvalidRedirectError() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(context, getString(R.string.error_message_invalid_redirection), Toast.LENGTH_LONG).show();
    }

    /**
     * Follows a tracking URL hop by hop until it reaches a Play Store link, and returns that link.
     * It returns null for a 200 that is not a store link, for any other status, or for any IO
     * failure, and returns "" for null input. method 1 selects GET and any other value POST. Each
     * 3xx hop recurses with the Location header.
     */
    public String resolveRedirects(String requestedUrl, int method) {
        String urlString = requestedUrl == null ? "" : requestedUrl;

        if (requestedUrl != null) {
            // normally, 3xx is redirect
            HttpURLConnection conn = null;
            InputStream stream = null;
            try {
                // Spaces are stripped because the URL constructor would otherwise keep them and
                // the request would go to the wrong path.
                URL url = new URL(urlString.replaceAll(" ", ""));
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setRequestMethod(method == 1 ? "GET" : "POST");
                conn.setRequestProperty("User-Agent", com.welravo.mygenie.network.AppConstants.userAgent);
                conn.setUseCaches(false);
                // HttpURLConnection follows redirects within one protocol by itself, so the 3xx
                // codes seen here are mostly http/https switches. For a 200, getURL gives the
                // address after any automatic hops.
                conn.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                // Every stored cookie is sent on every hop, joined with ";", whatever host issued
                // it.
                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }
                // Reading the content length makes the connection send the request; the status
                // checks below read that same response.
                conn.getContentLength();
                conn.getErrorStream();
                // Codes 300 to 308 inclusive are treated as redirects.
                if (conn.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE
                        && conn.getResponseCode() <= 308) {
                    urlString = conn.getHeaderField("Location");
                    Map<String, List<String>> connCookies = conn.getHeaderFields();
                    List<String> cookiesHeader = connCookies.get("Set-Cookie");
                    if (cookiesHeader != null) {
                        for (String cookie : cookiesHeader) {
                            // Only the first cookie that HttpCookie.parse returns from each
                            // Set-Cookie header is kept, stored with no URI.
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }
                    conn.disconnect();
                    if (StringUtils.isPlayStoreLink(urlString)) {
                        return urlString;
                    } else {
                        return resolveRedirects(urlString, method);
                    }
                } else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    urlString = conn.getURL().toString();
                    conn.disconnect();
                    if (StringUtils.isPlayStoreLink(urlString)) {
                        return urlString;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return null;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return urlString;
    }

    @Override
    protected void initViews() {
        // Replaces the shared GCApplication.settings with a session manager bound to this
        // activity, then sets up the toolbar, up arrow and processing dialog.
        context = this;
        GCApplication.settings = new UserSessionManager(context);
        toolbar = setupToolbar(); // setup toolbar
        getSupportActionBar().setTitle(getString(R.string.label_offer)); // set toolbar title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // add back arrow to toolbar
        progressDialog = DialogUtils.showProgressDialog(this, getString(R.string.message_alert_processing));
    }

    @Override
    protected void initData() {
        // Binds every view that refreshOfferViews updates, so this must run before that method.
        titleView = (TextView) findViewById(R.id.tv_offer_desc_title);
        subTitleView = (TextView) findViewById(R.id.tv_offer_desc_sub_title);
        fullDescView = (TextView) findViewById(R.id.tv_offer_desc_full_desc);
        currencyView = (TextView) findViewById(R.id.tv_offer_desc_currency);
        amountView = (TextView) findViewById(R.id.tv_offer_desc_amount);
        customerSupportView = (TextView) findViewById(R.id.tv_offer_desc_customer_support);
        installInstructionView = (TextView) findViewById(R.id.tv_offer_desc_install_instruction);
        earnView = (TextView) findViewById(R.id.tv_offer_desc_earn);
        logoView = (ImageView) findViewById(R.id.img_offer_desc_logo);
        newTagView = (ImageView) findViewById(R.id.img_offer_desc_new_tag);
        installButton = (Button) findViewById(R.id.btn_offer_desc_install);

        bucket1View = (TextView) findViewById(R.id.tv_offer_desc_install_bucket1);
        bucket21View = (TextView) findViewById(R.id.tv_offer_desc_install_bucket21);
        bucket22View = (TextView) findViewById(R.id.tv_offer_desc_install_bucket22);
        bucket23View = (TextView) findViewById(R.id.tv_offer_desc_install_bucket23);
        bucket3View = (TextView) findViewById(R.id.tv_offer_desc_install_bucket3);

        bucket1AmountView = (TextView) findViewById(R.id.tv_offer_desc_install_bucket1_amount);
        bucket21AmountView = (TextView) findViewById(R.id.tv_offer_desc_install_bucket21_amount);
        bucket22AmountView = (TextView) findViewById(R.id.tv_offer_desc_install_bucket22_amount);
        bucket23AmountView = (TextView) findViewById(R.id.tv_offer_desc_install_bucket23_amount);
        bucket3AmountView = (TextView) findViewById(R.id.tv_offer_desc_install_bucket3_amount);
        bucketTable = (TableLayout) findViewById(R.id.table_offer_desc_install_bucket);
        bucketRow1 = (TableRow) findViewById(R.id.tr_offer_desc_install_bucket_row1);
        bucketRow2 = (TableRow) findViewById(R.id.tr_offer_desc_install_bucket_row2);
        bucketRow3 = (TableRow) findViewById(R.id.tr_offer_desc_install_bucket_row3);
        bucketRow4 = (TableRow) findViewById(R.id.tr_offer_desc_install_bucket_row4);
        bucketRow5 = (TableRow) findViewById(R.id.tr_offer_desc_install_bucket_row5);

        customerSupportView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Both the install button and the underlined support link route to onClick, which tells
        // them apart by view id.
        installButton.setOnClickListener(this);
        customerSupportView.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {
        // Loads the user, country and offer only when checkAndLogout returns false. A non-Offer
        // extra shows an error and re-runs checkAndLogout. Missing extras or profile data are only
        // logged, which leaves offer null for refreshOfferViews to handle.
        if (!GCApplication.settings.checkAndLogout()) {
            try {
                user = GCApplication.settings.getUserProfile();
                country = GCApplication.session.getCountry();

                // Runs before the offer is read, so a null user or country also leaves offer
                // unset.
                setWalletBalance(country.getCurrencySymbol(), user.getWalletBalance());

                offer = (Offer) getIntent().getExtras().getSerializable(offerExtraKey);
                packageName = AppUtils.extractIdParam(offer.getAppStoreId());
            } catch (ClassCastException e) {
                e.printStackTrace();
                Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG)
                        .show();
                GCApplication.settings.checkAndLogout();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_offer_desc;
    }

    @Override
    public void onBackPressed() {
        updateClickCount(false);
        super.onBackPressed();
    }

    /**
     * Runs the switch at once on the main thread. Any exception, such as a null user while
     * building the support mail, is swallowed without a message.
     */
    @Override
    public void onClick(View v) {
        try {
            final int viewId = v.getId();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (viewId) {
                        case R.id.tv_offer_desc_customer_support: // customer support
                            // The support mail carries offer id, name, click count (displayOrder),
                            // app version, user name, phone, email, country and OS version, ending
                            // with an empty query line for the user to fill.
                            GCApplication.settings.sendEmail(
                                    AppUtils.capitalize(getString(R.string.offer_install_customer_support)),
                                    true,
                                    getString(R.string.support_mail_subject),
                                    getString(R.string.support_do_not_delete) + "\n"
                                            + getString(R.string.support_offer_details) + "\n"
                                            + getString(R.string.support_offer_id) + " : "
                                            + offer.getOfferAdId() + "\n"
                                            + getString(R.string.support_offer_Name) + " : "
                                            + offer.getAppName() + "\n"
                                            + getString(R.string.support_offer_click_count) + " : "
                                            + offer.getDisplayOrder() + "\n"
                                            + getString(R.string.app_version) + " : "
                                            + AppUtils.getAppVersionName(getApplicationContext()) + "\n\n"
                                            + getString(R.string.support_user_details) + "\n"
                                            + getString(R.string.name) + " : " + user.getName() + "\n"
                                            + getString(R.string.mobile_number) + " : +"
                                            + user.getIsdDialCode() + user.getMobileNumber() + "\n"
                                            + getString(R.string.email) + " : " + user.getEmail() + "\n"
                                            + getString(R.string.county) + " : " + country.getName() + "\n"
                                            + getString(R.string.os_version) + " : "
                                            + AppUtils.getOsVersion() + "\n\n"
                                            + getString(R.string.support_offer_query) + " : ",
                                    getString(R.string.offer_install_terms2));
                            break;
                        case R.id.btn_offer_desc_install:
                            // The network is checked before queuing the request; offline taps only
                            // show a toast and send nothing.
                            if (NetworkUtil.isNetworkAvailable(context)) {
                                try {
                                    requestInstall();
                                } catch (ClassCastException e) {
                                    Toast.makeText(context,
                                            getString(R.string.error_message_went_wrong),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context,
                                        getString(R.string.error_message_internet_unavailable),
                                        Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the toolbar shows no menu entries.
        return true;
    }

    @Override
    protected void onDestroy() {
        updateClickCount(false);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here
        int id = item.getItemId();

        // The up arrow marks the offer as seen and closes the screen, then still passes the item
        // to the superclass.
        if (id == android.R.id.home) {
            updateClickCount(false);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Redraws on every resume, so the install button reflects installs made while the user was
        // away.
        super.onResume();
        AppUtils.hideKeyboard(this);
        refreshOfferViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The screen view is only reported when checkAndLogout returns false; a null session
            // is logged instead of crashing onStart.
            if (!GCApplication.settings.checkAndLogout()) {
                GCApplication.sendScreenView(OFFER_DESCRIPTION_TAG);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onWalletClicked() {
        // Clears the task and restarts the main activity as its root, asking it to open tab 2
        // through ARG_DEFAULT_TAB.
        Intent intent = Intent.makeRestartActivityTask(
                new Intent(getApplicationContext(), GCMainActivity.class).getComponent());
        intent.putExtra("ARG_DEFAULT_TAB", 2);
        GCApplication.settings.launchActivity(intent, false, true);
    }
}
