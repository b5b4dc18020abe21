/*
 * Exercises the two push services directly. The messaging service is started with a hand-made
 * messaging intent, and the notifications it posts are read back from the shadow notification
 * manager. The token service is started to simulate a refreshed push token. That test then runs
 * the splash screen so the stored token reaches the stub backend, checks that the session's sent
 * flag flips from false to true, and checks that a later session save leaves the auth token in
 * place.
 */
package com.welravo.mygenie;

import static com.welravo.mygenie.AppTestSupport.ISD;
import static com.welravo.mygenie.AppTestSupport.MOBILE;
import static com.welravo.mygenie.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.activities.GCSplashActivity;
import com.welravo.mygenie.fcm.FCMInstanceIDService;
import com.welravo.mygenie.fcm.FCMService;
import com.welravo.mygenie.stubs.StubBackend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push notifications and the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StubBackend stub;

    @Before
    public void setUp() throws Exception {
        stub = AppTestSupport.setUpPhone();
        AppTestSupport.signIn(stub, 10);
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheVisibleScreen() throws Exception {
        // Creating the main activity makes it the visible screen, which the notification's tap
        // intent is expected to open.
        Robolectric.buildActivity(GCMainActivity.class).setup();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Bonus").putExtra("gcm_msg", "You earned 5");
        // The title and message travel as plain intent extras under the keys the service reads;
        // the start id 1 here and 2 below only number the two start commands.
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bonus", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("You earned 5", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(GCMainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Each of two notifications still opens the screen after the other one was tapped.
        Thread.sleep(5);
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 2);
        // Both posts must remain, so the second message adds a notification rather than replacing
        // the first.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // Sending each tap intent must complete without throwing, for both notifications.
            posted.contentIntent.send();
        }
    }

    @Test
    public void refreshedTokenIsSavedThenSentOnTheWayHome() throws Exception {
        // The token before the refresh is read first so the test can show that the service stored
        // a different one.
        String oldToken = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences auth = app().getSharedPreferences("GenieChargeUserAuthentication", Context.MODE_PRIVATE);
        String authToken = auth.getString("user_token", null);
        Robolectric.buildService(FCMInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        // The refreshed token lands in the session with its sent flag false, marking it as still
        // to be uploaded.
        String token = GCApplication.session.getFcmRegId();
        assertNotEquals(oldToken, token);
        assertFalse(GCApplication.session.isFcmRegIdStatus());

        Robolectric.buildActivity(GCSplashActivity.class).setup();
        // Six seconds of looper time let the splash screen's timed work run; on its way to the
        // home screen it sends the pending token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppTestSupport.waitFor("token synced", () -> GCApplication.session.isFcmRegIdStatus());
        assertEquals(token, stub.user(ISD + MOBILE).get("fcm_token"));
        // A later save of the session keeps its auth token.
        GCApplication.settings.saveUserJson(auth.getString("user_json", null));
        assertEquals(authToken, auth.getString("user_token", null));
    }
}
