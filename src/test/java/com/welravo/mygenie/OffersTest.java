/*
 * Robolectric tests for the offers list on the home screen and for an offer's description and
 * install. Each test signs in a user with a balance of 10 and opens the main activity through
 * openOffers. That helper waits until the stub's offers are stored and shown, then idles once more
 * so rows are laid out. tap sends a real down and up touch to a row, so the list's own touch
 * handling decides what a tap does. positionOf finds an offer's row by its app name among the rows
 * on screen. openDescription needs the offer already in the database, so it runs after openOffers.
 */
package com.welravo.mygenie;

import static com.welravo.mygenie.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.activities.GCOfferDescriptionActivity;
import com.welravo.mygenie.core.AppPreferences;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.model.Offer;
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
 * The offers list, an offer's description and its install.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    private StubBackend stub;

    @Before
    public void setUp() throws Exception {
        stub = AppTestSupport.setUpPhone();
        AppTestSupport.signIn(stub, 10);
    }

    private GCMainActivity openOffers() throws Exception {
        // The overload that takes a controller lets a test keep it and drive the lifecycle (pause,
        // stop, recreate) later.
        return openOffers(Robolectric.buildActivity(GCMainActivity.class));
    }

    private GCMainActivity openOffers(ActivityController<GCMainActivity> controller) throws Exception {
        GCMainActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview_fragment_offers);
        AppTestSupport.waitFor("offers", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // The extra 100 ms lets the list lay out its rows after the adapter fills, so
        // findViewByPosition and getChildAt see them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private void tap(RecyclerView list, int position) {
        // findViewByPosition only finds rows that are laid out. The touch goes to the centre of
        // the row's bounds, with the up event 50 ms after the down.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private int positionOf(RecyclerView list, String offerId) {
        String name = OfferDatabase.getOffer(offerId).getAppName();
        // Only the attached children are searched. The result is -1 when no visible row shows the
        // offer's app name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return -1;
    }

    private GCOfferDescriptionActivity openDescription(String offerId) {
        // The offer is read from the database, so it must be stored first; openOffers does that in
        // the tests that use this.
        Intent intent = new Intent(app(), GCOfferDescriptionActivity.class)
                .putExtra(GCOfferDescriptionActivity.offerExtraKey, OfferDatabase.getOffer(offerId));
        return Robolectric.buildActivity(GCOfferDescriptionActivity.class, intent).setup().get();
    }

    @Test
    public void offersAreListedWithoutInstalledAppsAndATapOpensTheDescription() throws Exception {
        AppTestSupport.installPackage("com.example.news", "News");
        GCMainActivity activity = openOffers();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview_fragment_offers);
        // The stub serves 5 offers and all are stored, but the one for the installed News app is
        // left out of the list, so 4 rows show.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(5, OfferDatabase.getAllOffers().size());

        tap(list, 0);
        Intent description = AppTestSupport.nextStartedActivity(activity);
        assertEquals(GCOfferDescriptionActivity.class.getName(), description.getComponent().getClassName());
        Offer offer = (Offer) description.getSerializableExtra(GCOfferDescriptionActivity.offerExtraKey);
        // Row 0 is offer 101, and the started intent carries it as a Serializable extra.
        assertEquals("101", offer.getOfferAdId());
    }

    @Test
    public void referTapOpensTheReferTabAndBannerTapItsTrackingUrl() throws Exception {
        GCMainActivity activity = openOffers();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview_fragment_offers);
        tap(list, positionOf(list, "103"));
        shadowOf(Looper.getMainLooper()).idle();
        // Offer 103's row is a refer row: the tap switches the home pager to tab 1 instead of
        // opening a description.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager_fragment_home)).getCurrentItem());

        tap(list, positionOf(list, "104"));
        // Offer 104 is a banner. Its tap shows a progress dialog while the tracking URL is
        // fetched, and the dialog is gone once the page opens.
        ProgressDialog redirecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(redirecting.isShowing());
        // A one-slot array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        AppTestSupport.waitFor("banner page", () -> (started[0] = AppTestSupport.nextStartedActivity(activity)) != null);
        assertFalse(redirecting.isShowing());
        Intent page = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(page.getDataString().startsWith(app().getString(R.string.base_url) + "track/"));
    }

    @Test
    public void leadOfferOpensItsTrackingUrlWithoutAnInstallRecord() throws Exception {
        openOffers();
        // Offer 105 is a lead offer: install opens its tracking URL directly and stores no install
        // record.
        GCOfferDescriptionActivity activity = openDescription("105");
        activity.findViewById(R.id.btn_offer_desc_install).performClick();
        final Intent[] started = new Intent[1];
        AppTestSupport.waitFor("lead page", () -> (started[0] = AppTestSupport.nextStartedActivity(activity)) != null);
        assertTrue(started[0].getDataString().startsWith(app().getString(R.string.base_url) + "track/"));
        assertNull(OfferDatabase.getInstallByOfferId("105"));
    }

    @Test
    public void installStoresTheRecordAndOpensTheStoreLink() throws Exception {
        openOffers();
        GCOfferDescriptionActivity activity = openDescription("101");
        activity.findViewById(R.id.btn_offer_desc_install).performClick();
        final Intent[] started = new Intent[1];
        AppTestSupport.waitFor("store link", () -> (started[0] = AppTestSupport.nextStartedActivity(activity)) != null);
        // Offer 101's store link opens as is. The stored record has the resolved link type and the
        // default status, since the app is not installed yet.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.puzzle"), started[0].getData());
        InstallRecord record = OfferDatabase.getInstallByOfferId("101");
        assertEquals("com.example.puzzle", record.getPackageName());
        assertEquals(AppConstants.LINK_TYPE_RESOLVED, record.getType());
        assertEquals(AppConstants.INSTALL_STATUS_DEFAULT, record.getStatus());
    }

    @Test
    public void clickLimitReachedRemovesTheOffer() throws Exception {
        openOffers();
        // With the click limit at 0 the install click deletes the offer, closes the description
        // and stores no record.
        stub.setClickLimit("101", 0);
        GCOfferDescriptionActivity activity = openDescription("101");
        activity.findViewById(R.id.btn_offer_desc_install).performClick();
        AppTestSupport.waitFor("offer removed", () -> OfferDatabase.getOffer("101") == null);
        assertTrue(activity.isFinishing());
        assertNull(OfferDatabase.getInstallByOfferId("101"));
    }

    private String promptMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is showing, so waitFor can compare with equals on every poll
        // without a null check.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void updateCodeInTheOffersAnswerShowsItsPrompt() throws Exception {
        stub.setUpdateCode(AppPreferences.UPDATE_CODE_NORMAL);
        openOffers();
        AppTestSupport.waitFor("update reminder", () -> promptMessage().equals(app().getString(R.string.message_update_normal)));

        // The offers are fetched once per start of the app; start it again.
        stub.setUpdateCode(AppPreferences.UPDATE_CODE_MAJOR);
        // The first fetch cleared this flag, and offers are fetched only while it is true, so it
        // is set again to act as a fresh start.
        GCApplication.appInitialized = true;
        GCMainActivity activity = Robolectric.buildActivity(GCMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppTestSupport.waitFor("major update", () -> promptMessage().equals(app().getString(R.string.message_update_major)));
        // A major update prompt cannot be cancelled and hides the offers list.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerview_fragment_offers).getVisibility());
    }

    @Test
    public void bannerAnswerAfterLeavingTheScreenIsDropped() throws Exception {
        ActivityController<GCMainActivity> controller = Robolectric.buildActivity(GCMainActivity.class);
        GCMainActivity activity = openOffers(controller);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview_fragment_offers);
        tap(list, positionOf(list, "104"));
        // The activity is destroyed before the banner answer arrives. The sleep and idle then
        // deliver that answer, and nothing may be started.
        controller.pause().stop().destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppTestSupport.nextStartedActivity(activity));
    }

    @Test
    public void otherAnswerCodeShowsTheErrorInsteadOfTheSpinner() throws Exception {
        // A responseCode of 1 is neither success nor an update code. The screen shows the generic
        // error and hides the spinner.
        stub.setBody("offers", "{\"responseCode\":1}");
        GCMainActivity activity = Robolectric.buildActivity(GCMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView error = (TextView) activity.findViewById(R.id.tv_fragment_offers_error);
        AppTestSupport.waitFor("error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.error_message_went_wrong), error.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_fragment_offers).getVisibility());
    }

    @Test
    public void offersAreFetchedAgainAfterTheAppWasHiddenEvenWhenThePhoneTurns() throws Exception {
        ActivityController<GCMainActivity> controller = Robolectric.buildActivity(GCMainActivity.class);
        openOffers(controller);
        // A finished fetch leaves appInitialized false.
        assertFalse(GCApplication.appInitialized);
        // The app goes to the background, and the system tells its components the UI is hidden.
        controller.pause().stop();
        // Both the application and the activity get the callback, as the system sends it to each
        // component. After it the flag is true again.
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(GCApplication.appInitialized);

        // Back in the app, the phone turns before the offers arrive; the kept offers page fetches.
        controller.start().resume();
        // recreate stands in for the phone turning. waitFor checks that the fetch still happens
        // after it and clears the flag.
        controller.recreate();
        AppTestSupport.waitFor("offers fetched", () -> !GCApplication.appInitialized);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.recyclerview_fragment_offers).getVisibility());
    }

    @Test
    public void descriptionWithoutAnOfferClosesWithoutSaving() {
        // Started with no offer extra, the description only finishes on back; the test checks that
        // it can also be paused, stopped and destroyed.
        ActivityController<GCOfferDescriptionActivity> description = Robolectric.buildActivity(
                GCOfferDescriptionActivity.class, new Intent(app(), GCOfferDescriptionActivity.class)).setup();
        description.get().onBackPressed();
        assertTrue(description.get().isFinishing());
        description.pause().stop().destroy();
    }
}
