/*
 * Hosts the home screen's three tabbed pages: offers, refer and earn, and recharge. onCreateView
 * binds the pager and the tab strip. onActivityCreated creates the pages, links the tabs to the
 * pager and selects a start tab. The tab strip is kept in a static field, so other code can reach
 * it through getTabLayout. Parent callbacks go to the offers and recharge pages, and
 * refreshRecharge and refreshShare pass refresh requests on to the matching page.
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

import com.welravo.mygenie.R;
import com.welravo.mygenie.adapters.OfferPagerAdapter;
import com.welravo.mygenie.listeners.ObjectCallback;
import com.welravo.mygenie.fragments.base.GCBaseFragment;
import com.welravo.mygenie.util.AppUtils;

@SuppressLint("ValidFragment")
public class GCHomeFragment extends GCBaseFragment implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    private static final String TAG = GCHomeFragment.class.getSimpleName();
    /**
     * Static; it points at the most recent inflation and is cleared when that view is destroyed.
     */
    private static TabLayout tabLayout;
    private ViewPager viewPager;
    private GCOffersFragment offersFragment;
    private GCShareFragment shareFragment;
    private GCRechargeFragment rechargeFragment;
    /**
     * Passed on to the offers and recharge pages. If it is null, onAttach uses the host activity
     * instead, which must then implement ObjectCallback.
     */
    private ObjectCallback parentListener;

    public GCHomeFragment() {

    }

    /**
     * A fragment the system recreates has no listener; onAttach then takes the host activity.
     */
    public GCHomeFragment(ObjectCallback listener) {
        this.parentListener = listener;
    }

    public static TabLayout getTabLayout() {
        // Null while no home view exists.
        return tabLayout;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GCHomeFragment.
     */
    public static GCHomeFragment newInstance(int pattern, String title, ObjectCallback listener) {
        GCHomeFragment fragment = new GCHomeFragment(listener);
        Bundle args = new Bundle();
        args.putInt("ARG_PATTERN", pattern);
        args.putString("ARG_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.pager_fragment_home);
        // Overwrites the static field, so a later inflation replaces the tab strip of any earlier
        // home view.
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout_fragment_home);

        return view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails if the host activity does not implement ObjectCallback.
        if (parentListener == null) parentListener = (ObjectCallback) activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    public void refreshRecharge() {
        // Works only after onActivityCreated has created the recharge page; before that the field
        // is null.
        rechargeFragment.refreshWalletBalance();
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting page 0 or 1 closes the keyboard; page 2, recharge, leaves it as it is.
        switch (position) {
            case 0:
                AppUtils.hideKeyboard(getActivity());
                break;
            case 1:
                AppUtils.hideKeyboard(getActivity());
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    public void refreshShare() {
        // Like refreshRecharge, this needs the pages to be built first.
        shareFragment.updateReferralInfo();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onDestroyView() {
        // A newer home fragment may already have set its own tab layout.
        if (tabLayout == getView().findViewById(R.id.tabLayout_fragment_home)) tabLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(this);

        // newInstance does not put ARG_DEFAULT_TAB, so it reads 0 unless a caller adds it. For
        // example, 2 selects recharge, while 3 or -1 fall back to tab 0.
        if (getArguments().getInt("ARG_DEFAULT_TAB", 0) >= 0 && getArguments().getInt("ARG_DEFAULT_TAB", 0) < tabLayout.getTabCount())
            tabLayout.getTabAt(getArguments().getInt("ARG_DEFAULT_TAB", 0)).select();
        else
            tabLayout.getTabAt(0).select();
    }

    private void setupViewPager(ViewPager viewPager) {

        // The child fragment manager ties the pages to this fragment's lifecycle.
        OfferPagerAdapter adapter = new OfferPagerAdapter(getChildFragmentManager());

        offersFragment = GCOffersFragment.newInstance(0, getActivity().getString(R.string.tab_offers), parentListener);
        adapter.addFragment(offersFragment, getActivity().getString(R.string.tab_offers));

        shareFragment = GCShareFragment.newInstance(1, getActivity().getString(R.string.tab_refer_and_earn));
        adapter.addFragment(shareFragment, getActivity().getString(R.string.tab_refer_and_earn));

        rechargeFragment = GCRechargeFragment.newInstance(2, getActivity().getString(R.string.tab_recharge), parentListener);
        adapter.addFragment(rechargeFragment, getActivity().getString(R.string.tab_recharge));

        // A limit of 3 keeps all three pages alive, so the refresh methods reach pages that exist.
        viewPager.setOffscreenPageLimit(adapter.getCount());

        viewPager.setAdapter(adapter);

        // Page changes go to onPageSelected for the keyboard handling.
        viewPager.addOnPageChangeListener(this);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
