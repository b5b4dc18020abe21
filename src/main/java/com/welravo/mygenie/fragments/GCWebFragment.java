/*
 * Displays a web page in a WebView from the URL in its arguments, showing a loading dialog from
 * each page start until that page finishes. The host activity must implement StringCallback, which
 * is checked in onAttach. Links go through WebPageClient. A mailto link opens a support email
 * prefilled with the user's profile and app and OS versions. Any other link loads in the same
 * WebView, and when it matches one of several fixed pages, the host first receives that page's
 * title.
 */
package com.welravo.mygenie.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.listeners.StringCallback;
import com.welravo.mygenie.fragments.base.GCBaseFragment;
import com.welravo.mygenie.util.AppUtils;
import com.welravo.mygenie.util.DialogUtils;

/**
 * This class is a fragment which is responsible for displaying web pages such as the FAQs,
 * support or terms and conditions.
 */
public class GCWebFragment extends GCBaseFragment {
    private static final String SCREEN_TAG_PREFIX = GCApplication.appName + "_";
    private static final String TAG = GCWebFragment.class.getSimpleName();
    private UserProfile userProfile;
    private WebView webView;
    private ProgressDialog loadingDialog;
    private int pattern;
    private String title, url;
    /**
     * Host activity, told which page title to show when a known page is opened.
     */
    private StringCallback communicator;

    public static GCWebFragment newInstance(int pattern, String title) {
        GCWebFragment fragment = new GCWebFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_PATTERN", pattern);
        bundle.putString("ARG_TITLE", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView_fragment_faqs);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement StringCallback fails attachment with
        // IllegalStateException.
        if (!(activity instanceof StringCallback))
            throw new IllegalStateException(activity.toString()
                    + " does not implement StringCallback interface!");
        try {
            communicator = (StringCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StringCallback interface!");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is loaded unless the arguments hold all three keys: pattern, title and URL.
        if (getArguments() != null && getArguments().containsKey("ARG_PATTERN")
                && getArguments().containsKey("ARG_TITLE") && getArguments().containsKey("ARG_URL")) {
            try {
                userProfile = GCApplication.settings.getUserProfile();
            } catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.error_message_went_wrong), Toast.LENGTH_LONG).show();
                GCApplication.settings.logout();
            }

            pattern = getArguments().getInt("ARG_PATTERN");
            title = getArguments().getString("ARG_TITLE");
            url = getArguments().getString("ARG_URL");

            // Kept in a field so the page callbacks can show and dismiss it.
            loadingDialog = DialogUtils.showProgressDialog(getActivity(),
                    getString(R.string.message_alert_loading));
            webView.setWebViewClient(new WebPageClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
            // Uses a hardware layer from KitKat on and a software layer on older versions.
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT)
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            else
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setOnLongClickListener(longClickListener);
            webView.loadUrl(url);
        }
    }

    /**
     * Returning true consumes the long press, so the WebView's own long-press handling does not
     * run; a click is performed instead.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            v.performClick();
            return true;
        }
    };

    public class WebPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // Checks for null and for a dialog that is already closed; any error while
                // dismissing, such as the window being gone, is printed rather than thrown.
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows the dialog again for each page start, including pages loaded by
            // shouldOverrideUrlLoading.
            if (!loadingDialog.isShowing())
                loadingDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                // The email body lists the user's name, dial code with mobile number, email,
                // country, app version and OS version, then ends with a prompt for the query.
                String message = getString(R.string.support_do_not_delete) + "\n"
                        + getString(R.string.support_user_details) + "\n" + getString(R.string.name) + " : "
                        + userProfile.getName() + "\n"
                        + getString(R.string.mobile_number) + " : +"
                        + userProfile.getIsdDialCode()
                        + userProfile.getMobileNumber() + "\n"
                        + getString(R.string.email) + " : "
                        + userProfile.getEmail() + "\n"
                        + getString(R.string.county) + " : "
                        + userProfile.getCountryName() + "\n"
                        + getString(R.string.app_version)
                        + " : "
                        + AppUtils.getAppVersionName(getActivity()
                        .getApplicationContext()) + "\n"
                        + getString(R.string.os_version) + " : "
                        + AppUtils.getOsVersion() + "\n\n"
                        + getString(R.string.support_offer_query) + " : ";
                GCApplication.settings.composeEmail(AppUtils.capitalize(getString(R.string.mail)), true, null,
                        message, Uri.parse(url));
            } else {
                // Known pages send their title to the host before loading; any other URL loads
                // with no callback.
                if (url.startsWith("https://portal.example/app/privacy.html")) {
                    communicator.onResult(getString(R.string.title_privacy_policy));
                } else if (url.startsWith("https://portal.example/app/terms.html")) {
                    communicator.onResult(getString(R.string.nav_title_terms_and_conditions));
                } else if (url.startsWith("https://portal.example/app/faqs.html")) {
                    communicator.onResult(getString(R.string.nav_title_faqs));
                } else if (url.startsWith("https://portal.example/app/support.php")) {
                    communicator.onResult(getString(R.string.nav_title_support));
                } else if (url.startsWith("https://portal.example/terms.html")) {
                    communicator.onResult(getString(R.string.title_terms_of_use));
                }
                view.loadUrl(url);
            }
            // Always returns true, so the WebView never loads a URL on its own; loading happens
            // only through the explicit loadUrl call above.
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is the app-name prefix plus the title read from the arguments.
        GCApplication.sendScreenView(SCREEN_TAG_PREFIX + title);
    }

}
