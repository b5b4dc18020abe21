/*
 * Launches GCSplashActivity under Robolectric against the stub backend and checks which screen it
 * starts next. The @Before step resets the backend, gives each test a fresh offer database and
 * sets up the phone. The tests then vary one thing each: no login, a saved login, or no Play
 * services package. idleFor advances the main looper's fake clock, so runnables posted with a
 * delay up to that time run without real waiting. nextStartedActivity pops started intents one at
 * a time, in order.
 */
package com.welravo.mygenie;

import static com.welravo.mygenie.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.activities.GCMobileConfirmationActivity;
import com.welravo.mygenie.activities.GCSplashActivity;
import com.welravo.mygenie.stubs.StubBackend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher starts the app, checks the phone and routes to sign-up or home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubBackend stub;

    @Before
    public void setUp() throws Exception {
        stub = AppTestSupport.setUpPhone();
    }

    /**
     * Idles 2 s, polls for up to 15 s of real time until the country list is saved, then idles 4 s
     * more before reading the first started intent. That intent is null if nothing was started.
     */
    private Intent launch() throws Exception {
        GCSplashActivity splash = Robolectric.buildActivity(GCSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTestSupport.waitFor("country list", () -> !GCApplication.session.getCountryList().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return AppTestSupport.nextStartedActivity(splash);
    }

    @Test
    public void loggedOutUserIsSentToMobileConfirmation() throws Exception {
        Intent next = launch();
        assertEquals(GCMobileConfirmationActivity.class.getName(), next.getComponent().getClassName());
        // The first-launch flag is set on the way to sign-up as well, not only after a login.
        assertTrue(GCApplication.session.isFirstLaunchDone());
    }

    @Test
    public void loggedInUserGoesHomeOnceAfterLeavingAndComingBack() throws Exception {
        // The login preferences must be written before the splash is built, or it routes as logged
        // out.
        AppTestSupport.signIn(stub, 10);
        ActivityController<GCSplashActivity> controller = Robolectric.buildActivity(GCSplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Leaving and coming back within the first second must not start the home screen twice.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Intent next = AppTestSupport.nextStartedActivity(controller.get());
        assertEquals(GCMainActivity.class.getName(), next.getComponent().getClassName());
        // The first intent has already been popped, so null here means no second start was queued.
        assertNull(AppTestSupport.nextStartedActivity(controller.get()));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndNothingStarts() throws Exception {
        // setUpPhone installed this package, so removing it is what makes the Play services check
        // fail.
        shadowOf(app().getPackageManager()).removePackage("com.google.android.gms");
        GCSplashActivity splash = Robolectric.buildActivity(GCSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // getLatestDialog gives the most recently shown dialog and is null if none was shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(AppTestSupport.nextStartedActivity(splash));
    }
}
