/*
 * Drives the OTP step of signup: a 30 s countdown runs first, and during it an incoming SMS from a
 * matching sender can submit the code on its own; when the countdown ends, six single-character
 * PIN fields and an underlined resend link appear. A code from the SMS, the validate button or the
 * sixth PIN field goes through verifyOtp, then saveSimInfoAndRegister, then registerUser, which
 * posts it with the stored user details. handleRegistrationResponse either saves the login session
 * or, by response code, clears the PINs for another try or restarts signup on the mobile
 * confirmation screen. Resending asks for confirmation, posts a new validation-code request and,
 * on success, restarts the countdown. userInfo, otpCode, autoOtp and requestInFlight are the state
 * these paths share.
 */
package com.welravo.mygenie.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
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
import com.welravo.mygenie.listeners.BooleanCallback;
import com.welravo.mygenie.listeners.DialogClickListener;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.AppConstants;
import com.welravo.mygenie.network.NetworkUtil;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.receivers.GCReferrerReceiver;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.CircularProgressBar;
import com.welravo.mygenie.util.DialogUtils;
import com.welravo.mygenie.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for the resend link and the validate button, and as the
 * BooleanCallback handed to the keyboard listener.
 */
public class GCOtpVerificationActivityy extends GCBaseActivity implements View.OnClickListener, BooleanCallback {
    private final String logTag = GCOtpVerificationActivityy.class.getSimpleName();

    /**
     * The countdown lasts 30000 ms and ticks every 1000 ms, so the timer text counts down in whole
     * seconds from 30.
     */
    private final int timeoutMillis = 30000, tickIntervalMillis = 1000;
    /**
     * Dividing the seconds left by 0.3 turns the 30 s range into roughly 0 to 100 for the circular
     * progress bar.
     */
    private final float progressScale = 0.3f;

    private Context  context;
    private EditText pin1, pin2, pin3, pin4, pin5, pin6;
    private TextView resendView, timerView;
    private Button   validateButton;

    private LinearLayout      pinContainer;
    private ScrollView        rootScroll;
    private RelativeLayout    pinRelativeLayout;
    private ProgressDialog    progressDialog;
    private UserResponse      userInfo;
    private String            otpCode;
    private CircularProgressBar progressCircle;
    private ResendTimer       resendTimer;

    private Animation    shakeAnimation;

    private IntentFilter smsIntentFilter;

    /**
     * Set when the registration request is queued and cleared when its response is handled; while
     * set, completing the sixth PIN does not submit again.
     */
    private boolean requestInFlight = false;
    /**
     * Sent as auto_otp: it is set to true when the code came from an SMS and false when the sixth
     * PIN field submits it; the validate button leaves it as it was.
     */
    private boolean autoOtp         = true;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_lay;
    }

    @Override
    protected void initViews() {
        context = this;
        AppUtils.setKeyboardListener(this, this);
        GCApplication.settings = new UserSessionManager(context);

        // With no OTP pending but user data still held, the signup cannot go on here, so it
        // restarts without prefilling the form.
        if (!GCApplication.signupState.isOtpPending() && GCApplication.signupState.hasUserData())
            openMobileConfirmation(false);

        // create the intent filter to intercept the SMS messages and init progress
        // dialog
        smsIntentFilter = new IntentFilter("com.welravo.geniecharge.app.smslistener");
        smsIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        progressDialog = DialogUtils.showProgressDialog(this);
    }

    @Override
    protected void initData() {
        pin1 = (EditText) findViewById(R.id.et_otp_verify_pin1);
        pin2 = (EditText) findViewById(R.id.et_otp_verify_pin2);
        pin3 = (EditText) findViewById(R.id.et_otp_verify_pin3);
        pin4 = (EditText) findViewById(R.id.et_otp_verify_pin4);
        pin5 = (EditText) findViewById(R.id.et_otp_verify_pin5);
        pin6 = (EditText) findViewById(R.id.et_otp_verify_pin6);

        resendView = (TextView) findViewById(R.id.tv_otp_verify_resend);
        timerView = (TextView) findViewById(R.id.tv_otp_verify_time);

        validateButton = (Button) findViewById(R.id.btn_otp_verify_validate);

        progressCircle = (CircularProgressBar) findViewById(R.id.circle_progress);

        pinRelativeLayout = (RelativeLayout) findViewById(R.id.pin_layout);
        pinContainer = (LinearLayout) findViewById(R.id.lay_otp_verify_pin);

        rootScroll = (ScrollView) findViewById(R.id.scroll_otpVerification_root);

        resendView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        resendView.setEnabled(false);
        resendView.setOnClickListener(this);

        validateButton.setOnClickListener(this);

        // The timer is built before startResendTimer and showPinLayout use it, so the PINs stay
        // hidden until the first countdown ends.
        resendTimer = new ResendTimer(timeoutMillis, tickIntervalMillis);

        startResendTimer();

        showPinLayout(false);

        // Scrolling to the bottom when the first PIN gains focus keeps the PIN row and the button
        // above the keyboard.
        pin1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus) {
                    rootScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });

        // clearPins, called through showPinLayout(false) just above, detaches the watchers, so
        // they are attached again here.
        attachPinWatchers();
        registerSmsReceiver();
    }

    @Override
    protected void initListeners() {
        //Try to get intent info and if it is null then signup afresh
        try {
            // Any failure, including a missing extras bundle, lands in the catch and sends the
            // user back to the start of signup.
            userInfo = (UserResponse) getIntent().getExtras().getSerializable("com.welravo.geniecharge.app.userdata");
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            openMobileConfirmation(true);
        }
    }

    @Override
    protected void onWalletClicked() {

    }

    @Override
    public void onBackPressed() {

        // While the PIN layout is hidden (during the countdown) back is ignored; once it is shown,
        // back restarts signup with the details prefilled.
        if (pinRelativeLayout.getVisibility() == View.VISIBLE) {
            openMobileConfirmation(true);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        AppUtils.hideKeyboard(this);

        switch (v.getId()) {
            case R.id.tv_otp_verify_resend:
                resendOtp();
                break;
            case R.id.btn_otp_verify_validate:
                // isOtpComplete must run first, because it is what fills the otpCode field that
                // verifyOtp receives; the && keeps that order.
                if (isOtpComplete() && pin6.getVisibility() == View.VISIBLE)
                    verifyOtp(otpCode);
                else
                    Toast.makeText(context, getString(R.string.error_message_otp_empty), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering the receiver and cancelling the timer stops SMS handling and tick
        // callbacks that would touch this activity's views after it is gone.
        unregisterSmsReceiver();
        resendTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch resets the screen to its starting state: empty, hidden PINs and a fresh 30
        // s countdown.
        clearPins();
        showPinLayout(false);
        startResendTimer();
    }

    @Override
    protected void onPause() {

        // Keeps the current user data as JSON in the signup state so it is still there if the
        // activity is recreated; nothing is saved when the signup state has no user data.
        if (GCApplication.signupState.hasUserData())
            GCApplication.signupState.saveString("com.welravo.geniecharge.app.userdata", GCApplication.gson.toJson(userInfo));
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GCMobileConfirmationActivity.keyboardState = 2;
        AppUtils.hideKeyboard(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Its onTick and onFinish run on the thread that started it, so they can update views
     * directly.
     */
    private class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            progressCircle.setProgress(0);
            // resetResendTimer also cancels the timer, so finishing and a manual reset end in the
            // same resend-enabled state.
            resetResendTimer();
            Toast.makeText(context, "Please enter otp.", Toast.LENGTH_LONG).show();
            showPinLayout(true);
            AppUtils.showKeyboard(GCOtpVerificationActivityy.this, pin1);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the seconds left: 29450 ms gives 29.
            timerView.setText(AppUtils.formatMinutesSeconds((int) (millisUntilFinished / tickIntervalMillis)) + " sec");
            // With 15000 ms left the seconds are 15 and 15 / 0.3 is about 50, so the bar is about
            // half full.
            progressCircle.setProgress((int) ((millisUntilFinished / tickIntervalMillis) / progressScale));
        }
    }

    /**
     * Builds the registration form from the profile plus device, referrer and location data, posts
     * it, and sends both the reply and any network error to handleRegistrationResponse.
     */
    private void registerUser(final UserProfile userProfile, String otpCode) {
        final HashMap<String, String> params = new HashMap<>();
        // A stored id that is null is also empty, so in effect a fresh token from
        // FirebaseInstanceId is sent only when the stored id is null; otherwise the stored id is
        // sent.
        params.put("gcm_token",
                (GCApplication.session.getFcmRegId() == null
                        && (TextUtils.isEmpty(GCApplication.session.getFcmRegId()) || !GCApplication.session.isFcmRegIdStatus())) ? FirebaseInstanceId.getInstance().getToken() : GCApplication.session.getFcmRegId());
        params.put("device_imei", userProfile.getDeviceImei());
        params.put("isd_dial_code", Integer.toString(userProfile.getIsdDialCode()));
        params.put("mobile_number", userProfile.getMobileNumber());
        params.put("mobile_operator_code", Integer.toString(userProfile.getMobileOperatorCode()));
        params.put("mobile_operator_name", userProfile.getMobileOperatorName());
        params.put("os_version", String.valueOf(userProfile.getOsVersion()));
        params.put("name", userProfile.getName());
        params.put("email", userProfile.getEmail());
        params.put("date_of_birth", userProfile.getDateOfBirth());
        params.put("gender", String.valueOf(userProfile.getGender()));
        params.put("utm_source", GCReferrerReceiver.getUtmSource());
        params.put("utm_medium", GCReferrerReceiver.getUtmMedium());
        params.put("utm_campaign", GCReferrerReceiver.getUtmCampaign());

        // Each encrypted field is hex-encoded, and if encryption throws, that field is just left
        // out of the request.
        try {
            if (!TextUtils.isEmpty(GCReferrerReceiver.getUtmContent())) {
                params.put("utm_content", EncryptionHelper.toHex(
                        new EncryptionHelper(context).encrypt(GCReferrerReceiver.getUtmContent())));
            }
        } catch (Exception ignored) {
        }

        try {
            if (!TextUtils.isEmpty(GCReferrerReceiver.getReferrerCode())) {
                // The referrer code is joined with "::" and the current timestamp before it is
                // encrypted, so the same code encrypts differently on each call.
                params.put("referrer_code", EncryptionHelper.toHex(
                        new EncryptionHelper(context).encrypt(
                                GCReferrerReceiver.getReferrerCode() +
                                        "::" +
                                        AppUtils.getCurrentTimestamp())));
            }
        } catch (Exception ignored) {
        }

        try {
            // The message id is the one from the latest OTP response, which handleOtpSentResponse
            // stores in userInfo.
            if (!TextUtils.isEmpty(userInfo.getMessageId())) {
                params.put("message-id", EncryptionHelper.toHex(
                        new EncryptionHelper(context).encrypt(userInfo.getMessageId())));
            }
        } catch (Exception ignored) {
        }

        params.put("otp", otpCode);
        params.put("auto_otp", String.valueOf(autoOtp));
        params.put("device_model", AppUtils.getDeviceModel());
        params.put("android_id", AppUtils.getAndroidId());
        // Without a known location both coordinates go out as "0.0".
        params.put("latitude", (GCApplication.currentLocation != null) ?
                Double.toString(GCApplication.currentLocation.getLatitude()) : Double.toString(0));
        params.put("longitude", (GCApplication.currentLocation != null) ?
                Double.toString(GCApplication.currentLocation.getLongitude()) : Double.toString(0));
        params.put("app_list", GCApplication.appList);

        StringRequest request = new StringRequest(Request.Method.POST,
                getString(R.string.base_url) + getString(R.string.request_register_user),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The progress dialog is dismissed here, before handling, because
                        // handleRegistrationResponse does not dismiss it.
                        handleRegistrationResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The error's text goes through the same JSON check as a normal body, so this one
                // handler covers both outcomes.
                handleRegistrationResponse(error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", AppConstants.userAgent);
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the common parameters are
                // added to the same map at send time.
                AppUtils.addCommonParams(params);
                return params;
            }
        };
        request.setShouldCache(false);
        // The request gets a 20 s timeout, one retry and a backoff multiplier of 1.0, so the worst
        // case is a 20 s attempt and then a 40 s one.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));

        RequestManager.getInstance().addRequest(request);
        // Set only after the request is queued; handleRegistrationResponse clears it on either
        // outcome.
        requestInFlight = true;
        if (progressDialog != null)
            progressDialog.show();
    }

    // Stores the registered user's data and hands over to the session manager
    private void storeUserAndProceed(UserResponse userResponse) {
        GCReferrerReceiver.clearReferrerData();
        GCApplication.signupState.clearAll();
        // The country comes from the ISD dial code in the server's user details, not from what the
        // user typed.
        GCApplication.session.setCountry(
                GCApplication.session.getCountryByIsdCode(userResponse.getUserDetails().getIsdDialCode()));
        // The session key is the ISD code and mobile number joined as text: ISD 44 and number
        // "12345" give "4412345".
        GCApplication.settings.saveLoginSession(
                userResponse.getUserDetails().getIsdDialCode() + userResponse.getUserDetails().getMobileNumber(),
                userResponse.getUserDetails().getUserId(),
                GCApplication.gson.toJson(userResponse.getUserDetails()),
                userResponse.isFirstTimeUser());
    }

    /**
     * Checks, in this order, the network, that an OTP is pending, and that the cleaned code is six
     * alphanumeric characters; only then does it hand off to saveSimInfoAndRegister.
     */
    private void verifyOtp(String otpCode) {

        //First check internet
        if (NetworkUtil.isNetworkAvailable(context)) {

            //If pending otp request then only request for register
            if (GCApplication.signupState.isOtpPending()) {

                try {
                    // Cleaning runs before the six-character test, so the test applies to the
                    // cleaned text.
                    otpCode = StringUtils.cleanString(otpCode);
                    if (!TextUtils.isEmpty(otpCode) && StringUtils.isSixCharAlphanumeric(otpCode)) {

                        if (userInfo != null) {
                            // userInfo must hold the details from the intent or from the last OTP
                            // response; without them the signup restarts.
                            saveSimInfoAndRegister(otpCode);
                        } else {
                            Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
                            openMobileConfirmation(false);
                        }

                    } else {
                        Toast.makeText(context, getString(R.string.error_message_invalid_otp), Toast.LENGTH_LONG).show();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
                }
            } else {
                // With no OTP pending there is nothing to verify against, so the stale signup
                // state is cleared and the user starts again.
                Toast.makeText(context, getString(R.string.error_message_signup), Toast.LENGTH_LONG).show();
                openMobileConfirmation(false);
            }
        } else {
            Toast.makeText(context, getString(R.string.error_message_internet_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles both the body and the error text of a validation-code request; this is where the
     * progress dialog that requestValidationCode shows is dismissed.
     */
    private void handleOtpSentResponse(String response) {

        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null && StringUtils.isValidJson(response)) {
            try {
                UserResponse responseObj = GCApplication.gson.fromJson(response, UserResponse.class);
                // The user details from the current userInfo are copied onto the parsed response,
                // so replacing userInfo below keeps them.
                responseObj.setUserDetails(userInfo.getUserDetails());
                // Code 0 means a new code was sent: the PINs are cleared and hidden again, the
                // countdown restarts, and the new response becomes userInfo and is saved.
                if (responseObj.getResponseCode() == 0) {
                    StringUtils.clearTexts(pin1, pin2, pin3, pin4, pin5, pin6);
                    startResendTimer();
                    showPinLayout(false);
                    Toast.makeText(context, getString(R.string.success_message_otp_sent), Toast.LENGTH_LONG).show();
                    userInfo = responseObj;
                    GCApplication.signupState.saveString("com.welravo.geniecharge.app.userdata", GCApplication.gson.toJson(userInfo));
                    AppUtils.showKeyboard(GCOtpVerificationActivityy.this, pin1);
                    // Checked after the save on the line above; if the signup state still reports
                    // no user data, the flow restarts with the form prefilled.
                    if (!GCApplication.signupState.hasUserData()) {
                        Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
                        openMobileConfirmation(true);
                    }
                } else if (responseObj.getResponseCode() == 610) {
                    Toast.makeText(context, getString(R.string.error_message_for_registration), Toast.LENGTH_LONG).show();
                } else if (responseObj.getResponseCode() == 900) {
                    Toast.makeText(context, getString(R.string.error_message_invalid_device_time), Toast.LENGTH_LONG).show();
                } else if (responseObj.getResponseCode() == 611) {
                    Toast.makeText(context, getString(R.string.error_message_otp_sent_again), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getString(R.string.error_message_otp_sent), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the signup state first, so the confirmation screen starts fresh; the user details are
     * attached only when asked for and userInfo exists.
     */
    private void openMobileConfirmation(boolean populateFields) {

        //Start MobileNumberConfirmation activity
        GCApplication.signupState.clearAll();
        Intent redirectIntent = new Intent(context, GCMobileConfirmationActivity.class);
        if (populateFields && userInfo != null)
            redirectIntent.putExtra("com.welravo.geniecharge.app.userdata", userInfo.getUserDetails());
        GCApplication.settings.launchActivity(redirectIntent, true, true);
    }

    /**
     * Clears requestInFlight first, so even an unparseable reply lets the sixth PIN field submit
     * again.
     */
    private void handleRegistrationResponse(String response) {

        requestInFlight = false;
        if (response != null && StringUtils.isValidJson(response)) {
            try {
                // An OTP try is counted before the response is parsed, so it is counted even
                // when the response code signals an error.
                GCApplication.signupState.consumeOtpTry();

                // register user response on success
                UserResponse responseObj = GCApplication.gson.fromJson(response, UserResponse.class);
                // On code 0 the session is saved through storeUserAndProceed; returning users
                // first see a welcome-back message.
                if (responseObj.getResponseCode() == 0) {
                    if (!responseObj.isFirstTimeUser())
                        Toast.makeText(context, getString(R.string.success_message_signup_old), Toast.LENGTH_LONG).show();

                    storeUserAndProceed(responseObj);
                } else if (responseObj.getResponseCode() == 34) {
                    Toast.makeText(context, getString(R.string.error_message_mobile_exist), Toast.LENGTH_LONG).show();
                    openMobileConfirmation(false);
                } else if (responseObj.getResponseCode() == 35) {
                    Toast.makeText(context, getString(R.string.error_message_device_exist), Toast.LENGTH_LONG).show();
                    openMobileConfirmation(false);
                } else if (responseObj.getResponseCode() == 61 || responseObj.getResponseCode() == 600) {

                    // This check comes after consumeOtpTry, so it sees the state with this try
                    // already counted.
                    if (!GCApplication.signupState.isOtpPending()) {
                        if (responseObj.getResponseCode() == 61) {
                            Toast.makeText(context, getString(R.string.error_message_signup_otp_timeout), Toast.LENGTH_LONG).show();
                        } else if (responseObj.getResponseCode() == 600) {
                            Toast.makeText(context, getString(R.string.error_message_signup_invalid_otp), Toast.LENGTH_LONG).show();
                        }
                        openMobileConfirmation(false);
                    } else {
                        // While the OTP is still pending, a timed-out or wrong code only clears
                        // the PINs, shakes the row and reopens the keyboard on the first field, so
                        // the user can try again here.
                        if (responseObj.getResponseCode() == 61) {
                            Toast.makeText(context, getString(R.string.error_message_otp_timeout), Toast.LENGTH_LONG).show();
                        } else if (responseObj.getResponseCode() == 600) {
                            Toast.makeText(context, getString(R.string.error_message_invalid_otp), Toast.LENGTH_LONG).show();
                        }
                        StringUtils.clearTexts(pin1, pin2, pin3, pin4, pin5, pin6);
                        pinContainer.startAnimation(shakeAnimation);
                        AppUtils.showKeyboard(this, pin1);
                        return;
                    }
                } else {
                    Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Showing clears the PIN texts and attaches the watchers; hiding runs clearPins, which clears
     * the texts and detaches the watchers.
     */
    private void showPinLayout(boolean show) {

        if (show) {
            pinRelativeLayout.setVisibility(View.VISIBLE);
            StringUtils.clearTexts(pin1,pin2,pin3,pin4,pin5,pin6);
            // The texts are cleared before the watchers are attached here.
            attachPinWatchers();
        } else {
            pinRelativeLayout.setVisibility(View.GONE);
            clearPins();
        }
    }

    /**
     * Each watcher moves focus to the next field; the sixth one submits the code.
     */
    private void attachPinWatchers() {
        pin1.addTextChangedListener(pin1Watcher);
        pin2.addTextChangedListener(pin2Watcher);
        pin3.addTextChangedListener(pin3Watcher);
        pin4.addTextChangedListener(pin4Watcher);
        pin5.addTextChangedListener(pin5Watcher);
        pin6.addTextChangedListener(pin6Watcher);
    }

    /**
     * The texts are emptied while the watchers are still attached, and only then are the watchers
     * removed.
     */
    private void clearPins() {
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");
        pin5.setText("");
        pin6.setText("");
        pin1.removeTextChangedListener(pin1Watcher);
        pin2.removeTextChangedListener(pin2Watcher);
        pin3.removeTextChangedListener(pin3Watcher);
        pin4.removeTextChangedListener(pin4Watcher);
        pin5.removeTextChangedListener(pin5Watcher);
        pin6.removeTextChangedListener(pin6Watcher);
        // Moving focus to the progress circle leaves no PIN field focused while the row is hidden.
        progressCircle.requestFocus();
    }

    /**
     * Keeps the first field to one letter or digit and moves focus to the second field once it
     * holds one; the other watchers follow the same pattern.
     */
    private TextWatcher pin1Watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The || stops evaluation when the text is empty, so charAt is read only when there is
            // text; start is the position of the newly changed text.
            if (TextUtils.isEmpty(s.toString()) || (!Character.isLetter(s.charAt(start)) && !Character.isDigit(s.charAt(start)))) {
                // Setting the local s to empty stops the focus move below after a rejected
                // character.
                s = "";
                // The watcher is detached around setText so that clearing the field does not call
                // it again.
                pin1.removeTextChangedListener(pin1Watcher);
                pin1.setText("");
                pin1.addTextChangedListener(pin1Watcher);
            }

            // Only a kept character moves focus on; deleting the text leaves focus where it is.
            if (!TextUtils.isEmpty(s.toString()))
                pin2.requestFocus();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same checks as the first watcher, for the second field; focus moves to the third.
     */
    private TextWatcher pin2Watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s.toString()) || (!Character.isLetter(s.charAt(start)) && !Character.isDigit(s.charAt(start)))) {
                s = "";
                pin2.removeTextChangedListener(pin2Watcher);
                pin2.setText("");
                pin2.addTextChangedListener(pin2Watcher);
            }

            if (!TextUtils.isEmpty(s.toString()))
                pin3.requestFocus();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same checks as the first watcher, for the third field; focus moves to the fourth.
     */
    private TextWatcher pin3Watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s.toString()) || (!Character.isLetter(s.charAt(start)) && !Character.isDigit(s.charAt(start)))) {
                s = "";
                pin3.removeTextChangedListener(pin3Watcher);
                pin3.setText("");
                pin3.addTextChangedListener(pin3Watcher);
            }

            if (!TextUtils.isEmpty(s.toString()))
                pin4.requestFocus();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same checks as the first watcher, for the fourth field; focus moves to the fifth.
     */
    private TextWatcher pin4Watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s.toString()) || (!Character.isLetter(s.charAt(start)) && !Character.isDigit(s.charAt(start)))) {
                s = "";
                pin4.removeTextChangedListener(pin4Watcher);
                pin4.setText("");
                pin4.addTextChangedListener(pin4Watcher);
            }

            if (!TextUtils.isEmpty(s.toString()))
                pin5.requestFocus();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same checks as the first watcher, for the fifth field; focus moves to the sixth.
     */
    private TextWatcher pin5Watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s.toString()) || (!Character.isLetter(s.charAt(start)) && !Character.isDigit(s.charAt(start)))) {
                s = "";
                pin5.removeTextChangedListener(pin5Watcher);
                pin5.setText("");
                pin5.addTextChangedListener(pin5Watcher);
            }

            if (!TextUtils.isEmpty(s.toString()))
                pin6.requestFocus();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same checks as the first watcher, but instead of moving focus it submits the code once all
     * six fields are filled.
     */
    private TextWatcher pin6Watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s.toString()) || (!Character.isLetter(s.charAt(start)) && !Character.isDigit(s.charAt(start)))) {
                s = "";
                pin6.removeTextChangedListener(pin6Watcher);
                pin6.setText("");
                pin6.addTextChangedListener(pin6Watcher);
            }
            // While a registration request is in flight, a new character in the last field is
            // ignored.
            if (!TextUtils.isEmpty(s.toString()) && !requestInFlight) {
                AppUtils.hideKeyboard(GCOtpVerificationActivityy.this);
                // isOtpComplete fills otpCode before verifyOtp reads it; the visibility check
                // blocks a submit while the PIN layout is hidden.
                if (isOtpComplete() && pinRelativeLayout.getVisibility() == View.VISIBLE) {
                    // Marks the code as typed by hand, as opposed to read from an SMS.
                    autoOtp = false;
                    verifyOtp(otpCode);
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Besides returning the result, it writes the otpCode field: the six joined PINs when none is
     * blank, an empty string otherwise.
     */
    private boolean isOtpComplete() {
        boolean isComplete = false;

        String pin1Str = StringUtils.cleanString(pin1.getText().toString());
        String pin2Str = StringUtils.cleanString(pin2.getText().toString());
        String pin3Str = StringUtils.cleanString(pin3.getText().toString());
        String pin4Str = StringUtils.cleanString(pin4.getText().toString());
        String pin5Str = StringUtils.cleanString(pin5.getText().toString());
        String pin6Str = StringUtils.cleanString(pin6.getText().toString());
        if (!StringUtils.isBlank(pin1Str) && !StringUtils.isBlank(pin2Str) && !StringUtils.isBlank(pin3Str)
                && !StringUtils.isBlank(pin4Str) && !StringUtils.isBlank(pin5Str)&& !StringUtils.isBlank(pin6Str)) {
            // The pins "1", "2", "3", "a", "b" and "c" give "123abc".
            otpCode = pin1Str + pin2Str + pin3Str + pin4Str + pin5Str + pin6Str;
            isComplete = true;
        } else {
            otpCode = "";
            isComplete = false;
        }
        return isComplete;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is caught and ignored.
     */
    private void unregisterSmsReceiver() {
        try {
            if (smsReceiver != null)
                unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private void registerSmsReceiver() {
        try {
            // Registering with the BROADCAST_SMS permission means only senders holding that
            // permission can deliver to this receiver.
            if (smsReceiver != null)
                registerReceiver(smsReceiver, smsIntentFilter, android.Manifest.permission.BROADCAST_SMS, null);
        } catch (IllegalArgumentException e) {
        }
    }

    int counterOne   = 0;
    int counterTwo   = 0;
    int counterThree = 0;

    /**
     * Reads each incoming SMS and, when a message from a matching sender yields a six-character
     * code, submits it as an automatic OTP.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter also carries a custom action, but only SMS_RECEIVED is handled here.
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;

                if (bundle != null) {

                    try {
                        // A multipart SMS arrives as several PDUs, each turned into its own
                        // SmsMessage and checked on its own.
                        final Object[] pdusObj = (Object[]) bundle.get("pdus");
                        msgs = new SmsMessage[pdusObj.length];

                        for (int i = 0; i < msgs.length; i++) {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                            String senderNumber = msgs[i].getOriginatingAddress();
                            String message = StringUtils.cleanString(msgs[i].getMessageBody());

                            // The sender must contain a fixed marker, compared in upper case; a
                            // null sender throws and is caught below.
                            if (senderNumber.toUpperCase().contains("MYGENI")) {
                                String validationCode = AppUtils.extractValidationCode(message);
                                // Codes of any other length are ignored, so a partial or malformed
                                // message does not trigger a submit.
                                if (validationCode.length() == 6) {
                                    AppUtils.hideKeyboard(GCOtpVerificationActivityy.this);
                                    // Marks the code as read from the SMS before it goes through
                                    // the same verifyOtp path as a typed code.
                                    autoOtp = true;
                                    verifyOtp(validationCode);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    String pendingCode = null;

    /**
     * Puts the screen in the state for after the countdown: the timer text is hidden and the
     * resend link is enabled, white and underlined.
     */
    private void resetResendTimer() {
        resendTimer.cancel();
        progressCircle.setProgress(0);
        timerView.setVisibility(View.GONE);
        resendView.setEnabled(true);
        // This sets the paint flags to underline alone, not added to the flags already there.
        resendView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        resendView.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Starts the countdown and greys out and disables the resend link until onFinish calls
     * resetResendTimer.
     */
    private void startResendTimer() {
        resendTimer.start();
        timerView.setVisibility(View.VISIBLE);
        resendView.setEnabled(false);
        // Masking with the inverted flag removes only the underline and keeps the other paint
        // flags.
        resendView.setPaintFlags(resendView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        resendView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
    }

    /**
     * Clears the PINs, then, if the network is up and the signup state allows another OTP request,
     * asks for confirmation before sending.
     */
    private void resendOtp() {
        StringUtils.clearTexts(pin1,pin2,pin3,pin4,pin5,pin6);
        AppUtils.hideKeyboard(this);
        //If signup allowed then resend otp else give prompt
        if (NetworkUtil.isNetworkAvailable(context)) {
            // With no OTP requests left, the user goes back to the mobile confirmation screen with
            // the details prefilled.
            if (GCApplication.signupState.hasOtpRequestsLeft()) {

                // The dialog is skipped when the activity is finishing, since it could not be
                // shown.
                if (!isFinishing()) {
                	DialogUtils.showConfirmDialog(context,
                            getString(R.string.confirm_resend_title).toUpperCase(),
                            "+" + userInfo.getUserDetails().getIsdDialCode() + userInfo.getUserDetails().getMobileNumber() + "\n\n" + getString(R.string.confirm_mobile_number_val_code),
                            getString(R.string.resend).toUpperCase(), getString(R.string.change).toUpperCase(), true, true,
                            new DialogClickListener() {

                                @Override
                                public void onPositiveClick(DialogInterface dialog, int which) {
                                    // Confirming sends a new code to the same number.
                                    requestValidationCode();
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog, int which) {
                                    // Choosing to change the number goes back to the mobile
                                    // confirmation screen with the details prefilled.
                                    openMobileConfirmation(true);
                                }
                            });
                }
            } else {
                Toast.makeText(context, getString(R.string.error_message_signup), Toast.LENGTH_LONG).show();
                openMobileConfirmation(true);
            }
        } else {
            Toast.makeText(context, getString(R.string.error_message_internet_unavailable),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts a request for a new code to the number in userInfo; both the reply and any error go to
     * handleOtpSentResponse.
     */
    private void requestValidationCode() {

        // Stores the text "false" under optRqstSent in the session before the request goes out.
        GCApplication.session.putString("optRqstSent", "false");

        //Prepare request parameters
        final HashMap<String, String> params = new HashMap<>();
        params.put("isd_dial_code", Integer.toString(userInfo.getUserDetails().getIsdDialCode()));
        try {
            // The mobile number is joined with "::" and the current timestamp before it is
            // encrypted and hex-encoded; if encryption throws, the number is left out.
            params.put("mobile_number", EncryptionHelper.toHex(
                    new EncryptionHelper(context).encrypt(
                            userInfo.getUserDetails().getMobileNumber() +
                                    "::" +
                                    AppUtils.getCurrentTimestamp())));
        } catch (Exception ignored) {
        }
        // Sends the terms acceptance code held statically by the mobile confirmation activity.
        params.put("user_confirmation", Integer.toString(GCMobileConfirmationActivity.acceptTermsCode));
        params.put("device_imei", userInfo.getUserDetails().getDeviceImei());
        params.put("latitude", (GCApplication.currentLocation != null) ?
                Double.toString(GCApplication.currentLocation.getLatitude()) : Double.toString(0));
        params.put("longitude", (GCApplication.currentLocation != null) ?
                Double.toString(GCApplication.currentLocation.getLongitude()) : Double.toString(0));
        params.put("device_model", AppUtils.getDeviceModel());
        params.put("email", userInfo.getUserDetails().getEmail());

        StringRequest request = new StringRequest(Request.Method.POST,
                getString(R.string.base_url) + getString(R.string.request_validation_code),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        handleOtpSentResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handleOtpSentResponse(error.toString());
            }
        }) {

            @Override
            public Map<String, String> getParams() {

                AppUtils.addCommonParams(params);
                return params;
            }
        };

        request.setShouldCache(false);
        // Same policy as the registration request: 20 s timeout, one retry, backoff multiplier
        // 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));

        RequestManager.getInstance().addRequest(request);
        if (progressDialog != null)
            progressDialog.show();
    }

    /**
     * Fills the profile's name and email from the device before registering; offline it only
     * dismisses the dialog and reports the problem.
     */
    protected void saveSimInfoAndRegister(String otpCode) {

        if(NetworkUtil.isNetworkAvailable(context)){
            try {
                String googleAccountName = AppUtils.getGoogleAccountName(context);
                String userDisplayName = AppUtils.getUserDisplayName(context);

                // The email is replaced only when an account name was found; the name is set
                // whatever was returned.
                if(!TextUtils.isEmpty(googleAccountName))
                    userInfo.getUserDetails().setEmail(googleAccountName);
                userInfo.getUserDetails().setName(userDisplayName);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Running in finally means registration goes ahead even if reading the account or
                // display name throws.
                registerUser(userInfo.getUserDetails(), otpCode);
            }
        }else {
            try {
                // Offline, no request is sent, so any progress dialog still showing is dismissed
                // here.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(context, getString(R.string.error_message_internet_unavailable),
                    Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Called through the BooleanCallback given to AppUtils.setKeyboardListener in initViews; it
     * scrolls to the bottom whatever value it receives.
     */
    @Override
    public void onResult(boolean isVisible) {
        rootScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }
}
