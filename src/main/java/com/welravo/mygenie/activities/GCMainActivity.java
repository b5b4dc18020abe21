/*
 * Main screen that hosts a navigation drawer and swaps the page body according to the selected
 * drawer item's order number (0 to 7). A tap, or a call to selectNavigationItem, closes the drawer
 * and calls showPattern 300 ms later. showPattern builds the fragment with its arguments, sets the
 * toolbar title through onResult(String) and then adjusts the toolbar elevation. selectedPattern
 * records which page is showing, and defaultTab holds a one-shot home tab request that comes from
 * the launching intent or the wallet button. initData reads header views from navigationView, so
 * initViews must have run first; back presses go from closing the drawer, to returning home, to a
 * two-press exit.
 */
package com.welravo.mygenie.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welravo.mygenie.AppConstants;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.activities.base.GCBaseActivity;
import com.welravo.mygenie.core.UserSessionManager;
import com.welravo.mygenie.fragments.GCAboutFragment;
import com.welravo.mygenie.fragments.GCEarnedDialogFragment;
import com.welravo.mygenie.fragments.GCHistoryFragment;
import com.welravo.mygenie.fragments.GCHomeFragment;
import com.welravo.mygenie.fragments.GCProfileFragment;
import com.welravo.mygenie.fragments.GCWebFragment;
import com.welravo.mygenie.listeners.DialogClickListener;
import com.welravo.mygenie.listeners.ObjectCallback;
import com.welravo.mygenie.listeners.StringCallback;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.DialogUtils;
import com.welravo.mygenie.util.ImageUtils;

import java.io.File;

/**
 * Acts as the click listener for the drawer header, the String callback for page titles and the
 * Object callback that reloads the drawer header.
 */
public class GCMainActivity extends GCBaseActivity implements View.OnClickListener, StringCallback, ObjectCallback {

    private static String tag = GCMainActivity.class.getSimpleName();
    private Context context;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private ImageView profileImage;
    private TextView userNameView, userMobileView;
    private LinearLayout headerContainer;
    private UserProfile userProfile;
    private Country country;
    /**
     * Time in milliseconds during which a second back press on the home page closes the activity.
     */
    private final int backPressDelay = 2000;

    /**
     * Order of the drawer item whose page is showing; it starts at -1, so the first showPattern
     * call always passes its "changed" check.
     */
    private int selectedPattern = -1;
    /**
     * Tab index passed to the home fragment as ARG_DEFAULT_TAB. While it is above 0 it forces
     * showPattern to rebuild the page even when that item is already selected.
     */
    private int defaultTab = 0;
    /**
     * True during the backPressDelay window after the first back press on the home page.
     */
    private boolean exitPending = false;

    /**
     * Page fragment last built by showPattern; it stays unchanged when the rate item is chosen.
     */
    private Fragment currentFragment = null;

    @Override
    protected void initViews() {
        context = this;
        // The session manager is recreated here, so refreshUserProfile and the logout checks in
        // this activity use one bound to this context.
        GCApplication.settings = new UserSessionManager(context);

        GCApplication.setVisibleActivity(tag, context);

        toolbar = setupToolbar();
        getSupportActionBar().setHomeButtonEnabled(true);
        // Starts flat, matching the elevation updateToolbarElevation gives the home page (order
        // 0).
        updateToolbarElevation(0);

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // Toggles the tapped item's checked state.
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                // Order 3 only opens the rate dialog, so the item of the page still showing is
                // checked again and keeps the drawer highlight.
                if(menuItem.getOrder() == 3) {
                    // Retain current selected pattern.
                    navigationView.getMenu().getItem(selectedPattern).setChecked(true);
                }

                drawerLayout.closeDrawers();

                // The page switch is posted 300 ms after closeDrawers, so it runs once the drawer
                // has started closing.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        showPattern(menuItem.getOrder());
                    }

                }, 300);

                return true;
            }
        });

        // Assigned after the item listener is set, which is still fine because the listener only
        // reads drawerLayout when an item is actually selected.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setMotionEventSplittingEnabled(true);

        // Links the toolbar's drawer icon to the drawer and hides the keyboard whenever the drawer
        // opens.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AppUtils.hideKeyboard(GCMainActivity.this);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        // A launching intent can ask for a home tab. For example, a value of 2 reaches the home
        // fragment as ARG_DEFAULT_TAB 2 on the first showPattern(0).
        if(getIntent().hasExtra("ARG_DEFAULT_TAB")) {
            defaultTab = getIntent().getIntExtra("ARG_DEFAULT_TAB", 0);
        }

        // Acts as if the first item were tapped, so the listener runs and shows the home page
        // after its 300 ms delay.
        selectNavigationItem(0);

    }

    /**
     * Does nothing when the same item is chosen again with no pending default tab. For example,
     * choosing Home while on Home with defaultTab 0 returns at once, but onWalletClicked sets
     * defaultTab to 2 and forces a fresh home fragment.
     */
    private void showPattern(int tag) {

        if (selectedPattern != tag || defaultTab > 0) {

            String title = getString(R.string.app_name);
            // Marks the rate item, which shows a dialog instead of replacing the page.
            boolean rateAppShown = false;
            Bundle args = null;

            switch (tag) {

                case 0:

                    selectedPattern = tag;
                    currentFragment = GCHomeFragment.newInstance(tag, title, this);
                    break;

                case 1:

                    selectedPattern = tag;
                    title = getString(R.string.nav_title_wallet_history);
                    currentFragment = GCHistoryFragment.newInstance(tag, title, this);
                    break;

                case 2:

                    selectedPattern = tag;
                    title = getString(R.string.nav_title_my_profile);
                    currentFragment = GCProfileFragment.newInstance(tag, title, this);
                    break;

                case 3:

                    // Leaves selectedPattern and currentFragment as they were, so the page behind
                    // the dialog still counts as selected.
                    rateAppShown = true;
                    title = getString(R.string.nav_title_rate_app);
                    DialogUtils.showRateAppDialog(this, userProfile).show();
                    break;

                case 4:

                    selectedPattern = tag;
                    title = getString(R.string.nav_title_faqs);
                    // Orders 4, 5 and 6 all use the web fragment and differ only in the ARG_URL
                    // they receive below.
                    currentFragment = GCWebFragment.newInstance(tag, title);
                    break;

                case 5:

                    selectedPattern = tag;
                    title = getString(R.string.nav_title_terms_and_conditions);
                    currentFragment = GCWebFragment.newInstance(tag, title);
                    break;

                case 6:

                    selectedPattern = tag;
                    title = getString(R.string.nav_title_support);
                    currentFragment = GCWebFragment.newInstance(tag, title);
                    break;

                case 7:

                    selectedPattern = tag;
                    title = getString(R.string.nav_title_about);
                    currentFragment = GCAboutFragment.newInstance(tag, title);
                    break;
            }

            // The rate item only shows a dialog; any other item (re)attaches the current fragment.
            if(currentFragment != null && !rateAppShown) {

                // Every page receives its order and title, and some also get an extra argument
                // chosen by order.
                args = new Bundle();
                args.putInt("ARG_PATTERN", tag);
                args.putString("ARG_TITLE", title);

                switch(tag) {

                    case 0:
                        args.putInt("ARG_DEFAULT_TAB", defaultTab);
                        break;
                    case 4:
                        args.putString("ARG_URL", "https://portal.example/app/faqs.html");
                        break;
                    case 5:
                        args.putString("ARG_URL", "https://portal.example/app/terms.html");
                        break;
                    case 6:
                        // Builds the support page address from the profile. The name and email are
                        // URI-encoded, and %2B is the encoded plus sign in front of the mobile
                        // number. For example, dial code 44 and number 7000000000 give
                        // mobile_number=%2B447000000000.
                        args.putString("ARG_URL", "https://portal.example/app/support.php?name=" +
                                        Uri.encode(userProfile.getName()) + "&email=" +
                                        Uri.encode(userProfile.getEmail()) + "&mobile_number=%2B" +
                                        userProfile.getIsdDialCode() + userProfile.getMobileNumber());
                        break;

                }

                currentFragment.setArguments(args);

                // The fragment replaces the body without being added to the back stack, so
                // onBackPressed handles going back to the home page instead of popping fragments.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container_body, currentFragment)
                        .commit();

                // Title is a String, so this calls the String overload, which sets the toolbar
                // title.
                onResult(title);

                // The default tab is used only once; later home visits pass tab 0 unless a new
                // request sets it again.
                defaultTab = 0;

            }
            // Copied into a final local for the posted runnable. The elevation changes 100 ms
            // later, and for the rate item (3) updateToolbarElevation leaves it as it is.
            final int pattern = tag;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateToolbarElevation(pattern);
                }
            }, 100);
        }
    }

    /**
     * Shows a non-cancelable alert whose close button ends the app through AppUtils.killApp.
     */
    private void showErrorDialog(String message) {

        AppUtils.hideKeyboard(this);

        DialogUtils.showAlertDialog(context, null, message, getString(R.string.close), false, false, new DialogClickListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                AppUtils.killApp(GCMainActivity.this, "Unsupported device");
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Home (0) and history (1) pages get a flat toolbar, rate (3) keeps whatever is set, and every
     * other order uses the toolbar_elevation dimension.
     */
    private void updateToolbarElevation(int tag) {

        switch(tag) {

            case 0:
            case 1:
                getSupportActionBar().setElevation(0.0F);
                break;

            case 3:
                break;

            default:
                getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
                break;
        }
    }

    /**
     * Reloads the profile and country, then fills the wallet balance, name, mobile number and
     * avatar in the drawer header. A ClassCastException or NullPointerException while doing so
     * shows an error toast and runs checkAndLogout.
     */
    private void refreshUserProfile() {

        try {

            userProfile = GCApplication.settings.getUserProfile();
            country = GCApplication.session.getCountry();
            setWalletBalance(country.getCurrencySymbol(), userProfile.getWalletBalance());

            if (TextUtils.isEmpty(userProfile.getName())) {
                userNameView.setText(getString(R.string.user_name));
            } else {
                // Placeholder texts from resources replace an empty name or an empty mobile
                // number.
                userNameView.setText(userProfile.getName() + "");
            }

            if (TextUtils.isEmpty(userProfile.getMobileNumber())) {
                userMobileView.setText(getString(R.string.user_mobile));
            } else {
                userMobileView.setText("+" + userProfile.getIsdDialCode() + userProfile.getMobileNumber());
            }

            // The avatar file is named from the dial code plus the mobile number with a .jpeg
            // extension, inside AppConstants.IMAGE_DIRECTORY; ic_avatar is passed for both
            // placeholder drawables.
            ImageUtils.loadImageFromFile(context, profileImage, R.drawable.ic_avatar, R.drawable.ic_avatar, true,
                    new File(AppConstants.IMAGE_DIRECTORY, userProfile.getIsdDialCode() + userProfile.getMobileNumber() + ".jpeg"));

        } catch (ClassCastException e) {

            Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            GCApplication.settings.checkAndLogout();

        } catch (NullPointerException e) {

            Toast.makeText(context, getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            GCApplication.settings.checkAndLogout();
        }
    }

    /**
     * Accepts only positions from 0 to menu size minus 1. performIdentifierAction sends the item
     * to the navigation listener just as a tap would.
     */
    public void selectNavigationItem(int position) {

        if(navigationView != null && position >= 0 && (navigationView.getMenu().size() - 1 >= position)) {

            navigationView.getMenu()
                    .performIdentifierAction(
                            navigationView.getMenu().getItem(position).getItemId(), position);
        }
    }

    /**
     * Reloads the drawer header, and when the home page is showing also refreshes its recharge and
     * share sections; any exception from those refreshes is ignored.
     */
    @Override
    public void onResult(Object object) {
        refreshUserProfile();
        try {
            if (currentFragment!=null && currentFragment instanceof GCHomeFragment) {
                ((GCHomeFragment) currentFragment).refreshRecharge();
                ((GCHomeFragment) currentFragment).refreshShare();
            }

        }catch (Exception e){
            // Do nothing
        }

    }

    /**
     * Sets the toolbar title only if an action bar exists.
     */
    @Override
    public void onResult(String title) {

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Looks up the views of the first navigation header; a tap on the header container opens the
     * profile page.
     */
    @Override
    protected void initData() {
        headerContainer = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.linearLayout_drawer_header_container);
        userNameView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_drawer_user_name);
        userMobileView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_drawer_user_mobile);
        profileImage = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.img_drawer_user_profile);
        headerContainer.setOnClickListener(this);
    }

    /**
     * Runs only when checkAndLogout returns false. It reloads the profile and may show the welcome
     * gift dialog.
     */
    @Override
    protected void initListeners() {

        if (!GCApplication.settings.checkAndLogout()) {
            refreshUserProfile();
            try {
                // getExtras() may be null here, and the resulting NullPointerException is caught
                // below, which skips the dialog. The gift dialog only shows while showWelcomeGift
                // is true, and that flag is cleared afterwards.
                if (GCApplication.showWelcomeGift && getIntent() != null && getIntent().getExtras().containsKey("user_first_time") && userProfile.getWalletBalance() > 0 && getIntent().getExtras().getBoolean("user_first_time")) {

                    // Removes any earlier "earnedDialog" before showing a new one, and adds the
                    // transaction to the back stack so back dismisses the dialog.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                    Fragment existing = getSupportFragmentManager().findFragmentByTag("earnedDialog");
                    if (existing != null) {
                        transaction.remove(existing);
                    }
                    transaction.addToBackStack(null);

                    GCEarnedDialogFragment.newInstance(0, getString(R.string.welcome_gift), country.getCurrencySymbol(), userProfile.getWalletBalance(), getString(R.string.view_offers))
                            .show(transaction, "earnedDialog");
                }

            }catch (NullPointerException e){}
            // Cleared whether or not the dialog was shown, so the gift dialog appears at most once
            // each time the flag is set.
            GCApplication.showWelcomeGift = false;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Back first closes an open drawer, then returns to the home page from any other page. On the
     * home page it needs two presses within backPressDelay to close.
     */
    @Override
    public void onBackPressed() {

        AppUtils.hideKeyboard(this);

        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        } else if (selectedPattern != 0) {
            selectNavigationItem(0);
        } else {

            if(exitPending) {

                // The application-wide flag is set before the activity closes.
                GCApplication.appInitialized = true;
                super.onBackPressed();
                finish();

            } else {

                exitPending = true;
                Toast.makeText(this, getString(R.string.message_back_to_close), Toast.LENGTH_SHORT).show();

                // Ends the exit window after backPressDelay, so a later single press shows the
                // toast again.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        exitPending = false;
                    }

                }, backPressDelay);
            }
        }
    }

    // Implements navigation
    @Override
    public void onClick(View v) {

        // The header container is the only view handled here; a tap on it opens the profile page.
        switch (v.getId()) {

            case R.id.linearLayout_drawer_header_container:

                openProfile();
                break;
        }
    }

    /**
     * Returns true without inflating a menu, so the toolbar shows no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each resume hides the keyboard and repeats the device checks, showing the exit dialog if a
     * visible keyboard or a system older than Ice Cream Sandwich is detected.
     */
    @Override
    protected void onResume() {

        super.onResume();

        AppUtils.hideKeyboard(this);

        if (GCApplication.isKeyboardVisible()) {

            showErrorDialog(getString(R.string.error_message_non_device));

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            showErrorDialog(getString(R.string.error_message_device_os_unsupported));
        }
    }

    /**
     * A logout check runs on every start, and any NullPointerException it throws is ignored.
     */
    @Override
    protected void onStart() {
        super.onStart();

        try {
            GCApplication.settings.checkAndLogout();
        }catch (NullPointerException e){

        }
    }

    /**
     * Setting defaultTab to 2 makes showPattern rebuild the home page even when it is already
     * showing, and opens that tab.
     */
    @Override
    protected void onWalletClicked() {

        defaultTab = 2;
        selectNavigationItem(0);
    }

    /**
     * Switches to the profile item (2) unless it is already showing, and closes the drawer in both
     * cases.
     */
    protected void openProfile()
    {

        if(selectedPattern != 2) {
            selectNavigationItem(2);
        }
        drawerLayout.closeDrawers();

    }
}
