/*
 * The screen reads the session country and the stored user profile once the activity exists, fills
 * the operator spinner from the country's comma-separated operator list, and refills the amount
 * spinner each time the operator changes. A tap on the button checks the number, amount and
 * balance on the phone, then posts a recharge through the shared RequestManager. A successful
 * reply updates the stored profile's balance, the balance on screen and the parent callback. Views
 * are bound in onCreateView and must exist before onActivityCreated or refreshWalletBalance runs.
 */
package com.welravo.mygenie.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.fragments.base.GCBaseFragment;
import com.welravo.mygenie.listeners.ObjectCallback;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.AppConstants;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Recharge tab: spends the wallet balance on a mobile recharge for the user's own or another
 * number, with the amounts the country offers for the chosen operator.
 */
@SuppressLint("ValidFragment")
public class GCRechargeFragment extends GCBaseFragment implements View.OnClickListener {

    /**
     * Tag passed with every recharge request to the request manager.
     */
    private static final String TAG = GCRechargeFragment.class.getSimpleName();

    /**
     * Called with this class after a successful recharge; only the private constructor used by
     * newInstance sets it.
     */
    private ObjectCallback parentListener;
    private TextView walletBalanceView;
    private EditText numberField;
    private Spinner operatorSpinner, amountSpinner;
    private Button rechargeButton;
    /**
     * Session country, read in onActivityCreated; every later method uses it for operators,
     * amounts, the minimum and the currency symbol.
     */
    private Country country;

    /**
     * Public no-argument constructor the framework needs to recreate the fragment; it leaves
     * parentListener unset.
     */
    public GCRechargeFragment() {
    }

    private GCRechargeFragment(ObjectCallback listener) {
        this.parentListener = listener;
    }

    /**
     * The pattern and title go into the argument bundle, while the listener is kept as a field on
     * the instance.
     */
    public static GCRechargeFragment newInstance(int pattern, String title, ObjectCallback listener) {
        GCRechargeFragment fragment = new GCRechargeFragment(listener);
        Bundle args = new Bundle();
        args.putInt("ARG_PATTERN", pattern);
        args.putString("ARG_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_recharge, container, false);
        walletBalanceView = (TextView) view.findViewById(R.id.tv_fragment_recharge_wallet_balance);
        numberField = (EditText) view.findViewById(R.id.et_fragment_recharge_number);
        operatorSpinner = (Spinner) view.findViewById(R.id.spinner_fragment_recharge_operator);
        amountSpinner = (Spinner) view.findViewById(R.id.spinner_fragment_recharge_amount);
        rechargeButton = (Button) view.findViewById(R.id.btn_fragment_recharge_proceed);
        rechargeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // country must be set before the spinner adapters and refreshWalletBalance below, which
        // all read it.
        country = GCApplication.session.getCountry();
        // Prefills the user's own number; the user may type another number before recharging.
        numberField.setText(GCApplication.settings.getUserProfile().getMobileNumber());
        operatorSpinner.setAdapter(spinnerAdapter(country.getMobileOperatorList()));
        // Each operator offers its own amounts.
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected operator's text picks that operator's comma-separated amounts, e.g.
                // "10,20,50" gives three entries.
                amountSpinner.setAdapter(spinnerAdapter(country.getRechargeAmountFor(String.valueOf(parent.getItemAtPosition(position)))));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Fills the amounts for the first selected operator at once, so the amount spinner has
        // items before the listener first fires.
        amountSpinner.setAdapter(spinnerAdapter(country.getRechargeAmountFor(String.valueOf(operatorSpinner.getSelectedItem()))));
        refreshWalletBalance();
    }

    /**
     * Null or empty text gives an empty adapter instead of one blank item, since "" would split
     * into [""]. Items are not trimmed, so "10, 20" keeps a leading space before 20, which onClick
     * trims before parsing.
     */
    private ArrayAdapter<String> spinnerAdapter(String commaSeparated) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                TextUtils.isEmpty(commaSeparated) ? new String[0] : commaSeparated.split(","));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Shows the stored balance after the currency symbol, e.g. symbol "$" and balance 12.5 give "$
     * 12.5"; it runs again after each successful recharge.
     */
    public void refreshWalletBalance() {
        walletBalanceView.setText(country.getCurrencySymbol() + " "
                + AppUtils.formatAmountText(GCApplication.settings.getUserProfile().getWalletBalance()));
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every tap, whether the input passes or not.
        AppUtils.hideKeyboard(getActivity());
        String number = numberField.getText().toString().trim();
        // No selected amount counts as 0, which then fails the minimum check; the item text is
        // trimmed before parsing.
        double amount = amountSpinner.getSelectedItem() == null ? 0 : Double.parseDouble(String.valueOf(amountSpinner.getSelectedItem()).trim());
        // Checks run in order and only the first failure is shown: empty number, amount below the
        // country minimum, amount above the stored balance. E.g. minimum 10, balance 25 and amount
        // 50 pass the minimum and stop at the balance check.
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(getActivity(), getString(R.string.error_message_recharge_number_empty), Toast.LENGTH_LONG).show();
        } else if (amount < country.getMinRechargeAmount()) {
            Toast.makeText(getActivity(), getString(R.string.error_message_recharge_minimum) + " "
                    + country.getCurrencySymbol() + " " + AppUtils.formatAmountText(country.getMinRechargeAmount()), Toast.LENGTH_LONG).show();
        } else if (amount > GCApplication.settings.getUserProfile().getWalletBalance()) {
            Toast.makeText(getActivity(), getString(R.string.error_message_recharge_balance), Toast.LENGTH_LONG).show();
        } else {
            // The operator is sent as the spinner's selected text.
            requestRecharge(number, amount, String.valueOf(operatorSpinner.getSelectedItem()));
        }
    }

    private void requestRecharge(String number, double amount, String operator) {
        // Final because the anonymous request reads it in getParams.
        final Map<String, String> params = new HashMap<>();
        params.put("mobile_number", number);
        // The amount goes out in the on-screen format, e.g. 20.0 is sent as "20".
        params.put("amount", AppUtils.formatAmountText(amount));
        params.put("operator", operator);

        // Endpoint is the base URL resource followed by the recharge path constant.
        StringRequest request = new StringRequest(Request.Method.POST,
                getString(R.string.base_url) + AppConstants.rechargeMobileText,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleRechargeResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors only show a generic message; the stored balance is left
                // as it was.
                Toast.makeText(getActivity(), getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The login parameters from settings go as HTTP headers.
                return GCApplication.settings.getLoginParams();
            }

            @Override
            public Map<String, String> getParams() {
                // Common parameters are added to this same map when Volley builds the body, so app
                // version, OS version and Android ID travel with the recharge fields.
                AppUtils.addCommonParams(params);
                return params;
            }
        };
        // Not cached; Volley waits 20 seconds, retries once, and keeps the same timeout for the
        // retry since the backoff multiplier is 1.0.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        RequestManager.getInstance().addTaggedRequest(request, TAG);
    }

    /**
     * Code 0 stores the new balance and tells the main screen, so the toolbar and drawer show it.
     */
    private void handleRechargeResponse(String response) {
        // A null or non-JSON body is handled like a network failure.
        if (response == null || !StringUtils.isValidJson(response)) {
            Toast.makeText(getActivity(), getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            return;
        }
        UserResponse userResponse = GCApplication.gson.fromJson(response, UserResponse.class);
        if (userResponse.getResponseCode() == 0) {
            UserProfile userProfile = GCApplication.settings.getUserProfile();
            // Only the balance is taken from the reply; the rest of the stored profile is kept,
            // and the whole profile is saved as JSON before refreshWalletBalance reads it back.
            userProfile.setWalletBalance(userResponse.getUserDetails().getWalletBalance());
            GCApplication.settings.saveUserJson(GCApplication.gson.toJson(userProfile));
            refreshWalletBalance();
            Toast.makeText(getActivity(), getString(R.string.success_message_recharge), Toast.LENGTH_LONG).show();
            parentListener.onResult(GCRechargeFragment.class);
        } else if (userResponse.getResponseCode() == 306) {
            // A 306 reply shows the unauthenticated message and logs out through settings; any
            // other code leaves the balance and session unchanged and reports a failed recharge.
            Toast.makeText(getActivity(), getString(R.string.error_message_unauthenticated_user), Toast.LENGTH_LONG).show();
            GCApplication.settings.logout();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_message_recharge_failed), Toast.LENGTH_LONG).show();
        }
    }
}
