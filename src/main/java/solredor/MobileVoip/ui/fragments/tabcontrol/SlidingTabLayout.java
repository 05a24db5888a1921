/*
 * Keeps a row of tappable page titles in step with a ViewPager. The strip is a single horizontal
 * LinearLayout inside this scroll view. setViewPager fills it with one TextView per adapter page
 * and hooks pagerListener into the pager. From then on, every page change reaches markSelected
 * through onPageSelected, whether it came from a swipe or a tap. markSelected bolds that tab and
 * scrolls to it, and the change is then handed to the outside listener. An adapter set after
 * setViewPager is not picked up until setViewPager is called again.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tab strip above a ViewPager: one title per page (the adapter's page titles), a tap selects
 * the page, and the selected page's title is marked and scrolled into view. Page events of the
 * pager are passed on to the listener given with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Registered on the current pager by setViewPager and removed when another pager is set. It
     * passes every event on to pageChangeListener when one is set.
     */
    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The strip is updated before the outside listener runs, so that listener already sees
            // the new tab marked.
            markSelected(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the visible width, so a few tabs share the
        // whole width instead of bunching at the left.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter. Call it again after pages were added or
     * removed; the strip is rebuilt from the adapter as it is then.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaches from the old pager so its page changes stop moving this strip.
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        viewPager = pager;
        tabStrip.removeAllViews();
        if (pager == null) {
            // A null pager leaves an empty strip with no listener attached.
            return;
        }
        pager.addOnPageChangeListener(pagerListener);

        PagerAdapter adapter = pager.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // 12 dp in pixels for this screen, e.g. 24 px at density 2.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        // Selecting a different page fires onPageSelected, which marks the tab.
                        // Tapping the page already shown changes nothing.
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Right after building, the tabs are not laid out yet, so getLeft is 0 and no scroll
        // happens.
        markSelected(pager.getCurrentItem());
    }

    /**
     * Marks exactly one tab and clears the rest. A position with no tab, such as one past the end,
     * marks none and does not scroll.
     */
    private void markSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            if (tab instanceof TextView) {
                ((TextView) tab).setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Puts the tab's left edge at the left of the visible area, as far as the scroll range
            // allows.
            smoothScrollTo(selected.getLeft(), 0);
        }
    }
}
