/*
 * Shows and edits the signed-in user's profile from GCApplication.settings: the fields are filled
 * once the activity exists, and Save checks the e-mail, copies the fields into a UserProfile and
 * posts them with the login headers. Only a code-0 answer writes the edited profile back to the
 * session and tells the ObjectCallback; code 306 logs the user out. An empty gender and date of
 * birth are stored as "" and "0", and the screen turns those back into the placeholder and an
 * empty field.
 */
package com.welravo.mygenie.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.model.UserResponse;
import com.welravo.mygenie.network.RequestManager;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.ImageUtils;
import com.welravo.mygenie.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * My profile: the stored name, e-mail, gender and date of birth, edited and saved to the server
 * and the session.
 */
@SuppressLint("ValidFragment")
public class GCProfileFragment extends GCBaseFragment implements View.OnClickListener {

    private static final String TAG = GCProfileFragment.class.getSimpleName();

    /**
     * Given only through newInstance and not kept in the arguments bundle, so a fragment made with
     * the public constructor has no listener.
     */
    private ObjectCallback listener;
    private EditText nameField, emailField, dateOfBirthField;
    private Spinner genderSpinner;
    private TextView mobileView;
    private Button saveButton;
    /**
     * Filled in onActivityCreated and read again in onClick, where the spinner position indexes
     * it.
     */
    private String[] genders;

    /**
     * Public no-argument constructor, which the framework uses when it recreates a fragment.
     */
    public GCProfileFragment() {
    }

    private GCProfileFragment(ObjectCallback listener) {
        this.listener = listener;
    }

    /**
     * Stores pattern and title in the arguments under ARG_PATTERN and ARG_TITLE, while the
     * callback goes through the private constructor.
     */
    public static GCProfileFragment newInstance(int pattern, String title, ObjectCallback listener) {
        GCProfileFragment fragment = new GCProfileFragment(listener);
        Bundle args = new Bundle();
        args.putInt("ARG_PATTERN", pattern);
        args.putString("ARG_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        nameField = (EditText) view.findViewById(R.id.et_fragment_profile_name);
        emailField = (EditText) view.findViewById(R.id.et_fragment_profile_email);
        dateOfBirthField = (EditText) view.findViewById(R.id.et_fragment_profile_dob);
        genderSpinner = (Spinner) view.findViewById(R.id.spinner_fragment_profile_gender);
        mobileView = (TextView) view.findViewById(R.id.tv_fragment_profile_mobile);
        saveButton = (Button) view.findViewById(R.id.btn_fragment_profile_save);
        saveButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserProfile userProfile = GCApplication.settings.getUserProfile();
        // Item 0 is the "select" placeholder, which stands for no gender.
        genders = getResources().getStringArray(R.array.gender_options);
        ImageUtils.setupGenderSpinner(genders, genderSpinner);
        // indexOf gives -1 for a stored gender missing from the options, such as "", and Math.max
        // turns that into 0, the placeholder.
        ImageUtils.setSpinnerSelection(genderSpinner, Math.max(0, Arrays.asList(genders).indexOf(userProfile.getGender())));
        nameField.setText(StringUtils.cleanString(userProfile.getName()));
        emailField.setText(StringUtils.cleanString(userProfile.getEmail()));
        // "0" is stored while the date of birth is unknown.
        dateOfBirthField.setText("0".equals(userProfile.getDateOfBirth()) ? "" : userProfile.getDateOfBirth());
        // Shown as one string, e.g. dial code 91 with 9876543210 as +919876543210; Save does not
        // send it.
        mobileView.setText("+" + userProfile.getIsdDialCode() + userProfile.getMobileNumber());
    }

    @Override
    public void onClick(View v) {
        AppUtils.hideKeyboard(getActivity());
        String email = emailField.getText().toString().trim();
        // The e-mail is the only field checked, so the name may be saved empty.
        if (!StringUtils.isValidEmail(email)) {
            Toast.makeText(getActivity(), getString(R.string.error_message_invalid_email), Toast.LENGTH_LONG).show();
            return;
        }
        UserProfile userProfile = GCApplication.settings.getUserProfile();
        userProfile.setName(nameField.getText().toString().trim());
        userProfile.setEmail(email);
        // Position 0, the placeholder, is stored as an empty string; any other position stores
        // that option's text, e.g. position 2 stores genders[2].
        userProfile.setGender(genderSpinner.getSelectedItemPosition() > 0 ? genders[genderSpinner.getSelectedItemPosition()] : "");
        // An empty date is stored as "0", the same marker onActivityCreated turns back into an
        // empty field.
        userProfile.setDateOfBirth(dateOfBirthField.getText().toString().trim().isEmpty() ? "0" : dateOfBirthField.getText().toString().trim());
        saveProfile(userProfile);
    }

    private void saveProfile(final UserProfile userProfile) {
        final Map<String, String> params = new HashMap<>();
        // The body carries only these four fields plus the common parameters; the mobile number is
        // not sent.
        params.put("name", userProfile.getName());
        params.put("email", userProfile.getEmail());
        params.put("gender", userProfile.getGender());
        params.put("date_of_birth", userProfile.getDateOfBirth());

        StringRequest request = new StringRequest(Request.Method.POST,
                getString(R.string.base_url) + getString(R.string.request_update_profile),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleSaveResponse(response, userProfile);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only shows a toast; nothing is stored, so the session keeps
                // the profile it had.
                Toast.makeText(getActivity(), getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The login parameters are sent as HTTP headers, apart from the profile fields in
                // the body.
                return GCApplication.settings.getLoginParams();
            }

            @Override
            public Map<String, String> getParams() {
                AppUtils.addCommonParams(params);
                return params;
            }
        };
        request.setShouldCache(false);
        // 20-second timeout with one retry, which waits 40 seconds because the backoff multiplier
        // of 1 adds the timeout again.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        RequestManager.getInstance().addTaggedRequest(request, TAG);
    }

    /**
     * Code 0 stores the edited profile and tells the main screen, so the drawer shows the new name.
     */
    private void handleSaveResponse(String response, UserProfile userProfile) {
        // Missing or non-JSON text stops here, before anything is parsed or saved.
        if (response == null || !StringUtils.isValidJson(response)) {
            Toast.makeText(getActivity(), getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
            return;
        }
        UserResponse userResponse = GCApplication.gson.fromJson(response, UserResponse.class);
        if (userResponse.getResponseCode() == 0) {
            // The stored profile JSON is rewritten only here, after the server returns code 0.
            GCApplication.settings.saveUserJson(GCApplication.gson.toJson(userProfile));
            Toast.makeText(getActivity(), getString(R.string.success_message_profile_saved), Toast.LENGTH_LONG).show();
            // Passes this class to the listener so the main screen knows which fragment finished.
            listener.onResult(GCProfileFragment.class);
        } else if (userResponse.getResponseCode() == 306) {
            Toast.makeText(getActivity(), getString(R.string.error_message_unauthenticated_user), Toast.LENGTH_LONG).show();
            // A 306 answer shows the unauthenticated message and ends the session.
            GCApplication.settings.logout();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
        }
    }
}
