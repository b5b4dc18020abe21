/*
 * Shows the about screen: the installed app version and two social buttons. onCreateView inflates
 * the layout and makes the fragment the click listener for both buttons. onActivityCreated fills
 * in the version once the views exist, and onClick opens the matching page through the shared
 * settings object. Each resume reports a screen view under the about tag.
 */
package com.welravo.mygenie.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.fragments.base.GCBaseFragment;
import com.welravo.mygenie.util.AppUtils;

/**
 * This is to show the about details of the app.
 */
public class GCAboutFragment extends GCBaseFragment implements View.OnClickListener {

    private static final String CLASS_TAG = GCAboutFragment.class.getSimpleName();
    /**
     * Screen-view name sent on every resume, built from the app name plus a fixed suffix.
     */
    private static final String ABOUT_TAG = GCApplication.appName + "_About";

    private TextView versionText;
    private ImageButton facebookButton;
    private ImageButton twitterButton;
    private int pattern;

    public GCAboutFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GCAboutFragment.
     */
    public static GCAboutFragment newInstance(int pattern, String title) {
        // Both keys must be put here for the version text to appear, because onActivityCreated
        // checks for both.
        GCAboutFragment fragment = new GCAboutFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_PATTERN", pattern);
        args.putString("ARG_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    /*
    * This is to attach the layout with the fragment.
    * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        versionText = (TextView) view.findViewById(R.id.tv_fragment_about_version);
        facebookButton = (ImageButton) view.findViewById(R.id.img_btn_fragment_about_fb);
        twitterButton = (ImageButton) view.findViewById(R.id.img_btn_fragment_about_twitter);

        // The fragment handles both clicks itself; onClick tells the buttons apart by view id.
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*
    * Shows the app version once the arguments are available.
    * */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so versionText is already bound. A fragment created without
        // newInstance has no arguments and keeps the layout's default text.
        if (getArguments() != null) {
            if (getArguments().containsKey("ARG_PATTERN")
                    && getArguments().containsKey("ARG_TITLE")) {
                pattern = getArguments().getInt("ARG_PATTERN");
                // The version name from AppUtils gets a fixed prefix; for example, a version name
                // 2.1 shows as "Version : 2.1".
                versionText.setText("Version : " + AppUtils.getAppVersionName(getActivity()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GCApplication.sendScreenView(ABOUT_TAG);
    }

    /*
    * This is to handle the click events on the fragment layout.
    * */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_btn_fragment_about_twitter:
                GCApplication.settings.openUrl("https://twitter.com/example_page",
                        getString(R.string.social_twitter), true);
                break;
            case R.id.img_btn_fragment_about_fb:
                GCApplication.settings.openUrl("https://www.facebook.com/example-page",
                        getString(R.string.social_facebook), true);
                break;
            default:
                break;
        }
    }

}
