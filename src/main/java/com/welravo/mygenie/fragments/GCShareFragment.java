/*
 * Builds a referral screen that shows the bonus a user can earn and lets them share their referral
 * link with any installed app that accepts plain text. updateReferralInfo reads the user profile
 * and country from the application-wide settings and session objects. It fills the total bonus and
 * up to three policy lines. onActivityCreated calls it first, because the share intent needs the
 * profile's referral code, and then lists the share targets in a grid through AppChooserAdapter.
 * Tapping a cell sends the intent straight to that app's activity. onCreateView must run before
 * either method, since both write to the views it looks up.
 */
package com.welravo.mygenie.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.model.Country;
import com.welravo.mygenie.model.UserProfile;
import com.welravo.mygenie.fragments.base.GCBaseFragment;
import com.welravo.mygenie.util.AppUtils;

import java.util.List;

/**
 * This class is a fragment which shows the referral policy and lets the user share the referral
 * link through the installed apps.
 */
public class GCShareFragment extends GCBaseFragment implements View.OnClickListener {
    private static final String TAG = GCShareFragment.class.getSimpleName();
    /**
     * Screen name reported to GCApplication.sendScreenView each time the fragment resumes.
     */
    private static final String SHARE_TAG = GCApplication.appName + "_Share";
    private TextView walletBalanceView, policyTitleView, policy1View, policy2View, policy3View;
    private GridView shareGrid;
    private UserProfile userProfile;
    private Country country;
    private ImageView walletImage;
    private int pattern;

    public GCShareFragment() {
    }

    /**
     * Both arguments are stored, but only ARG_PATTERN is read back, and only when ARG_TITLE is
     * also present.
     */
    public static GCShareFragment newInstance(int pattern, String title) {
        GCShareFragment fragment = new GCShareFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_PATTERN", pattern);
        bundle.putString("ARG_TITLE", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share, container, false);

        walletBalanceView = (TextView) rootView.findViewById(R.id.tv_fragment_share_wallet_balance);
        policyTitleView = (TextView) rootView.findViewById(R.id.tv_fragment_share_policy_titile);
        policy1View = (TextView) rootView.findViewById(R.id.tv_fragment_share_policy1);
        policy2View = (TextView) rootView.findViewById(R.id.tv_fragment_share_policy2);
        policy3View = (TextView) rootView.findViewById(R.id.tv_fragment_share_policy3);
        shareGrid = (GridView) rootView.findViewById(R.id.gridView_fragment_share);
        walletImage = (ImageView) rootView.findViewById(R.id.img_fragment_share_wallet);

        return rootView;
    }

    /**
     * Reads userProfile and country fresh on each call; both fields are then used by the caller.
     * If any step throws, the exception is printed and the views not yet reached keep their layout
     * defaults.
     */
    public void updateReferralInfo() {
        try {
            userProfile = GCApplication.settings.getUserProfile();
            country = GCApplication.session.getCountry();
            // The headline amount is the sum of all three bonuses; for example, a signup bonus of
            // 10, a first install of 5 and a second install of 0 show the symbol followed by 15
            // formatted.
            walletBalanceView.setText(country.getCurrencySymbol() + " " + AppUtils.formatAmountText(country.getReferSignupBonus()
                    + country.getReferFirstInstall() + country.getReferSecondInstall()));

            // Counts the policy lines left visible, so the heading can be hidden when none remain.
            int count = 0;
            // Only a strictly positive bonus gets a line; zero hides the view with GONE, so it
            // takes no space in the layout.
            if (Double.compare(country.getReferSignupBonus(), 0) > 0) {
                policy1View.setText(Html.fromHtml("<b>*</b>" + getString(R.string.message_refer_policy_receive) + " " + country.getCurrencySymbol()
                        + " " + AppUtils.formatAmountText(country.getReferSignupBonus()) + getString(R.string.message_refer_policy1) + " "
                        + GCApplication.appName + "."));
                count += 1;
            } else {
                policy1View.setVisibility(View.GONE);
            }

            if (Double.compare(country.getReferFirstInstall(), 0) > 0) {
                policy2View.setText(Html.fromHtml("<b>*</b>" + getString(R.string.message_refer_policy_receive) + " " + country.getCurrencySymbol() + " "
                        + AppUtils.formatAmountText(country.getReferFirstInstall()) + getString(R.string.message_refer_policy2)));
                count += 1;
            } else {
                policy2View.setVisibility(View.GONE);
            }

            if (Double.compare(country.getReferSecondInstall(), 0) > 0) {
                policy3View.setText(Html.fromHtml("<b>*</b>" + getString(R.string.message_refer_policy_receive) + " " + country.getCurrencySymbol() + " "
                        + AppUtils.formatAmountText(country.getReferSecondInstall()) + getString(R.string.message_refer_policy3)));
                count += 1;
            } else {
                policy3View.setVisibility(View.GONE);
            }
            // With the 10, 5, 0 example, count ends at 2 and the heading stays; it is hidden only
            // when all three bonuses are zero or below.
            if (count <= 0) {
                policyTitleView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pattern stays 0 unless both keys are present.
        if (getArguments() != null && getArguments().containsKey("ARG_PATTERN") && getArguments().containsKey("ARG_TITLE")) {
            pattern = getArguments().getInt("ARG_PATTERN");
        }

        try {
            // Must run before the intent is built, because it assigns userProfile, which is read
            // for the referral code below.
            updateReferralInfo();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // An empty recipient array leaves the address field blank in mail apps that read it.
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
            shareIntent.putExtra(Intent.EXTRA_TITLE, getActivity().getString(R.string.message_subject_referral));
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getActivity().getString(R.string.message_subject_referral));
            // The shared text is the referral message, a space, then the referral URL with the
            // user's code appended directly.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    getActivity().getString(R.string.message_text_referral) + " " + getString(R.string.refer_url) + userProfile.getReferralCode());
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("text/plain");

            // The list returned here backs the grid, so the grid shows exactly these targets in
            // this order.
            final List<ResolveInfo> resInfo = AppUtils.getShareTargets(getActivity(), shareIntent, true, true);
            final AppChooserAdapter adapter = new AppChooserAdapter(getActivity(), getActivity().getPackageManager(), resInfo);
            shareGrid.setAdapter(adapter);

            shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked cell's ResolveInfo gives the package and activity name used to
                    // build an explicit ComponentName.
                    ActivityInfo activity = adapter.getResolveInfo(position).activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // setFlags replaces every flag set earlier on this intent, including the
                    // read-URI grant, leaving only FLAG_ACTIVITY_NEW_TASK.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The same intent object is reused on every click; setting the component each
                    // time points it at the latest chosen app.
                    shareIntent.setComponent(name);
                    startActivity(shareIntent);
                }
            });

            walletImage.setColorFilter(getActivity().getResources().getColor(R.color.colorPrimary));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    private class AppChooserAdapter extends ArrayAdapter {
        /**
         * Used to load each target's label and icon.
         */
        private PackageManager packageManager = null;

        public AppChooserAdapter(Context context, PackageManager pm, List<ResolveInfo> objects) {
            super(context, R.layout.refer_app_row, objects);
            this.packageManager = pm;
        }

        public ResolveInfo getResolveInfo(int position) {
            return (ResolveInfo) super.getItem(position);
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        /**
         * Recycles rows: a new row is inflated and given a ViewHolder in its tag only when
         * convertView is null; otherwise the holder is read back from the tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View row = convertView;
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.refer_app_row, parent, false);
                viewHolder = new ViewHolder(row);
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }
            ResolveInfo resolveInfo = getResolveInfo(position);
            viewHolder.titleView.setText(resolveInfo.loadLabel(packageManager));
            viewHolder.iconView.setImageDrawable(resolveInfo.loadIcon(packageManager));
            // A TextView must be selected before any marquee ellipsizing set in the row layout
            // will scroll the title.
            viewHolder.titleView.setSelected(true);

            return row;
        }

        class ViewHolder {
            public TextView titleView;
            public ImageView iconView;

            public ViewHolder(View v) {
                titleView = (TextView) v.findViewById(R.id.tv_refer_app_title);
                iconView = (ImageView) v.findViewById(R.id.img_refer_app_icon);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GCApplication.sendScreenView(SHARE_TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // When the fragment stops, the host window is set to keep the soft keyboard hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
