// Stand-in for the Android design library's TabLayout: a row of the ViewPager adapter's page titles; a tap on one shows that page.
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends HorizontalScrollView {

    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final TabLayout mTabLayout;

        public TabLayoutOnPageChangeListener(TabLayout tabLayout) {
            mTabLayout = tabLayout;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            mTabLayout.selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public class Tab {
        private final int mPosition;

        Tab(int position) {
            mPosition = position;
        }

        public CharSequence getText() {
            return ((TextView) mStrip.getChildAt(mPosition)).getText();
        }

        public boolean isSelected() {
            return mStrip.getChildAt(mPosition).isSelected();
        }

        public void select() {
            mStrip.getChildAt(mPosition).performClick();
        }
    }

    private final LinearLayout mStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mPageListener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // one tab per page of the pager's adapter, titled with its page title; may be called again to rebuild them
    public void setupWithViewPager(ViewPager viewPager) {
        if (mViewPager != null && mPageListener != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        mStrip.removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) return;
        mPageListener = new TabLayoutOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(mPageListener);
        // Unlike the library, no observer is registered on the adapter, so a change to its pages
        // leaves the tabs stale until setupWithViewPager is called again.
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setClickable(true);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewPager != null) mViewPager.setCurrentItem(position);
                }
            });
            mStrip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        selectTab(viewPager.getCurrentItem());
    }

    public int getTabCount() {
        return mStrip.getChildCount();
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < getTabCount() ? new Tab(index) : null;
    }

    public int getSelectedTabPosition() {
        for (int i = 0; i < getTabCount(); i++) {
            if (mStrip.getChildAt(i).isSelected()) return i;
        }
        return -1;
    }

    void selectTab(int position) {
        for (int i = 0; i < getTabCount(); i++) {
            View tab = mStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
    }
}
