/*
 * Drives the profile screen of a signed-in user through the real main activity, with a stub
 * backend behind it. Setup signs in, opens the main screen and taps the drawer header to reach the
 * profile form. Each test then fills the name and email boxes through one helper and presses save.
 * The first test checks the stub server's record, the stored session profile and the drawer label;
 * the second checks the toast and an untouched server record when the email is rejected.
 */
package com.welravo.mygenie;

import static com.welravo.mygenie.AppTestSupport.ISD;
import static com.welravo.mygenie.AppTestSupport.MOBILE;
import static com.welravo.mygenie.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.stubs.StubBackend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * My profile, edited and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StubBackend stub;
    private GCMainActivity activity;

    @Before
    public void setUp() throws Exception {
        stub = AppTestSupport.setUpPhone();
        AppTestSupport.signIn(stub, 10);
        activity = Robolectric.buildActivity(GCMainActivity.class).setup().get();
        // Half a second of main-looper time lets the activity's posted work run before the drawer
        // header is tapped; the second idle lets the profile screen come up before its title is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.linearLayout_drawer_header_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app().getString(R.string.nav_title_my_profile), activity.getSupportActionBar().getTitle());
    }

    private void save(String name, String email) {
        ((EditText) activity.findViewById(R.id.et_fragment_profile_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_fragment_profile_email)).setText(email);
        // Only fills and clicks; callers check the outcome themselves, polling with waitFor where
        // the server or session update lands later.
        activity.findViewById(R.id.btn_fragment_profile_save).performClick();
    }

    @Test
    public void editedProfileIsSavedOnServerSessionAndDrawer() throws Exception {
        save("Asha Rao", "asha@example.com");
        // Polls until the stub holds the new name for the signed-in user, whose key is the dial
        // code followed by the mobile number.
        AppTestSupport.waitFor("profile saved", () -> "Asha Rao".equals(stub.user(ISD + MOBILE).get("name")));
        assertEquals("asha@example.com", stub.user(ISD + MOBILE).get("email"));
        AppTestSupport.waitFor("session", () -> "Asha Rao".equals(GCApplication.settings.getUserProfile().getName()));
        assertEquals("asha@example.com", GCApplication.settings.getUserProfile().getEmail());
        assertEquals("Asha Rao", ((TextView) activity.findViewById(R.id.tv_drawer_user_name)).getText().toString());
    }

    @Test
    public void badEmailIsRefused() throws Exception {
        save("Asha Rao", "asha@");
        assertEquals(app().getString(R.string.error_message_invalid_email), ShadowToast.getTextOfLatestToast());
        // The server keeps the name it had from sign-in, so the refused form never changed the
        // server's record.
        assertEquals("Test User", stub.user(ISD + MOBILE).get("name"));
    }
}
