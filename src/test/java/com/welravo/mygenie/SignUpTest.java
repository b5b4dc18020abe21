/*
 * Runs sign-up end to end against the stub backend. A number is typed on the confirmation screen,
 * the terms dialog is accepted, and the test receives the OTP screen's intent; the code is then
 * entered by hand or through a received SMS, and the app lands on the home screen signed in. The
 * helpers chain in that order, with requestOtp building on typeNumber and typeCode taking the
 * intent requestOtp returns. The stub records each issued code by device IMEI for the tests to
 * read back. Other tests cover a refused empty number, a wrong code, resend, the logging service's
 * OTP event and an install referrer sent with registration and then cleared.
 */
package com.welravo.mygenie;

import static com.welravo.mygenie.AppTestSupport.DEVICE_IMEI;
import static com.welravo.mygenie.AppTestSupport.ISD;
import static com.welravo.mygenie.AppTestSupport.MOBILE;
import static com.welravo.mygenie.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;
import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.activities.GCMobileConfirmationActivity;
import com.welravo.mygenie.activities.GCOtpVerificationActivityy;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.receivers.GCReferrerReceiver;
import com.welravo.mygenie.services.AppLoggingService;
import com.welravo.mygenie.stubs.StubBackend;
import com.welravo.mygenie.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Number confirmation, OTP and registration, the OTP event, the install referrer.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private StubBackend stub;

    @Before
    public void setUp() throws Exception {
        stub = AppTestSupport.setUpPhone();
        // The logging service's sending flag is static, so it is reset here to keep one test's
        // state from reaching the next.
        AppLoggingService.isSending = false;
        AppUtils.fetchCountryList();
        // Waits until the fetched country list is in the session, so every test starts with it
        // loaded.
        AppTestSupport.waitFor("country list", () -> !GCApplication.session.getCountryList().isEmpty());
    }

    private GCMobileConfirmationActivity typeNumber(String number) {
        GCMobileConfirmationActivity activity = Robolectric.buildActivity(GCMobileConfirmationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_mobile_confirmation_number)).setText(number);
        activity.findViewById(R.id.btn_mobile_confirmation_proceed).performClick();
        return activity;
    }

    /**
     * Confirms the number up to the OTP screen; returns the intent that opens it.
     */
    private Intent requestOtp() throws Exception {
        GCMobileConfirmationActivity activity = typeNumber(MOBILE);
        // Proceeding with a valid number opens the terms dialog, whose positive button stays
        // disabled until the checkbox is ticked.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) terms.findViewById(R.id.cb_terms_proceed)).setChecked(true);
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the polling lambda keep the intent it found, since a lambda
        // cannot assign a local variable.
        final Intent[] started = new Intent[1];
        AppTestSupport.waitFor("OTP screen", () -> (started[0] = AppTestSupport.nextStartedActivity(activity)) != null);
        return started[0];
    }

    private GCOtpVerificationActivityy typeCode(Intent otpIntent, String code) {
        GCOtpVerificationActivityy activity = Robolectric.buildActivity(GCOtpVerificationActivityy.class, otpIntent).setup().get();
        // Thirty-one seconds of looper time run before typing, so delayed work posted when the
        // screen opens has already fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        int[] pins = {R.id.et_otp_verify_pin1, R.id.et_otp_verify_pin2, R.id.et_otp_verify_pin3,
                R.id.et_otp_verify_pin4, R.id.et_otp_verify_pin5, R.id.et_otp_verify_pin6};
        // Each character goes into its own pin box, so a code must be at most six characters; an
        // empty code types nothing and leaves the screen as it opened.
        for (int i = 0; i < code.length(); i++) {
            ((EditText) activity.findViewById(pins[i])).setText(code.substring(i, i + 1));
        }
        return activity;
    }

    @Test
    public void numberConfirmedRequestsOtpAndOpensOtpScreen() throws Exception {
        Intent otpIntent = requestOtp();
        assertEquals(GCOtpVerificationActivityy.class.getName(), otpIntent.getComponent().getClassName());
        // The confirmation screen hands the user data to the OTP screen as a serializable extra
        // carrying the number and dial code 91.
        UserResponse userData = (UserResponse) otpIntent.getSerializableExtra("com.welravo.geniecharge.app.userdata");
        assertEquals(MOBILE, userData.getUserDetails().getMobileNumber());
        assertEquals(91, userData.getUserDetails().getIsdDialCode());
        // A code stored under the device IMEI shows the stub really issued an OTP.
        assertNotNull(stub.lastOtp(DEVICE_IMEI));
        assertEquals(1, GCMobileConfirmationActivity.acceptTermsCode);
    }

    @Test
    public void emptyNumberIsRefused() throws Exception {
        typeNumber("");
        assertEquals(app().getString(R.string.error_message_mobile_empty), ShadowToast.getTextOfLatestToast());
        // An empty number is stopped with a toast before any OTP is issued.
        assertNull(stub.lastOtp(DEVICE_IMEI));
    }

    @Test
    public void otpFromSmsRegistersAndGoesHome() throws Exception {
        Intent otpIntent = requestOtp();
        GCOtpVerificationActivityy activity = typeCode(otpIntent, stub.lastOtp(DEVICE_IMEI));
        final Intent[] started = new Intent[1];
        AppTestSupport.waitFor("main screen", () -> (started[0] = AppTestSupport.nextStartedActivity(activity)) != null);
        assertEquals(GCMainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(GCApplication.settings.isLoggedIn());
        assertEquals(MOBILE, GCApplication.settings.getUserProfile().getMobileNumber());
        assertNotNull(GCApplication.settings.getUserProfile().getUserId());
        assertNotNull(stub.user(ISD + MOBILE));
    }

    /**
     * An SMS-DELIVER PDU from an alphanumeric sender, as the radio hands it to the phone.
     */
    private static byte[] smsPdu(String sender, String text) throws Exception {
        // Both sender and text are GSM 7-bit packed; the first byte of the packed sender only
        // feeds a computed length field and is skipped when the sender bytes are copied.
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, (byte) ((address[0] * 7 + 3) / 4), (byte) 0xD0});
        pdu.write(address, 1, address.length - 1);
        pdu.write(new byte[]{0x00, 0x00, 0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00});
        pdu.write(body);
        return pdu.toByteArray();
    }

    @Test
    public void otpSmsFromTheAppSenderRegistersWithoutTyping() throws Exception {
        Intent otpIntent = requestOtp();
        GCOtpVerificationActivityy activity = Robolectric.buildActivity(GCOtpVerificationActivityy.class, otpIntent).setup().get();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
                new Object[]{smsPdu("MYGENIE", "Your verification code is " + stub.lastOtp(DEVICE_IMEI))});
        // Every receiver registered for this action is called directly, with the OTP screen as the
        // context.
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(sms)) {
            receiver.onReceive(activity, sms);
        }
        AppTestSupport.waitFor("registered", () -> GCApplication.settings.isLoggedIn());
    }

    @Test
    public void wrongOtpClearsTheBoxesAndStays() throws Exception {
        Intent otpIntent = requestOtp();
        // Picks whichever of two fixed codes differs from the issued one, so the typed code is
        // always wrong.
        String wrong = "ABC123".equals(stub.lastOtp(DEVICE_IMEI)) ? "XYZ789" : "ABC123";
        GCOtpVerificationActivityy activity = typeCode(otpIntent, wrong);
        AppTestSupport.waitFor("wrong code answer",
                () -> app().getString(R.string.error_message_invalid_otp).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the first pin box is emptied, and no activity is started.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_otp_verify_pin1)).getText().toString());
        assertNull(AppTestSupport.nextStartedActivity(activity));
        assertFalse(GCApplication.settings.isLoggedIn());
    }

    @Test
    public void resendAsksToConfirmThenRequestsANewCode() throws Exception {
        Intent otpIntent = requestOtp();
        // An empty code leaves the pin boxes blank, so only the resend link is exercised here.
        GCOtpVerificationActivityy activity = typeCode(otpIntent, "");
        activity.findViewById(R.id.tv_otp_verify_resend).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The outbox holds the first code and the resent one, hence a size of two.
        AppTestSupport.waitFor("new code", () -> stub.outbox().size() == 2);
        AppTestSupport.waitFor("sent message", () -> app().getString(R.string.success_message_otp_sent)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otpRequestEventIsSentOnceAndMarkedCaptured() throws Exception {
        requestOtp();
        // The OTP request starts the logging service, and the test runs that captured intent by
        // hand.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(AppLoggingService.class.getName(), service.getComponent().getClassName());
        AppTestSupport.runIntentService(service);
        AppTestSupport.waitFor("event captured", () -> GCApplication.session.isEventCaptured());
        // The first recorded event reports the OTP request status as the string true.
        assertEquals("true", stub.events().get(0).get("otp_request_status"));
    }

    @Test
    public void installReferrerIsSentWithRegistrationThenCleared() throws Exception {
        // The referrer arrives URL-encoded; decoded, it yields a source of app, a campaign of
        // refer and a referrer code.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
                "utm_source%3Dapp%26utm_medium%3Dshare%26utm_campaign%3Drefer%26referrer_code%3DAB12CD"));
        // Idling the main looper delivers the broadcast to the referrer receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app", GCReferrerReceiver.getUtmSource());

        Intent otpIntent = requestOtp();
        typeCode(otpIntent, stub.lastOtp(DEVICE_IMEI));
        AppTestSupport.waitFor("registered", () -> GCApplication.settings.isLoggedIn());
        Map<String, Object> user = stub.user(ISD + MOBILE);
        assertEquals("app", user.get("utm_source"));
        assertEquals("refer", user.get("utm_campaign"));
        assertNotNull(user.get("referrer_code"));
        // Once registration has sent the referrer values, the stored source and code read back as
        // empty strings rather than null.
        assertEquals("", GCReferrerReceiver.getUtmSource());
        assertEquals("", GCReferrerReceiver.getReferrerCode());
    }
}
