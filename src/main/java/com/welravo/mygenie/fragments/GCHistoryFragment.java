/*
 * Shows the user's wallet activity in two tabs, pending and history, each a GCTransactionFragment
 * in a view pager. onActivityCreated reads the saved profile and country, builds the tabs and,
 * when the network is up, starts a POST request for the transactions. A successful response
 * updates the saved wallet balance and tells the listener. It then refills the shared transactions
 * list and gives each tab a subset filtered by status code. Failures and empty results clear the
 * list and show a message in both tabs. Requests carry the class tag, so onDestroyView can cancel
 * them before the views go.
 */
package com.welravo.mygenie.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.adapters.OfferPagerAdapter;
import com.welravo.mygenie.listeners.ObjectCallback;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.model.WalletTransaction;
import com.welravo.mygenie.network.NetworkUtil;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.fragments.base.GCBaseFragment;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The listener is passed through a private constructor; a fragment the system recreates takes the
 * host activity instead.
 */
@SuppressLint("ValidFragment")
public class GCHistoryFragment extends GCBaseFragment implements TabLayout.OnTabSelectedListener {

    /**
     * Tells each GCTransactionFragment which of the two tabs it fills.
     */
    public enum TabType {PENDING, WALLET_HISTORY}

    private static final String TAG = GCHistoryFragment.class.getSimpleName();
    private static final String WALLET_TAG = GCApplication.appName + "_Wallet_History";

    /**
     * Receives onResult with this class after a successful fetch has saved the new wallet balance.
     */
    private ObjectCallback listener;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * One list holds the last fetched transactions, and both tabs are fed from it. It is cleared
     * and refilled in place rather than replaced.
     */
    private List<WalletTransaction> transactions;
    /**
     * Set in setupViewPager. updateTransactionList needs both tab fields, which exist only after
     * onActivityCreated has built the pager.
     */
    private GCTransactionFragment pendingFragment;
    private GCTransactionFragment walletFragment;

    private UserProfile userProfile;
    private Country country;

    public GCHistoryFragment() {
        super();
    }

    private GCHistoryFragment(ObjectCallback listener) {
        super();
        this.listener = listener;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GCHistoryFragment.
     */
    public static GCHistoryFragment newInstance(int pattern, String title, ObjectCallback listener) {
        GCHistoryFragment fragment = new GCHistoryFragment(listener);
        Bundle args = new Bundle();
        args.putInt("ARG_PATTERN", pattern);
        args.putString("ARG_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.pager_fragment_history);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout_fragment_history);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onActivityCreated builds the tab pages again, so the pages the system kept are not
        // restored; the tab fields always refer to the pages on screen.
        super.onCreate(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fragment the system re-creates has no listener; the host activity is the listener.
        if (listener == null) listener = (ObjectCallback) activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onDestroyView() {
        // Cancelling the tagged request stops its callbacks from running after the tab views are
        // gone, because Volley does not deliver results for cancelled requests.
        RequestManager.getInstance().getRequestQueue().cancelAll(TAG);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userProfile = GCApplication.settings.getUserProfile();
        country = GCApplication.session.getCountry();

        // When checkAndLogout returns true, setup stops here and the pager stays empty.
        if (!GCApplication.settings.checkAndLogout()) {
            // Without country details there is no currency symbol, so the tabs are not built and
            // only the generic error is shown.
            if (country != null) {
                // ** Initialize
                transactions = new ArrayList<>();

                setupViewPager(viewPager);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setOnTabSelectedListener(this);

                // With no network nothing is fetched; each tab shows its own no-internet message.
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    loadTransactions(); // calling the method to fetch the wallet transactions
                }

                // Index 1 is walletFragment, the second page added in setupViewPager, so the
                // history tab is shown first.
                tabLayout.getTabAt(1).select();
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        GCApplication.sendScreenView(WALLET_TAG);
        // Repeats the session check each time the screen returns; the result is not used here.
        GCApplication.settings.checkAndLogout();
    }

    /***
     * This method will load the wallet transactions
     */
    private void loadTransactions() {
        try {
            // Creates the list if needed, so the callbacks below have a list to clear and fill.
            if (transactions == null)
                transactions = new ArrayList<>();

            fetchWalletTransactions();
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            updateTransactionList(3, getString(R.string.error_message_went_wrong));
        } catch (Exception exception) {
            exception.printStackTrace();
            updateTransactionList(3, getString(R.string.error_message_went_wrong));
        }
    }

    /***
     * This method will update the tab fragments with transactions and list update type
     */
    private void updateTransactionList(int updateType, String message) {
        // Type 1 gives both tabs the full list, 2 gives each tab its filtered subset, and 3
        // empties the list and shows the message. Any other value changes nothing.
        switch (updateType) {
            case 1:
                pendingFragment.updateTransactions(1, null, transactions);
                walletFragment.updateTransactions(1, null, transactions);
                break;

            // ** Data is available on success api response
            case 2:
                // Passing status 1 three times makes the pending tab take status 1 only. For
                // example, with statuses 0, 1, 3 and 4, pending gets the 1, history gets 0 and 4,
                // and 3 appears in neither.
                pendingFragment.updateTransactions(2, null, filterByStatus(1, 1, 1));
                walletFragment.updateTransactions(2, null, filterByStatus(0, 2, 4));
                break;

            // ** Failure or empty api response
            case 3:
                // Both tabs receive the same emptied list instance, together with the message.
                transactions.clear();
                pendingFragment.updateTransactions(3, message, transactions);
                walletFragment.updateTransactions(3, message, transactions);
                break;

            // ** Do Nothing
            default:
                break;
        }
    }

    /***
     * This method will return list filtered by status code
     */
    private List<WalletTransaction> filterByStatus(int firstStatus, int secondStatus, int thirdStatus) {
        // A new list is built on each call, so the filtered subsets are separate from the source
        // list.
        List<WalletTransaction> walletTransactionList = new ArrayList<WalletTransaction>();

        for (WalletTransaction transaction : transactions) {
            try {
                if (transaction.getStatusCode() == firstStatus || transaction.getStatusCode() == secondStatus || transaction.getStatusCode() == thirdStatus)
                    walletTransactionList.add(transaction);
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }

        return walletTransactionList;
    }

    /***
     * This method will setup the pager with fragments
     */
    private void setupViewPager(ViewPager viewPager) {
        OfferPagerAdapter adapter = new OfferPagerAdapter(getChildFragmentManager());

        // Both tabs get the currency symbol and wallet balance as they are now. country is
        // non-null here because onActivityCreated checks it before calling.
        pendingFragment = GCTransactionFragment.newInstance(0, getActivity().getString(R.string.tab_pending), country.getCurrencySymbol(), userProfile.getWalletBalance(), TabType.PENDING);

        walletFragment = GCTransactionFragment.newInstance(1, getActivity().getString(R.string.tab_wallet_history), country.getCurrencySymbol(), userProfile.getWalletBalance(), TabType.WALLET_HISTORY);

        adapter.addFragment(pendingFragment, getActivity().getString(R.string.tab_pending));
        adapter.addFragment(walletFragment, getActivity().getString(R.string.tab_wallet_history));

        // An offscreen limit equal to the page count, here 2, keeps both pages alive, so either
        // can be updated while the other is shown.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);

    }

    /***
     * This method will fetch the wallet transactions from server.
     */
    private void fetchWalletTransactions() {

        StringRequest transactionsRequest =
                new StringRequest(Request.Method.POST, getString(R.string.base_url) + getString(R.string.request_wallet_transactions),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        // A null or non-JSON body is handled like a server failure.
                        if (response != null && StringUtils.isValidJson(response))
                        {
                            try
                            {
                                // Parsing the response
                                UserResponse userResponse = GCApplication.gson.fromJson(response, UserResponse.class);

                                // Code 0 means success. Code 306 shows the unauthenticated message
                                // and logs the user out without touching the tabs. Any other code
                                // shows the generic error.
                                if (userResponse.getResponseCode() == 0)
                                {
                                    // ** Saving the available balance
                                    userProfile.setWalletBalance(userResponse.getUserDetails().getWalletBalance());
                                    GCApplication.settings.saveUserJson(GCApplication.gson.toJson(userProfile));
                                    listener.onResult(GCHistoryFragment.class);

                                    transactions.clear();
                                    // A null history list makes addAll throw, and the catch below
                                    // then shows the generic error.
                                    transactions.addAll(userResponse.getWalletTxnHistory());

                                    // An empty history shows the empty-transactions message
                                    // instead of two blank tabs.
                                    if (transactions.size() > 0)
                                        updateTransactionList(2, null);
                                    else
                                        updateTransactionList(3, getString(R.string.error_message_empty_transaction));
                                }
                                else if (userResponse.getResponseCode() == 306)
                                {
                                    Toast.makeText(getActivity(), getString(R.string.error_message_unauthenticated_user), Toast.LENGTH_LONG).show();
                                    GCApplication.settings.logout();
                                }
                                else
                                    updateTransactionList(3, getString(R.string.error_message_went_wrong));
                            }
                            catch (Exception exception)
                            {
                                updateTransactionList(3, getString(R.string.error_message_went_wrong));
                            }
                        }
                        else
                        {
                            updateTransactionList(3, getString(R.string.error_message_went_wrong));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateTransactionList(3, getString(R.string.error_message_went_wrong));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers come from the saved login parameters. The form body holds only the
                // common parameters that AppUtils adds.
                return GCApplication.settings.getLoginParams();
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                AppUtils.addCommonParams(params);
                return params;
            }
        };

        // Caching is off, so each opening of the screen asks the server again.
        transactionsRequest.setShouldCache(false);

        // 20000 ms timeout, one retry with backoff multiplier 1 that waits 40000 ms, so a failure
        // shows after about 60 s at most.
        transactionsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        // Tagged with TAG, so onDestroyView cancels only this screen's requests.
        RequestManager.getInstance().addTaggedRequest(transactionsRequest, TAG);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

}
