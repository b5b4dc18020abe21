/*
 * Robolectric tests for the main activity: the drawer header, the screens its items open, back
 * handling, and the intents the refer, rate, support and about screens start. Each test signs in a
 * user with a balance of 10, then opens the activity through openMain. select switches the drawer
 * item, and shown reads the fragment in the body container. Both openMain and select idle the main
 * looper for 500 ms, so fragment transactions and posted work finish before the asserts.
 */
package com.welravo.mygenie;

import static com.welravo.mygenie.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.fragments.GCAboutFragment;
import com.welravo.mygenie.fragments.GCEarnedDialogFragment;
import com.welravo.mygenie.fragments.GCHistoryFragment;
import com.welravo.mygenie.fragments.GCHomeFragment;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.stubs.StubBackend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen, its drawer and the screens the drawer opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StubBackend stub;
    private UserProfile user;

    @Before
    public void setUp() throws Exception {
        // Fresh stub and database for every test, followed by sign-in. The user is kept for the
        // referral-code check.
        stub = AppTestSupport.setUpPhone();
        user = AppTestSupport.signIn(stub, 10);
    }

    private GCMainActivity openMain(boolean firstTime) {
        // setUpPhone turns the welcome gift off. openMain sets both the static flag and the intent
        // extra, so the earned dialog shows only when firstTime is true.
        GCApplication.showWelcomeGift = firstTime;
        Intent intent = new Intent(app(), GCMainActivity.class).putExtra("user_first_time", firstTime);
        GCMainActivity activity = Robolectric.buildActivity(GCMainActivity.class, intent).setup().get();
        // idleFor advances the looper clock, which also runs delayed posts, not only ones already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private void select(GCMainActivity activity, int position) {
        activity.selectNavigationItem(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The fragment currently in the main body container. Tests check its type to see which screen
     * is showing.
     */
    private Fragment shown(GCMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void drawerShowsUserOpensScreensAndBackReturnsHome() throws Exception {
        GCMainActivity activity = openMain(true);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("earnedDialog") instanceof GCEarnedDialogFragment);
        // Name and mobile come from the stub user signIn stored. The mobile reads "+" + ISD +
        // MOBILE.
        assertEquals("Test User", ((TextView) activity.findViewById(R.id.tv_drawer_user_name)).getText().toString());
        assertEquals("+919876543210", ((TextView) activity.findViewById(R.id.tv_drawer_user_mobile)).getText().toString());
        assertTrue(shown(activity) instanceof GCHomeFragment);

        // Drawer position 1 is the wallet history screen, as the title check confirms.
        select(activity, 1);
        assertTrue(shown(activity) instanceof GCHistoryFragment);
        assertEquals(app().getString(R.string.nav_title_wallet_history), activity.getSupportActionBar().getTitle());

        // Back from history returns to home instead of finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(activity) instanceof GCHomeFragment);
        activity.onBackPressed();
        assertTrue(!activity.isFinishing());
        // On home, the first back leaves the activity open and only the second one finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void waitForOfferRows(GCMainActivity activity) throws Exception {
        // The list is looked up on each poll because the home fragment may be replaced, and the
        // offers arrive from a network thread.
        AppTestSupport.waitFor("offer rows", () -> {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview_fragment_offers);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
    }

    @Test
    public void homeTabsComeBackFilledAndTheWalletChipOpensTheRechargeTab() throws Exception {
        GCMainActivity activity = openMain(false);
        waitForOfferRows(activity);
        // Position 7 is the about screen. Leaving home makes the static tab-layout getter return
        // null.
        select(activity, 7);
        assertNull(GCHomeFragment.getTabLayout());
        select(activity, 0);
        assertTrue(shown(activity) instanceof GCHomeFragment);
        // Returning to home must fill the offer tabs again, not show them empty.
        waitForOfferRows(activity);

        select(activity, 1);
        // On the history screen the wallet chip goes back to home and selects pager tab 2. That
        // tab shows the balance of 10 from signIn.
        activity.findViewById(R.id.linearLayout_wallet_root).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(activity) instanceof GCHomeFragment);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager_fragment_home)).getCurrentItem());
        TextView balance = (TextView) activity.findViewById(R.id.tv_fragment_recharge_wallet_balance);
        assertTrue(balance != null && balance.getText().toString().endsWith(" 10"));
    }

    @Test
    public void referScreenSharesTheReferralLinkWithTheChosenApp() throws Exception {
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        // Registers a stand-alone app with an ACTION_SEND text/plain filter, so the share grid
        // offers exactly one target.
        AppTestSupport.installPackage(chat.getPackageName(), "Chat");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(chat, filter);

        GCMainActivity activity = openMain(false);
        // The refer tab is part of the home pager, so its views exist right after openMain without
        // choosing a drawer item.
        String policy = ((TextView) activity.findViewById(R.id.tv_fragment_share_policy1)).getText().toString();
        assertTrue(policy, policy.contains("5"));
        GridView grid = (GridView) activity.findViewById(R.id.gridView_fragment_share);
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking grid item 0 must start an intent aimed at that app's component. Its text must
        // end with refer_url + the user's referral code.
        grid.performItemClick(null, 0, 0);
        Intent shared = AppTestSupport.nextStartedActivity(activity);
        assertEquals(chat, shared.getComponent());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                app().getString(R.string.refer_url) + user.getReferralCode()));
    }

    @Test
    public void rateOpensTheStoreAndFeedbackAnEmail() throws Exception {
        GCMainActivity activity = openMain(false);
        // Position 3 shows a dialog instead of a screen. Its positive button opens the store page
        // for the app's own package.
        select(activity, 3);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = AppTestSupport.nextStartedActivity(activity);
        assertEquals(Uri.parse("market://details?id=com.welravo.mygenie"), store.getData());

        // The dialog is opened again because the first click dismissed it. The negative button
        // sends feedback in an ACTION_SEND wrapped in a chooser (EXTRA_INTENT).
        select(activity, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = AppTestSupport.nextStartedActivity(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("+919876543210"));
    }

    @Test
    public void supportPageCarriesTheUserAndMailLinksOpenAnEmail() throws Exception {
        GCMainActivity activity = openMain(false);
        // Position 6 is support. Its web page URL carries the user as URL-encoded query values:
        // space as %20, @ as %40 and + as %2B.
        select(activity, 6);
        assertEquals(app().getString(R.string.nav_title_support), activity.getSupportActionBar().getTitle());
        WebView webView = (WebView) activity.findViewById(R.id.webView_fragment_faqs);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.contains("name=Test%20User") && url.contains("email=test%40example.com")
                && url.contains("mobile_number=%2B919876543210"));

        // Calling the WebViewClient directly stands in for the user tapping a mailto link in the
        // page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:help@example.com");
        Intent email = AppTestSupport.nextStartedActivity(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), email.getData());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTwitter() throws Exception {
        GCMainActivity activity = openMain(false);
        // Position 7 is about. The Twitter button starts a chooser whose wrapped intent views a
        // twitter.com URL.
        select(activity, 7);
        assertTrue(shown(activity) instanceof GCAboutFragment);
        assertEquals("Version : 1.0", ((TextView) activity.findViewById(R.id.tv_fragment_about_version)).getText().toString());
        activity.findViewById(R.id.img_btn_fragment_about_twitter).performClick();
        Intent view = AppTestSupport.nextStartedActivity(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull(view.getData());
        assertTrue(view.getData().toString().startsWith("https://twitter.com/"));
    }
}
