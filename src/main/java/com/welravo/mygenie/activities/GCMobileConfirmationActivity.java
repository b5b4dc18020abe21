/*
 * Runs the mobile-number step of sign-up: it fills a country spinner from the stored country list,
 * checks the typed number, asks the user to confirm it in the terms dialog, then posts an OTP
 * request. The number is sent encrypted with a timestamp, while the device and SIM details are
 * gathered into a UserProfile that is later joined to the server's answer. A code-0 answer stores
 * that answer in signupState, marks the OTP as sent and opens GCOtpVerificationActivityy; other
 * codes show a toast. The static acceptTermsCode and keyboardState carry state between this
 * screen, its dialog and the OTP screen.
 */
package com.welravo.mygenie.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.activities.base.GCBaseActivity;
import com.welravo.mygenie.core.EncryptionHelper;
import com.welravo.mygenie.core.UserSessionManager;
import com.welravo.mygenie.listeners.DialogClickListener;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.NetworkUtil;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.services.AppLoggingService;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.DialogUtils;
import com.welravo.mygenie.util.PhoneUtils;
import com.welravo.mygenie.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * First sign-up step: the user picks the country, enters the mobile number and accepts the terms,
 * then an OTP is requested and the OTP screen opens with the user's details.
 */
public class GCMobileConfirmationActivity extends GCBaseActivity implements View.OnClickListener {

    private static final String tag = GCMobileConfirmationActivity.class.getSimpleName();
    /**
     * Key for the UserProfile extra read in initListeners, and also for the saved answer and the
     * extra handed to the OTP screen in handleOtpSentResponse.
     */
    private static final String userDataKey = "com.welravo.geniecharge.app.userdata";

    /**
     * Sent as user_confirmation: 1 once the terms are accepted.
     */
    public static int acceptTermsCode = 0;
    /**
     * 2 when the OTP screen was the last one shown, which keeps the keyboard hidden here; any other
     * value opens it for the number.
     */
    public static int keyboardState = 0;

    private Context context;
    private Spinner countrySpinner;
    private EditText numberField;
    private Button proceedButton;
    private ProgressDialog progressDialog;
    /**
     * Starts as an empty list rather than null, so the isEmpty checks in onResume and onClick work
     * before loadCountries has run.
     */
    private List<Country> countries = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mobile_confirmation;
    }

    @Override
    protected void initViews() {
        context = this;
        // The shared GCApplication.settings is replaced by one built on this activity, and
        // handleOtpSentResponse later uses it to launch the OTP screen.
        GCApplication.settings = new UserSessionManager(context);
        // The dialog is created once here, shown in requestValidationCode and dismissed in
        // handleOtpSentResponse.
        progressDialog = DialogUtils.showProgressDialog(this, getString(R.string.message_alert_processing));
    }

    @Override
    protected void initData() {
        countrySpinner = (Spinner) findViewById(R.id.spinner_mobile_confirmation_country);
        numberField = (EditText) findViewById(R.id.et_mobile_confirmation_number);
        proceedButton = (Button) findViewById(R.id.btn_mobile_confirmation_proceed);
        // loadCountries reads context and countrySpinner, so it has to run after both are set.
        loadCountries();
    }

    @Override
    protected void initListeners() {
        proceedButton.setOnClickListener(this);
        // The OTP screen sends the user back with the details entered before.
        UserProfile userProfile = (UserProfile) getIntent().getSerializableExtra(userDataKey);
        if (userProfile != null) {
            numberField.setText(userProfile.getMobileNumber());
            // selectCountry matches on dial code against countries, so it finds nothing unless the
            // list has already been filled.
            selectCountry(userProfile.getIsdDialCode());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GCApplication.setVisibleActivity(tag, context);
        // The list may have been empty on creation while a fetch was under way, so each resume
        // tries the stored list again.
        if (countries.isEmpty()) {
            loadCountries();
        }
        if (keyboardState == 2) {
            AppUtils.hideKeyboard(this);
        } else {
            AppUtils.showKeyboard(this, numberField);
        }
        // Reset so that only the first resume after the OTP screen keeps the keyboard hidden;
        // later resumes open it for the number field.
        keyboardState = 0;
    }

    @Override
    protected void onWalletClicked() {

    }

    /**
     * Fills the country list from the stored countries, choosing the SIM's country when it is
     * there. The list is fetched again while none is stored.
     */
    private void loadCountries() {
        // getCountryList returns an empty list, not null, when nothing is stored, so the loop
        // below just builds an empty spinner.
        countries = GCApplication.session.getCountryList();
        if (countries.isEmpty()) {
            // The fetch is only started here; the spinner is still built from the empty list now,
            // and the isEmpty checks in onResume and onClick call this method again later.
            AppUtils.fetchCountryList();
        }
        List<String> labels = new ArrayList<>();
        // Stays 0 when no country's ISO code matches the SIM, so the first entry is selected; with
        // several matches the last one wins.
        int simCountry = 0;
        for (int i = 0; i < countries.size(); i++) {
            // A country with dial code 44 is labelled with its name followed by " (+44)".
            labels.add(countries.get(i).getName() + " (+" + countries.get(i).getIsdDialCode() + ")");
            // equalsIgnoreCase lets a lower-case SIM code such as "in" match a stored "IN".
            if (PhoneUtils.getSimCountryCode(context).equalsIgnoreCase(countries.get(i).getIsoAlpha2())) {
                simCountry = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(simCountry);
    }

    private void selectCountry(int isdDialCode) {
        // Every match is selected in turn, so when two countries share a dial code the later one
        // stays selected; with no match the selection is left unchanged.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getIsdDialCode() == isdDialCode) {
                countrySpinner.setSelection(i);
            }
        }
    }

    @Override
    public void onClick(View v) {
        AppUtils.hideKeyboard(this);
        // Guards the get below, since an empty list has no item at any position; the list is
        // retried and the user is asked to try again.
        if (countries.isEmpty()) {
            loadCountries();
            Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            return;
        }
        final Country country = countries.get(countrySpinner.getSelectedItemPosition());
        final String number = PhoneUtils.normalizePhoneNumber(numberField.getText().toString().trim(), country.getIsdDialCode());
        // Empty input has its own message; otherwise the normalized number must be 6 to 14 digits
        // only, so "98765" (5 digits) or one still holding a space or plus sign is rejected, while
        // "9876543210" passes.
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, getString(R.string.error_message_mobile_empty), Toast.LENGTH_LONG).show();
        } else if (!number.matches("[0-9]{6,14}")) {
            Toast.makeText(context, getString(R.string.error_message_mobile_invalid), Toast.LENGTH_LONG).show();
        } else {
            // The dialog shows the full number, e.g. dial code 91 with 9876543210 as
            // +919876543210; only Proceed moves on, and Change just closes the dialog so the
            // number can be edited.
            DialogUtils.showTermsDialog(context, getString(R.string.confirm_mobile_number_title),
                    "+" + country.getIsdDialCode() + number + "\n\n" + getString(R.string.message_terms_proceed),
                    getString(R.string.proceed), getString(R.string.change), true, false, new DialogClickListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            // Set before the request so user_confirmation goes out as 1; being
                            // static, it stays 1 for any later request.
                            acceptTermsCode = 1;
                            requestValidationCode(country, number);
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    private void requestValidationCode(Country country, String number) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            Toast.makeText(context, getString(R.string.error_message_internet_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        // When signupState does not grant another OTP request, nothing is sent and the sign-up
        // error is shown.
        if (!GCApplication.signupState.consumeOtpRequest()) {
            Toast.makeText(context, getString(R.string.error_message_signup), Toast.LENGTH_LONG).show();
            return;
        }
        // The details the registration sends later are gathered now and travel with the OTP screen.
        String operatorName = PhoneUtils.getOperatorName(context);
        // A null operator name is replaced by an empty string before it goes into the profile.
        final UserProfile userProfile = new UserProfile(FirebaseInstanceId.getInstance().getToken(),
                PhoneUtils.getDeviceId(context), PhoneUtils.getSimOperatorCode(context),
                operatorName != null ? operatorName : "", AppUtils.getOsVersion());
        userProfile.setIsdDialCode(country.getIsdDialCode());
        userProfile.setMobileNumber(number);
        userProfile.setEmail(AppUtils.getGoogleAccountName(context));
        GCApplication.session.setCountry(country);
        // Marked "false" while this request is under way; only a code-0 answer sets it to "true".
        GCApplication.session.putString("optRqstSent", "false");

        final HashMap<String, String> params = new HashMap<>();
        params.put("isd_dial_code", Integer.toString(country.getIsdDialCode()));
        try {
            // The number is joined with the current timestamp, as in "9876543210::" followed by
            // the timestamp, then encrypted and hex-encoded; if encryption throws, mobile_number
            // is left out of the parameters.
            params.put("mobile_number", EncryptionHelper.toHex(
                    new EncryptionHelper(context).encrypt(number + "::" + AppUtils.getCurrentTimestamp())));
        } catch (Exception ignored) {
        }
        params.put("user_confirmation", Integer.toString(acceptTermsCode));
        params.put("device_imei", userProfile.getDeviceImei());
        // Without a known location both coordinates go out as "0.0", the text Double.toString
        // gives for 0.
        params.put("latitude", (GCApplication.currentLocation != null) ?
                Double.toString(GCApplication.currentLocation.getLatitude()) : Double.toString(0));
        params.put("longitude", (GCApplication.currentLocation != null) ?
                Double.toString(GCApplication.currentLocation.getLongitude()) : Double.toString(0));
        params.put("device_model", AppUtils.getDeviceModel());
        params.put("email", userProfile.getEmail());

        StringRequest request = new StringRequest(Request.Method.POST,
                getString(R.string.base_url) + getString(R.string.request_validation_code),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleOtpSentResponse(response, userProfile);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures go through the same handler so the progress dialog is dismissed there
                // too; the error's text is then put through the handler's JSON check.
                handleOtpSentResponse(error.toString(), userProfile);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // The common parameters are merged into the same map when Volley builds the
                // request body, not when the request is created.
                AppUtils.addCommonParams(params);
                return params;
            }
        };
        request.setShouldCache(false);
        // 20-second timeout with one retry; a backoff multiplier of 1 adds the current timeout
        // again, so the retry waits 40 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        RequestManager.getInstance().addRequest(request);
        // Shown after queueing; the handler dismisses it for both the success and the error path.
        progressDialog.show();
    }

    /**
     * On code 0 the sign-up state is saved, the OTP event is logged once, and the OTP screen opens
     * with the user's details; other codes are answered as the OTP screen answers them.
     */
    private void handleOtpSentResponse(String response, UserProfile userProfile) {
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Anything that is not JSON stops here with the generic message, before Gson is asked to
        // parse it.
        if (response == null || !StringUtils.isValidJson(response)) {
            Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            return;
        }
        UserResponse userResponse = GCApplication.gson.fromJson(response, UserResponse.class);
        if (userResponse.getResponseCode() == 0) {
            // The locally gathered profile is attached to the server's answer, and that combined
            // object is both saved and handed to the OTP screen.
            userResponse.setUserDetails(userProfile);
            GCApplication.signupState.saveString(userDataKey, GCApplication.gson.toJson(userResponse));
            GCApplication.session.putString("optRqstSent", "true");
            // The logging service is started only while the event is not yet recorded as captured,
            // and isSending is set before startService so a second code-0 answer meanwhile does
            // not start it again.
            if (!GCApplication.session.isEventCaptured() && !AppLoggingService.isSending) {
                AppLoggingService.isSending = true;
                startService(new Intent(context, AppLoggingService.class));
            }
            Toast.makeText(context, getString(R.string.success_message_otp_sent), Toast.LENGTH_LONG).show();
            GCApplication.settings.launchActivity(new Intent(context, GCOtpVerificationActivityy.class)
                    .putExtra(userDataKey, userResponse), false, true);
        } else if (userResponse.getResponseCode() == 610) {
            // Each known failure code gets its own message: 610 for registration, 900 for a wrong
            // device time and 611 for an OTP already sent; any other code gets the generic OTP
            // message.
            Toast.makeText(context, getString(R.string.error_message_for_registration), Toast.LENGTH_LONG).show();
        } else if (userResponse.getResponseCode() == 900) {
            Toast.makeText(context, getString(R.string.error_message_invalid_device_time), Toast.LENGTH_LONG).show();
        } else if (userResponse.getResponseCode() == 611) {
            Toast.makeText(context, getString(R.string.error_message_otp_sent_again), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, getString(R.string.error_message_otp_sent), Toast.LENGTH_LONG).show();
        }
    }
}
