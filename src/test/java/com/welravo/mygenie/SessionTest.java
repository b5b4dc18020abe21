/*
 * Covers the two ways a session ends and the OTP counters kept in preferences. A helper signs in,
 * optionally wipes the stub so the server no longer knows the user, stores one install row and
 * opens the home screen. A shared check then expects the number confirmation screen to be started
 * next, the logged-in flag off, that install row gone and no alarms left scheduled. The OTP test
 * walks the request and try counters to their limits and back through a full clear.
 */
package com.welravo.mygenie;

import static com.welravo.mygenie.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.activities.GCMobileConfirmationActivity;
import com.welravo.mygenie.core.OtpPreferences;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.stubs.StubBackend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Logout, and the rules of the preferences the session rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private StubBackend stub;

    @Before
    public void setUp() throws Exception {
        stub = AppTestSupport.setUpPhone();
    }

    private GCMainActivity signedInHomeWithAnInstall(boolean serverForgetsUser) throws Exception {
        AppTestSupport.signIn(stub, 10);
        if (serverForgetsUser) {
            // Resetting the stub after sign-in leaves the phone holding a session the server no
            // longer recognises, so the home screen's own call to the server gets the unknown-user
            // answer.
            stub.reset();
        }
        // The install row exists only so the logout checks can prove local data was wiped.
        OfferDatabase.insertInstall(new InstallRecord("101", "T1", "com.example.puzzle", "store", 1L,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), true);
        GCMainActivity activity = Robolectric.buildActivity(GCMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private void assertLoggedOut(GCMainActivity activity) {
        Intent next = AppTestSupport.nextStartedActivity(activity);
        assertEquals(GCMobileConfirmationActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(GCApplication.settings.isLoggedIn());
        assertNull(OfferDatabase.getInstallByOfferId("101"));
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void lostSessionEndsInSignUp() throws Exception {
        GCMainActivity activity = signedInHomeWithAnInstall(false);
        // Wiping the auth preferences while the app still believes it is signed in is the
        // lost-session case that checkAndLogout must detect, returning true.
        app().getSharedPreferences("GenieChargeUserAuthentication", Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(GCApplication.settings.checkAndLogout());
        assertLoggedOut(activity);
    }

    @Test
    public void unknownUserAnswerLogsOut() throws Exception {
        GCMainActivity activity = signedInHomeWithAnInstall(true);
        AppTestSupport.waitFor("logout", () -> !GCApplication.settings.isLoggedIn());
        assertLoggedOut(activity);
    }

    @Test
    public void otpIsPendingAfterARequestUntilTheTriesRunOut() {
        OtpPreferences otp = GCApplication.signupState;
        assertFalse(otp.isOtpPending());
        // One request makes an OTP pending. It then allows three tries; the fourth is refused and
        // the OTP stops being pending.
        assertTrue(otp.consumeOtpRequest());
        assertTrue(otp.isOtpPending());
        assertTrue(otp.consumeOtpTry());
        assertTrue(otp.consumeOtpTry());
        assertTrue(otp.isOtpPending());
        assertTrue(otp.consumeOtpTry());
        assertFalse(otp.consumeOtpTry());
        assertFalse(otp.isOtpPending());

        // Counting the first request, this is the second, so requests remain; after the third none
        // are left and a fourth is refused.
        assertTrue(otp.consumeOtpRequest());
        assertTrue(otp.hasOtpRequestsLeft());
        assertTrue(otp.consumeOtpRequest());
        assertFalse(otp.hasOtpRequestsLeft());
        assertFalse(otp.consumeOtpRequest());
        // clearAll resets both the pending OTP and the request allowance.
        otp.clearAll();
        assertFalse(otp.isOtpPending());
        assertTrue(otp.hasOtpRequestsLeft());
    }
}
