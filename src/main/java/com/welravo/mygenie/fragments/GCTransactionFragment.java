/*
 * Shows a wallet transaction list with the current balance and, on the wallet history tab, an
 * earned total. The currency label, opening balance and tab type go into both the fields and the
 * arguments bundle. onCreate restores them from the bundle. onActivityCreated creates the empty
 * list, shows either loading or an offline error, and attaches the adapter. A caller then passes
 * results to updateTransactions, which refills the list and picks a state through showState.
 * showState also rewrites the balance and earned labels each time. updateTransactions depends on
 * the list and adapter that onActivityCreated creates, so it must not be called before that step.
 */
package com.welravo.mygenie.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.adapters.TransactionAdapter;
import com.welravo.mygenie.model.WalletTransaction;
import com.welravo.mygenie.network.NetworkUtil;
import com.welravo.mygenie.fragments.base.GCBaseFragment;
import com.welravo.mygenie.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class GCTransactionFragment extends GCBaseFragment {
    private static final String TAG = GCTransactionFragment.class.getSimpleName();
    private int pattern;
    private RecyclerView recyclerView;
    private LinearLayout contentLayout;
    private TextView errorView, walletBalanceView, earnedAmountView;
    private ProgressBar progressBar;
    private String currencyLabel;
    private double walletBalance;
    private List<WalletTransaction> transactions;
    private TransactionAdapter adapter;
    private LinearLayout earnedAmountLayout;
    private ImageView walletImage;
    private GCHistoryFragment.TabType historyType;

    public GCTransactionFragment() {
    }

    /**
     * newInstance also puts these values in the arguments bundle, and onCreate reads them back, so
     * a fragment re-created through the empty constructor keeps them.
     */
    @SuppressLint("ValidFragment") public GCTransactionFragment(String currencyLabel,
                                    double walletBalance,
                                    GCHistoryFragment.TabType historyType) {
        this.currencyLabel = currencyLabel;
        this.walletBalance = walletBalance;
        this.historyType = historyType;
    }

    // Sums the amounts of non-recharge transactions whose status code is one of the given codes.
    private double sumMatchingAmounts(Integer... matches) {
        double total = 0;
        for (WalletTransaction walletTransaction : transactions) {
            try {
                total = (AppUtils.arrayContains(matches, walletTransaction
                        .getStatusCode()) && walletTransaction.isNotRecharge()) ? (total + walletTransaction.getAmount())
                        : total;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    /**
     * The constructor fills the fields for immediate use; the bundle carries the same values for
     * onCreate.
     */
    public static GCTransactionFragment newInstance(int pattern,
                                                    String title,
                                                    String currencyLabel,
                                                    double walletBalance,
                                                    GCHistoryFragment.TabType historyType) {
        GCTransactionFragment fragment = new GCTransactionFragment(currencyLabel, walletBalance,
                historyType);
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_PATTERN", pattern);
        bundle.putString("ARG_TITLE", title);
        bundle.putString("ARG_CURRENCY", currencyLabel);
        bundle.putDouble("ARG_BALANCE", walletBalance);
        bundle.putSerializable("ARG_HISTORY_TYPE", historyType);
        fragment.setArguments(bundle);
        return fragment;
    }

    // State 1 shows the progress bar, 2 the content and 3 the error message.
    private void showState(int state, String errorMessage) {
        switch (state) {
            case 1:
                contentLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                break;
            case 2:
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                break;
            case 3:
                contentLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setText("" + errorMessage);
                break;
        }
        // Shows the balance from the stored user profile, not the walletBalance field.
        walletBalanceView.setText(currencyLabel + " " + AppUtils.formatAmountText(GCApplication.settings.getUserProfile().getWalletBalance()));
        if (historyType == GCHistoryFragment.TabType.WALLET_HISTORY) {
            // The earned total counts only status codes 0 and 4. A negative total is shown with a
            // leading "- " and its magnitude, so -7 is shown as "- " plus the label and 7
            // formatted.
            double earnedAmount = sumMatchingAmounts(0, 4);
            if (earnedAmount >= 0)
                earnedAmountView.setText(currencyLabel + " " + AppUtils.formatAmountText(earnedAmount));
            else
                earnedAmountView.setText("- " + currencyLabel + " " + AppUtils.formatAmountText(-earnedAmount));
        } else {
            // Other tabs hide the earned-amount row entirely.
            earnedAmountLayout.setVisibility(View.GONE);
        }
    }

    private void setupRecycler(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is created with the fragment's transactions list, so transactions must be
        // non-null by this point.
        adapter = new TransactionAdapter(getActivity(), currencyLabel, transactions);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transaction, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_fragment_transaction);
        contentLayout = (LinearLayout) view.findViewById(R.id.linearLayout_fragment_transaction);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_fragment_transaction);
        errorView = (TextView) view.findViewById(R.id.tv_fragment_transaction_error);
        walletBalanceView = (TextView) view.findViewById(R.id.tv_fragment_transaction_wallet_balance);
        earnedAmountLayout = (LinearLayout) view.findViewById(R.id.linearLayout_fragment_transaction_earned_amount);
        earnedAmountView = (TextView) view.findViewById(R.id.tv_fragment_transaction_earned_amount);
        walletImage = (ImageView) view.findViewById(R.id.img_fragment_transaction_wallet);
        return view;
    }

    /**
     * Status 2 carries data: the list is cleared and refilled, and if nothing is left the error
     * state shows the empty-list message instead of the content. data must be non-null when status
     * is 2; for other statuses it is ignored and the message goes straight to showState.
     */
    public void updateTransactions(int status, String message, List<WalletTransaction> data) {
        if (status == 2) {
            transactions.clear();
            if (data.size() > 0)
                transactions.addAll(data);
            // Notifies the adapter after the list changes, before getItemCount is checked to
            // choose the state.
            adapter.notifyDataSetChanged();
            if (adapter.getItemCount() > 0)
                showState(status, message);
            else
                showState(3,
                        getString(R.string.error_message_empty_transaction));
        } else {
            showState(status, message);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were set, as newInstance does; without them getArguments() returns
        // null and these reads throw.
        currencyLabel = getArguments().getString("ARG_CURRENCY");
        walletBalance = getArguments().getDouble("ARG_BALANCE");
        historyType = (GCHistoryFragment.TabType) getArguments().getSerializable("ARG_HISTORY_TYPE");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (getArguments() != null && getArguments().containsKey("ARG_PATTERN")
                    && getArguments().containsKey("ARG_TITLE")) {
                pattern = getArguments().getInt("ARG_PATTERN");
                // The list is created only when both argument keys exist; updateTransactions
                // relies on it.
                transactions = new ArrayList<>();
                // This shows the balance passed in, but showState on the next lines rewrites the
                // label from the user profile.
                walletBalanceView.setText(currencyLabel + " " + AppUtils.formatAmountText(walletBalance));
                // With a network, the loading state is shown until updateTransactions supplies a
                // result; without one, the offline error is shown at once.
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    showState(1, null);
                } else {
                    showState(3,
                            getString(R.string.error_message_internet_unavailable));
                }
                setupRecycler(recyclerView);
                walletImage.setColorFilter(getActivity().getResources().getColor(R.color.colorPrimary));
            }
        } catch (Exception e) {
            // Any exception here is printed, and the view stays in whatever state it reached.
            e.printStackTrace();
        }
    }
}
