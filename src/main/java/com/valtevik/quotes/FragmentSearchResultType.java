/*
 * Shows search results as two swipeable tabs, poems and poets, that share one search text.
 * onCreateView reads the text, shows an interstitial ad, sets the activity title and inflates the
 * layout. onActivityCreated then builds the pager adapter on the child fragment manager and links
 * the tab layout to the pager. Each page fragment gets its own bundle holding the same searchText.
 * onResume sets the action bar title to the search-results string.
 */
package com.valtevik.quotes;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;

public class FragmentSearchResultType extends Fragment {

    View view;
    Activity titleChange;

    /**
     * Tab count; getItem and getPageTitle handle positions 0 and 1.
     */
    static final int NUM_ITEMS = 2;
    private ViewPagerAdapter mAdapter;
    private ViewPager mPager;
    private Tracker mTracker;
    private TabLayout tabLayout;

    private String searchText;

    public FragmentSearchResultType() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Needs an arguments bundle holding "searchText", which is forwarded to both tabs.
        searchText = getArguments().getString("searchText");

        AMLFunctions.showInterstitialAd(getActivity());
        titleChange = getActivity();

        titleChange.setTitle(getResources().getString(R.string.title_fragment_fav_type));
        view = inflater.inflate(R.layout.fragment_fav_type, container, false);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager is used because this fragment owns the page fragments.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager(), NUM_ITEMS);
        mPager = (ViewPager) getView().findViewById(R.id.pager);
        tabLayout = (TabLayout) getView().findViewById(R.id.tab_layout);
        mPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(mPager);

        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Repeats the tab setup from the tab layout's message queue, after the current pass
        // finishes.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(mPager);
            }
        });
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        int mNumOfTabs;

        public ViewPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int num) {

            Bundle bundle = new Bundle();
            bundle.putString("searchText", searchText);

            Fragment fragment;
            // Position 0 is poems; any other position gives the authors fragment.
            if (num == 0) {
                fragment = new FragmentSearchResultPoems();
                fragment.setArguments(bundle);
            } else {
                fragment = new FragmentSearchResultAuthors();
                fragment.setArguments(bundle);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Stays a single space for positions outside 0 and 1.
            String title = " ";
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.poems);
                    break;
                case 1:
                    title = getResources().getString(R.string.poets);
                    break;
            }

            return title;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the static actionBar in Constants, which must be set by the time this runs; it
        // replaces the title set in onCreateView.
        Constants.actionBar.setTitle(getContext().getString(R.string.search_results));
    }

}
