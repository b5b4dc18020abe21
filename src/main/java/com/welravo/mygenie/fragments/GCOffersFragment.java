/*
 * Shows a list of offers, drawing them from a local offer store and refreshing that store from the
 * server. onStart chooses between fetchOffers and loadOffers. fetchOffers posts to the offers
 * endpoint and hands the reply to handleUpdateResponse, which stores the offers and then calls
 * loadOffers. loadOffers filters the stored offers into the offers list that the adapter displays,
 * and showState switches between progress (1), list (2) and error text (3). Taps branch on offer
 * type, and banner taps go through requestOfferInstall and handleInstallResponse to open a
 * tracking URL. The static skipProfileSave and the application-wide appInitialized flag carry
 * state across instances and between onTrimMemory and onStart.
 */
package com.welravo.mygenie.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welravo.mygenie.AppConstants;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.activities.GCOfferDescriptionActivity;
import com.welravo.mygenie.adapters.OfferAdapter;
import com.welravo.mygenie.core.EncryptionHelper;
import com.welravo.mygenie.database.OfferDatabase;
import com.welravo.mygenie.fragments.base.GCBaseFragment;
import com.welravo.mygenie.listeners.DialogClickListener;
import com.welravo.mygenie.listeners.ObjectCallback;
import com.welravo.mygenie.listeners.RecyclerItemClickListener;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.model.Offer;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.NetworkUtil;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.DialogUtils;
import com.welravo.mygenie.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ComponentCallbacks2 so the host activity can deliver onTrimMemory here once it is
 * registered in onAttach.
 */
public class GCOffersFragment extends GCBaseFragment implements ComponentCallbacks2 {

    /**
     * TAG marks the offers fetch, so onStop can cancel it without touching the banner request.
     */
    private static final String TAG = GCOffersFragment.class.getSimpleName();

    /**
     * OFFERS_TAG is the screen name sent in onResume. BANNER_TAG marks the install request so it
     * can be cancelled on its own in onDestroy.
     */
    private static final String OFFERS_TAG = GCApplication.appName + "_Offer";
    private static final String BANNER_TAG = TAG + "_Banner";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView errorText;
    /**
     * Created in onActivityCreated and given to the adapter in setupRecyclerView. loadOffers
     * clears and refills this list and then notifies the adapter. Click handling indexes it by
     * adapter position, so the list and the adapter rows must stay in step.
     */
    private List<Offer> offers;
    private UserProfile userProfile;
    private Country country;
    private OfferAdapter offersAdapter;
    private int argPattern;
    /**
     * Holds the latest update dialog so a later reply can dismiss it before another is shown.
     */
    private android.support.v7.app.AlertDialog dialog = null;
    private ProgressDialog progressDialog;
    /**
     * Told that this fragment finished, once a fetched profile has been saved. It is set by the
     * private constructor or, failing that, by onAttach.
     */
    private ObjectCallback navigationCallback;

    /**
     * Static, so it is shared by every instance. handleUpdateResponse and onTrimMemory both reset
     * it to false.
     */
    public static boolean skipProfileSave = false;

    /**
     * Leaves navigationCallback null. onAttach then fills it from the host activity.
     */
    public GCOffersFragment() {
    }

    /**
     * The callback is not stored in the arguments, so it lives only as long as this instance.
     */
    @SuppressLint("ValidFragment")
    private GCOffersFragment(ObjectCallback callback) {
        navigationCallback = callback;
    }


    private void showInvalidBannerToast() {
        Toast.makeText(getActivity(), getString(R.string.error_message_invalid_banner_redirection), Toast.LENGTH_LONG).show();
    }

    /**
     * Both keys must be present, because onActivityCreated sets up the list only when ARG_PATTERN
     * and ARG_TITLE both exist.
     */
    public static GCOffersFragment newInstance(int pattern, String title, ObjectCallback callback) {
        GCOffersFragment fragment = new GCOffersFragment(callback);
        Bundle args = new Bundle();
        args.putInt("ARG_PATTERN", pattern);
        args.putString("ARG_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Rebuilds offers from every stored offer. An offer with a package id is kept when no install
     * record says it is installed, and either the package is missing from the device or the offer
     * is a refer offer. For example, an install offer whose package is on the device with no
     * record is dropped, while a refer offer in the same state is kept.
     */
    private void loadOffers() {
        try {
            InstallRecord installRecord;
            offers.clear();
            List<Offer> allOffers = OfferDatabase.getAllOffers();
            for (Offer offer : allOffers) {
                try {
                    // A null or empty id means the offer needs no install check.
                    String appPackageName = AppUtils.extractIdParam(offer.getAppStoreId());
                    // add the non-installed offers where there is some installation reqd
                    // offers with no appStoreId are by default added
                    if (!TextUtils.isEmpty(appPackageName)) {
                        installRecord = OfferDatabase.getInstallByPackage(appPackageName);
                        if ((installRecord == null || installRecord.getStatus() != AppConstants.STATUS_INSTALLED)
                                && (!AppUtils.isPackageInstalled(getActivity().getApplicationContext(), appPackageName)
                                || offer.getOfferType() == Offer.OfferType.REFERGENIE)) {
                            offers.add(offer);
                        }
                    } else {
                        offers.add(offer);
                    }
                } catch (NullPointerException e) {
                    // an offer that cannot be checked is left out
                }
            }

            // The state is chosen from the adapter count, not from offers. If setupRecyclerView
            // was skipped because country was null, offersAdapter is null and this lands in
            // the catch below.
            offersAdapter.notifyDataSetChanged();

            if(offersAdapter.getItemCount() > 0){
                showState(2, null);
            } else {
                showState(3, getString(R.string.error_message_empty_offer));
            }
        } catch (Exception e) {
            // Any failure, including a null offers list or a missing adapter, ends in the generic
            // error state.
            e.printStackTrace();
            showState(3, getString(R.string.error_message_went_wrong));
        }
    }

    /**
     * pos is the tapped index into offers. The same index is read again when the reply arrives, so
     * it names the same offer only if offers has not been refilled in between.
     */
    private void requestOfferInstall(final int pos) {

        String adId = offers.get(pos).getOfferAdId();

        final Map<String, String> params = new HashMap<>();

        // The ad id is encrypted with a prefix and hex-encoded. If encryption throws, offer_ad_id
        // is left out and the request is still sent.
        try {
            EncryptionHelper encryptionHelper = new EncryptionHelper(getActivity());
            String enData = "offerid_" + adId;
            params.put("offer_ad_id", EncryptionHelper.toHex(encryptionHelper.encrypt(enData)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        params.put("GAID", GCApplication.deviceInfo);

        String reqUrl = getString(R.string.base_url) + getString(R.string.request_install_application);

        StringRequest offerRequest = new StringRequest(Request.Method.POST, reqUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Guarded and wrapped so that a dialog that is already gone cannot
                            // stop the reply from being handled.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handleInstallResponse(pos, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same dismissal as the success path, followed by the generic error toast.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showErrorToast();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers carry the login params, as in fetchOffers.
                return GCApplication.settings.getLoginParams();
            }

            @Override
            public Map<String, String> getParams() {
                // Common params are added when Volley builds the body, alongside the ad id and
                // GAID put into the map above.
                AppUtils.addCommonParams(params);
                return params;
            }
        };

        // One retry with a 20 s timeout and backoff multiplier 1.0, so the retry waits 40 s.
        // A failure can take about 60 s before the error toast shows.
        offerRequest.setShouldCache(false);
        offerRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0F
        ));
        // The progress dialog is shown after queuing, and either listener hides it.
        RequestManager.getInstance().addTaggedRequest(offerRequest, BANNER_TAG);
        progressDialog.show();
    }

    /**
     * Only 1, 2 and 3 change anything; other values leave the views as they are. Views are null
     * before onCreateView, and the resulting exception is swallowed.
     */
    private void showState(int state, String errorMessage) {
        try {
            switch (state) {
                case 3:
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    errorText.setVisibility(View.VISIBLE);
                    // Concatenating with "" turns a null message into the text "null" rather than
                    // throwing.
                    errorText.setText("" + errorMessage);
                    break;
                case 2:
                    recyclerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    break;
                case 1:
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            // failures while switching views are ignored
        }

    }

    /**
     * Builds a vertical list whose adapter gets the activity, country and offers. It is only
     * called when country is non-null, so without a country no adapter exists.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        offersAdapter = new OfferAdapter(getActivity(), country, offers);
        recyclerView.setAdapter(offersAdapter);
    }

    /**
     * Parses the reply and records its update code first. A major update leaves the fragment in
     * the error state behind a dialog that opens the store page and ends the app. Otherwise an
     * optional reminder may show, and the response code decides the rest: 0 merges and stores the
     * offers, 306 logs out, and anything else shows the error state.
     */
    private void handleUpdateResponse(String response) {
        if (response != null && StringUtils.isValidJson(response)) {
            try {
                UserResponse userResponse = GCApplication.gson.fromJson(response, UserResponse.class);
                GCApplication.session.setUpdateCode(userResponse.getUpdateCode());
                // Dismissing first keeps two update dialogs from stacking.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (GCApplication.session.isMajorUpdate()) {
                    // On a major update no offers are loaded, and the error text carries the
                    // update message.
                    showState(3, getString(R.string.message_update_major));
                    dialog = DialogUtils.showAlertDialog(getActivity(), getString(R.string.message_update_major_title), getString(R.string.message_update_major), getString(R.string.update), false, false, new DialogClickListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialogInterface, int i) {
                            try {
                                GCApplication.settings.openUrl("https://play.google.com/store/apps/details?id=" + AppUtils.getPackageName(getActivity().getApplicationContext()), null, false);
                            } catch (ActivityNotFoundException anf) {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_message_playstore_unavailable), Toast.LENGTH_LONG).show();
                            }
                            // Runs after the store page opened or the toast showed, so the app
                            // ends in both cases.
                            AppUtils.killApp(getActivity(), null);
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                } else {
                    // The reminder is marked shown before the dialog is built, and it is skipped
                    // when the activity is finishing.
                    if (GCApplication.session.shouldShowUpdateReminder()) {
                        GCApplication.session.markUpdateReminderShown();
                        if (!getActivity().isFinishing()) {
                            dialog = DialogUtils.showConfirmDialog(getActivity(), getString(R.string.message_update_normal_title), getString(R.string.message_update_normal), getString(R.string.update), getString(R.string.remind_me_later), false, true, new DialogClickListener() {
                                @Override
                                public void onPositiveClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        GCApplication.settings.openUrl("https://play.google.com/store/apps/details?id=" + AppUtils.getPackageName(getActivity().getApplicationContext()), null, false);
                                    } catch (ActivityNotFoundException anf) {
                                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_message_playstore_unavailable), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialogInterface, int i) {
                                    // "Remind me later" only pushes back the next reminder; the
                                    // offer list below still loads.
                                    GCApplication.session.postponeUpdateReminder();
                                }
                            });
                        }
                    }
                    // Reached after any reminder, whether or not it was shown.
                    if (userResponse.getResponseCode() == 0) {
                        List<Offer> responseOffers = userResponse.getOffers();
                        Offer storedOffer;
                        // Copies local state onto the fetched offers. For example, if the store
                        // has offer A disabled with order 3 and B is new, A arrives as disabled
                        // with order 3 and B as enabled with its order unchanged.
                        for (int i = responseOffers.size() - 1; i >= 0; i--) {
                            storedOffer = OfferDatabase.getOffer(responseOffers.get(i).getOfferAdId());
                            if (storedOffer == null) {
                                responseOffers.get(i).setEnabled(true);
                            } else {
                                responseOffers.get(i).setEnabled(storedOffer.isEnabled());
                                responseOffers.get(i).setDisplayOrder(storedOffer.getDisplayOrder());
                            }
                        }
                        // The table is cleared before the insert, so stored offers missing from
                        // this reply are dropped.
                        OfferDatabase.clearTable(OfferDatabase.offerTable, true);
                        OfferDatabase.insertOffers(responseOffers);

                        // Only the wallet balance is copied into the cached profile.
                        userProfile.setWalletBalance(userResponse.getUserDetails().getWalletBalance());
                        // skipProfileSave suppresses saving the profile and the navigation callback
                        // once, then resets.
                        if (!skipProfileSave) {
                            GCApplication.settings.saveUserJson(GCApplication.gson.toJson(userProfile));
                            navigationCallback.onResult(GCOffersFragment.class);
                        }
                        skipProfileSave = false;
                        // Loads from the freshly written store, so the list shows this reply.
                        loadOffers();
                        // With the flag false, later onStart calls load from the store instead of
                        // fetching, until onTrimMemory sets it true again.
                        GCApplication.appInitialized = false;
                    } else if (userResponse.getResponseCode() == 306) {
                        // 306 marks an unauthenticated user: a toast, then logout.
                        Toast.makeText(getActivity(), getString(R.string.error_message_unauthenticated_user), Toast.LENGTH_LONG).show();
                        GCApplication.settings.logout();
                    } else {
                        showState(3, getString(R.string.error_message_went_wrong));
                    }
                }
            } catch (Exception e) {
                // A parse error or a missing field such as user details ends here.
                showState(3, getString(R.string.error_message_went_wrong));
            }
        } else {
            showState(3, getString(R.string.error_message_went_wrong));
        }
    }

    /**
     * Posts only the common params with login headers and the same retry policy as the banner
     * request. The reply goes to handleUpdateResponse, and a network failure shows the error
     * state.
     */
    private void fetchOffers() {

        StringRequest request = new StringRequest(
                Request.Method.POST, getString(R.string.base_url) + getString(R.string.request_offers),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleUpdateResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showState(3, getString(R.string.error_message_went_wrong));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return GCApplication.settings.getLoginParams();
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                AppUtils.addCommonParams(params);
                return params;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0F
        ));
        RequestManager.getInstance().addTaggedRequest(request, TAG);
        // Set after queuing. Volley delivers replies on the main thread, so no reply can overwrite
        // this state before the method returns.
        showState(1, null);
    }

    /**
     * On code 0 it raises the tapped offer's display order by one and saves it, so an order of 4
     * becomes 5. It then opens the tracking URL if that is valid, or shows the error toast. Code
     * 306 logs out, and any other code shows the invalid-banner toast.
     */
    private void handleInstallResponse(int position, String response) {
        if (response != null && StringUtils.isValidJson(response)) {
            try {
                UserResponse userResponse = GCApplication.gson.fromJson(response, UserResponse.class);
                if (userResponse.getResponseCode() == 0) {
                    Offer offer = offers.get(position);
                    offer.setDisplayOrder(offer.getDisplayOrder() + 1);
                    offers.set(position, offer);
                    OfferDatabase.updateOffer(offer);

                    // An invalid or missing tracking URL gives the generic error toast even though
                    // the server accepted the request.
                    if (StringUtils.isValidUrl(userResponse.getTrackingUrl())) {
                        // The last argument is true only when the URL is not a Play Store link, so
                        // the chooser shows for any other link.
                        GCApplication.settings.openUrl(userResponse.getTrackingUrl(), getString(R.string.browser_chooser), !StringUtils.isPlayStoreLinkNoHttps(userResponse.getTrackingUrl()));
                    } else {
                        showErrorToast();
                    }
                } else if (userResponse.getResponseCode() == 306) {
                    Toast.makeText(getActivity(), getString(R.string.error_message_unauthenticated_user), Toast.LENGTH_LONG).show();
                    GCApplication.settings.logout();
                } else if (userResponse.getResponseCode() == 59) {
                    showInvalidBannerToast();
                } else {
                    showInvalidBannerToast();
                }
            } catch (Exception e) {
                // A parse failure, or a position no longer in offers, gives the generic toast.
                showErrorToast();
            }
        } else {
            showErrorToast();
        }
    }

    private void showErrorToast() {
        Toast.makeText(getActivity(), getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
    }

    /* Lifecycle Implementations */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and keeps the views; list setup waits for onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_offers, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_fragment_offers);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_fragment_offers);
        errorText = (TextView) view.findViewById(R.id.tv_fragment_offers_error);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fragment the system re-creates has no callback; the host activity is the callback.
        if (navigationCallback == null) navigationCallback = (ObjectCallback) activity;
        // Component callbacks exist from API 14. Registration here is paired with unregistration
        // in onDestroy, so the trim callback still arrives while the screen is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActivity().registerComponentCallbacks(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation. handleUpdateResponse later changes the wallet balance on this
        // cached object.
        userProfile = GCApplication.settings.getUserProfile();
        country = GCApplication.session.getCountry();
    }

    @Override
    public void onStop() {
        // Cancels only the tagged offers fetch. The banner install request has its own tag and can
        // still complete after stop.
        RequestManager.getInstance().getRequestQueue().cancelAll(TAG);
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The progress dialog is created as soon as the activity is ready. requestOfferInstall
        // shows it, and it is dismissed when that banner request finishes.
        progressDialog = DialogUtils.showProgressDialog(getActivity(), getString(R.string.message_alert_redirecting));

        // Without both keys nothing is set up, offers stays null, and loadOffers ends in its catch
        // with the generic error.
        if (getArguments() != null && getArguments().containsKey("ARG_PATTERN") && getArguments().containsKey("ARG_TITLE")) {
            argPattern = getArguments().getInt("ARG_PATTERN");

            offers = new ArrayList<>();

            // Progress shows until onStart loads or fetches.
            showState(1, null);


            if (country != null) {
                setupRecyclerView(recyclerView);
            }

            // handle clicks on RecyclerView items
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // NO_POSITION means the tap did not resolve to an adapter position.
                    if (position != RecyclerView.NO_POSITION) {
                        // position indexes offers directly, which assumes the adapter rows mirror
                        // that list.
                        switch (offers.get(position).getOfferType()) {
                            case INSTALL:
                            case LEAD:
                                GCApplication.settings.launchActivity(
                                        new Intent(getActivity(), GCOfferDescriptionActivity.class)
                                                .putExtra(GCOfferDescriptionActivity.offerExtraKey, offers.get(position)),
                                        false,
                                        false
                                );
                                break;
                            case REFERGENIE:
                                // switch to the second tab of the home screen
                                TabLayout tabSwitcher = GCHomeFragment.getTabLayout();
                                if (tabSwitcher != null) {

                                    // The first tap on an enabled refer offer disables it and
                                    // saves it. Later taps only switch tabs.
                                    if (offers.get(position).isEnabled()) {
                                        offers.get(position).setEnabled(false);
                                        OfferDatabase.updateOffer(offers.get(position));
                                        offersAdapter.notifyDataSetChanged();
                                    }
                                    // Index 1 is the second tab.
                                    tabSwitcher.getTabAt(1).select();
                                }
                                break;
                            case BANNER:
                                // A banner request starts only when the network is up; otherwise a
                                // toast explains why.
                                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                                    try {
                                        requestOfferInstall(position);
                                    } catch (ClassCastException e) {
                                        Toast.makeText(getActivity(), getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.error_message_internet_unavailable), Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                    }
                }
            }));
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including returns from other screens.
        GCApplication.sendScreenView(OFFERS_TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onTrimMemory(int level) {
        // UI_HIDDEN arrives when the app's UI leaves the screen, which flags a fresh fetch for the
        // next onStart. Every trim level clears skipProfileSave.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            GCApplication.appInitialized = true;
        }
        skipProfileSave = false;
    }

    /**
     * With a network, it fetches when appInitialized is true and loads from the store otherwise.
     * Without a network it always loads the store, and shows the toast only when a fetch was due.
     * For example, on return from the background after UI_HIDDEN with a network it fetches, and
     * the next start loads locally because the fetch cleared the flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            if (GCApplication.appInitialized) {
                fetchOffers();
            } else {
                loadOffers();
            }
        } else {
            if(GCApplication.appInitialized){
                Toast.makeText(getActivity(), getString(R.string.error_message_internet_unavailable_offer), Toast.LENGTH_LONG).show();
            }
            loadOffers();
        }
    }

    @Override
    public void onDestroy() {
        // A banner answer arriving after this would reach a detached fragment.
        RequestManager.getInstance().getRequestQueue().cancelAll(BANNER_TAG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Mirrors the registration in onAttach. The activity is still attached here, so
            // getActivity is non-null.
            getActivity().unregisterComponentCallbacks(this);
        }
        super.onDestroy();
    }

}
