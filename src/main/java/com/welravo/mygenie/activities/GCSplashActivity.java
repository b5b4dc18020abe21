/*
 * Launch screen that repeats a chain of checks on every resume: Play Services, then device type
 * and system version, then SIM and network. When the SIM and the network are both available, it
 * starts a countdown whose end opens either home or mobile confirmation, depending on login state.
 * A missing SIM or network shows a toast and closes the screen. Before the first launch has been
 * recorded, the countdown lasts 5 s instead of 2 s, and a fetch of the country list posted 2 s
 * after resume marks the first launch as done.
 */
package com.welravo.mygenie.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.activities.base.GCBaseActivity;
import com.welravo.mygenie.core.UserSessionManager;
import com.welravo.mygenie.listeners.DialogClickListener;
import com.welravo.mygenie.network.NetworkUtil;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.DialogUtils;
import com.welravo.mygenie.util.PhoneUtils;

public class GCSplashActivity extends GCBaseActivity {

    private static String tag = GCSplashActivity.class.getSimpleName();

    private Context context;
    /**
     * Countdown length in milliseconds: 2000 normally, raised to 5000 before the first launch has
     * been recorded.
     */
    private int splashDelay = 2 * 1000;
    private final int tickInterval = 1000, retryLimit = 5;
    private boolean simAvailable, internetAvailable;

    private SplashCountDownTimer countDownTimer;
    private Dialog dialog;


    @Override
    protected void initViews() {
        context = this;
        // The session manager is created here because proceedToNextScreen later reads its login
        // state.
        GCApplication.settings = new UserSessionManager(context);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    private void showErrorDialog(String message) {

        AppUtils.hideKeyboard(this);

        DialogUtils.showAlertDialog(context, null, message, getString(R.string.close), false, false, new DialogClickListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                AppUtils.killApp(GCSplashActivity.this, "Unsupported device");
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Empty override, so back presses cannot leave the splash screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onFinish from navigating after the activity is gone.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
        AppUtils.hideKeyboard(this);

        // When Play Services are unavailable, its error dialog shows and none of the remaining
        // checks run on this resume.
        if (checkPlayServices()) {

            if (GCApplication.isKeyboardVisible()) {

                showErrorDialog(getString(R.string.error_message_non_device));

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                showErrorDialog(getString(R.string.error_message_device_os_unsupported));

            } else {

                if (PhoneUtils.isGsmOrCdmaPhone(context) && PhoneUtils.isSimActiveOrMultiSim(context)) {
                    simAvailable = true;
                } else {
                    Toast.makeText(context, getString(R.string.error_no_sim), Toast.LENGTH_LONG).show();
                    simAvailable = false;
                }

                if (NetworkUtil.isNetworkAvailable(context)) {
                    internetAvailable = true;
                } else {
                    Toast.makeText(context, getString(R.string.error_message_internet_unavailable), Toast.LENGTH_LONG).show();
                    internetAvailable = false;
                }

                // Once raised to 5000 the delay stays at that value for later resumes of this same
                // instance.
                if (!GCApplication.session.isFirstLaunchDone()) {
                    splashDelay = 5 * 1000;
                }

                if (simAvailable && internetAvailable) {

                    Handler handler = new Handler();

                    // Fetches the country list 2 s later and records the first launch right after
                    // starting that fetch.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            AppUtils.fetchCountryList();
                            GCApplication.session.setFirstLaunchDone(true);
                        }
                    }, 2 * 1000);

                    // Each resume that passes the checks starts a new timer in place of the
                    // previous one.
                    if (countDownTimer != null) countDownTimer.cancel();
                    countDownTimer = new SplashCountDownTimer(splashDelay, tickInterval);
                    countDownTimer.start();

                } else {

                    // Closes the splash screen with the show/hide animation when the SIM or the
                    // network check failed.
                    finish();
                    overridePendingTransition(R.anim.show, R.anim.hide);
                }
            }
        }
    }

    /**
     * A logged-in user goes home; anyone else is sent to mobile number confirmation.
     */
    private void proceedToNextScreen() {

        if (GCApplication.settings.isLoggedIn()) {

            GCApplication.settings.navigateToHome(false);
            overridePendingTransition(R.anim.show, R.anim.hide);

        } else {

            GCApplication.settings.launchActivity(new Intent(context, GCMobileConfirmationActivity.class), true, true);
            overridePendingTransition(R.anim.show, R.anim.hide);
        }
    }

    @Override
    protected void onWalletClicked() {

    }

    /**
     * Returns true only when Play Services report SUCCESS. Otherwise it dismisses any earlier
     * error dialog so dialogs do not stack, then shows a new non-cancelable one.
     */
    private boolean checkPlayServices() {

        boolean status = false;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            dialog = googleAPI.getErrorDialog(this, result, 0);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            status = false;

        } else {
            status = true;
        }

        return status;
    }

    /**
     * Only the finish callback acts. For example, a 5000 ms countdown ticking every 1000 ms does
     * nothing on its ticks and then calls proceedToNextScreen.
     */
    private class SplashCountDownTimer extends CountDownTimer {

        public SplashCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

            proceedToNextScreen();
        }
    }
}
