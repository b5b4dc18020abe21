/*
 * Drives GCMainActivity through a mobile recharge paid from the wallet and through the wallet
 * history's tabs. Each test signs in with a set balance first. Results are checked on both sides:
 * the stub backend's record for the user, and the views on screen. Network answers come on other
 * threads, so most checks poll with waitFor instead of asserting at once. The history tabs are
 * child fragments of the fragment in container_body, picked out by their ARG_PATTERN argument.
 * Pattern 0 holds pending entries and pattern 1 finished ones.
 */
package com.welravo.mygenie;

import static com.welravo.mygenie.AppTestSupport.ISD;
import static com.welravo.mygenie.AppTestSupport.MOBILE;
import static com.welravo.mygenie.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.activities.GCOfferDescriptionActivity;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.fragments.GCTransactionFragment;
import com.welravo.mygenie.stubs.StubBackend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Mobile recharge from the wallet, and the wallet history.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private StubBackend stub;

    @Before
    public void setUp() throws Exception {
        stub = AppTestSupport.setUpPhone();
    }

    private GCMainActivity openMain() {
        GCMainActivity activity = Robolectric.buildActivity(GCMainActivity.class).setup().get();
        // The half second of fake time lets the first fragment's posted work run before the test
        // touches its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /**
     * This is the server-side balance, keyed by ISD plus MOBILE as signIn stored it. Casting to
     * Number reads the value whether the map holds an integer or a double.
     */
    private double stubBalance() {
        return ((Number) stub.user(ISD + MOBILE).get("wallet_balance")).doubleValue();
    }

    private void recharge(GCMainActivity activity, int amountIndex) {
        ((Spinner) activity.findViewById(R.id.spinner_fragment_recharge_operator)).setSelection(0);
        // Idling between the two selections lets work posted by the operator choice finish before
        // the amount spinner is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.spinner_fragment_recharge_amount)).setSelection(amountIndex);
        activity.findViewById(R.id.btn_fragment_recharge_proceed).performClick();
    }

    /**
     * Returns null until the history screen and the matching tab exist. Callers poll until the
     * result is not null.
     */
    private View tab(GCMainActivity activity, int pattern) {
        Fragment history = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        for (Fragment fragment : history.getChildFragmentManager().getFragments()) {
            // A fragment without arguments would throw here, so only tabs created with ARG_PATTERN
            // may be children.
            if (fragment instanceof GCTransactionFragment && fragment.getArguments().getInt("ARG_PATTERN") == pattern) {
                return fragment.getView();
            }
        }
        return null;
    }

    private RecyclerView transactions(GCMainActivity activity, int pattern) {
        View tab = tab(activity, pattern);
        // This null passes through, so polling conditions can test for null before they read the
        // adapter.
        return tab == null ? null : (RecyclerView) tab.findViewById(R.id.recyclerview_fragment_transaction);
    }

    @Test
    public void rechargeSpendsTheWalletAndShowsInHistory() throws Exception {
        AppTestSupport.signIn(stub, 100);
        GCMainActivity activity = openMain();
        // Airtel in India offers 10, 20 and 50.
        recharge(activity, 1);
        // First the server must record the spend, then the toolbar must show it, and the local
        // profile is only checked after that.
        AppTestSupport.waitFor("recharge", () -> stubBalance() == 80);
        AppTestSupport.waitFor("balance shown", () -> "80".equals(
                ((TextView) activity.findViewById(R.id.tv_toolbar_wallet_balance)).getText().toString()));
        assertEquals(80, GCApplication.settings.getUserProfile().getWalletBalance(), 0);
        // The recharge screen shows the balance after a label, so only the trailing number is
        // compared.
        assertTrue(((TextView) activity.findViewById(R.id.tv_fragment_recharge_wallet_balance)).getText().toString().endsWith(" 80"));

        // Wallet History, another screen, then Wallet History again.
        for (int position : new int[] {1, 7, 1}) {
            activity.selectNavigationItem(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // After coming back, the finished tab must list two entries, and one of them is the
        // recharge labelled with the mobile number.
        AppTestSupport.waitFor("history", () -> transactions(activity, 1) != null && transactions(activity, 1).getAdapter().getItemCount() == 2);
        assertTrue(AppTestSupport.texts(transactions(activity, 1)).contains("Recharge " + MOBILE));
    }

    @Test
    public void amountOverTheBalanceIsRefused() throws Exception {
        AppTestSupport.signIn(stub, 15);
        GCMainActivity activity = openMain();
        // Index 1 is 20, which is more than the balance of 15.
        recharge(activity, 1);
        // Nothing is awaited before this assertion, so the refusal toast must already be showing
        // when the click returns.
        assertEquals(app().getString(R.string.error_message_recharge_balance), ShadowToast.getTextOfLatestToast());
        // A balance of 15 on the stub shows the recharge request never reached the server.
        assertEquals(15, stubBalance(), 0);
    }

    @Test
    public void historySplitsPendingAndFinishedEntriesWithTheEarnedTotal() throws Exception {
        AppTestSupport.signIn(stub, 10);
        GCMainActivity main = openMain();
        // Offer 102 only exists after the offer list has been fetched into the local database.
        AppTestSupport.waitFor("offers", () -> OfferDatabase.getOffer("102") != null);
        // A claimed install offer is pending until the install is reported.
        Intent intent = new Intent(app(), GCOfferDescriptionActivity.class)
                .putExtra(GCOfferDescriptionActivity.offerExtraKey, OfferDatabase.getOffer("102"));
        GCOfferDescriptionActivity description = Robolectric.buildActivity(GCOfferDescriptionActivity.class, intent).setup().get();
        description.findViewById(R.id.btn_offer_desc_install).performClick();
        // The install click writes an install record for offer 102, and the history reads it as a
        // pending entry.
        AppTestSupport.waitFor("install click", () -> OfferDatabase.getInstallByOfferId("102") != null);

        main.selectNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppTestSupport.waitFor("history", () -> transactions(main, 1) != null && transactions(main, 1).getAdapter().getItemCount() == 1);
        // The pending tab lists that one entry with the in-progress status. The finished tab lists
        // one entry with the success status.
        assertEquals(1, transactions(main, 0).getAdapter().getItemCount());
        assertTrue(AppTestSupport.texts(transactions(main, 0)).contains(app().getString(R.string.status_in_progress)));
        assertTrue(AppTestSupport.texts(transactions(main, 1)).contains(app().getString(R.string.status_success)));
        String earned = ((TextView) tab(main, 1).findViewById(R.id.tv_fragment_transaction_earned_amount)).getText().toString();
        // The earned total is read from the finished tab and must end in 10.
        assertTrue(earned, earned.endsWith(" 10"));
    }

    @Test
    public void emptyHistoryShowsItsMessage() throws Exception {
        AppTestSupport.signIn(stub, 0);
        GCMainActivity activity = openMain();
        activity.selectNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String empty = app().getString(R.string.error_message_empty_transaction);
        // The whole window is searched because the empty message is not inside the tab's
        // RecyclerView. texts keeps only TextViews that are shown.
        AppTestSupport.waitFor("empty message", () -> AppTestSupport.texts(activity.getWindow().getDecorView()).contains(empty));
    }

    @Test
    public void historyWithoutCountryDetailsShowsTheGenericError() throws Exception {
        AppTestSupport.signIn(stub, 10);
        GCMainActivity activity = openMain();
        // The country is cleared after the main screen has opened, so only the history's load
        // meets the missing country.
        GCApplication.session.setCountry(null);
        activity.selectNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app().getString(R.string.error_message_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedHistoryKeepsItsTabsAndLoadsTheTransactions() throws Exception {
        AppTestSupport.signIn(stub, 10);
        // The controller is kept, not just its activity, so that the screen can be recreated
        // later.
        ActivityController<GCMainActivity> controller = Robolectric.buildActivity(GCMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.get().selectNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppTestSupport.waitFor("history", () -> transactions(controller.get(), 1) != null && transactions(controller.get(), 1).getAdapter().getItemCount() == 1);

        // Turning the phone re-creates the screen with the fragments the system kept.
        controller.recreate();
        GCMainActivity again = controller.get();
        // The recreated activity has new views, so the tab is looked up again and must load its
        // one finished entry once more.
        AppTestSupport.waitFor("history again", () -> transactions(again, 1) != null && transactions(again, 1).getAdapter().getItemCount() == 1);
        assertTrue(AppTestSupport.texts(transactions(again, 1)).contains(app().getString(R.string.status_success)));
    }
}
