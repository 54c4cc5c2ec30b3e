/*
 * Shows a set of fragments as pages of a ViewPager with a tab strip built in code above it.
 * Holders must be registered through addTab before onCreateView, because the strip and adapter are
 * built once from that list; with no holders, the fragment instead returns to the previous tool
 * fragment. The adapter creates each page lazily through its holder and stores the live instance
 * back into the holder, which lets getActiveTabFrag reach the current page. Page swipes and tab
 * taps both go through setActiveTab, which keeps activeTab, each tab's underline thickness and the
 * strip's scroll position in step.
 */
package com.zalneto.terminalnative;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

// shows several fragments as tabs of a ViewPager
public class FragmentMultitab extends FragmentTemplate {
    /**
     * One page entry: title and icon feed its tab, getFragment builds the page, and frag is filled
     * in by the adapter once the page exists.
     */
    public static abstract class PagerAdapterHolder {
        public String title;
        public Drawable icon;
        public Fragment frag;

        public abstract Fragment getFragment();
    }

    /**
     * View ids reused inside every tab, so they are unique only within one tab root and are always
     * looked up through that tab.
     */
    private static final int TAB_IMAGE_ID = 0x1000;
    private static final int TAB_TEXT_ID = 0x1001;
    private static final int TAB_SEPARATOR_ID = 0x1002;
    private static final int TAB_SPACER_ID = 0x1003;

    /**
     * Works on the same list object as values, so holders and their frag fields are shared between
     * the two.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private ArrayList<PagerAdapterHolder> fragments;

        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<PagerAdapterHolder> f) {
            // With this behaviour only the current page is resumed; other pages stay at most
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            fragments = f;
        }

        public Fragment get(int pos) {
            return fragments.get(pos).frag;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may hand back an already existing fragment instead of calling
            // getItem, so storing the returned instance keeps frag pointing at the fragment
            // actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.get(position).frag = fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).title;
        }

        public Drawable getIcon(int position) {
            return fragments.get(position).icon;
        }
    }

    private ViewPager pager;
    private ScreenSlidePagerAdapter pagerAdapter;

    private LinearLayout tabs;
    private HorizontalScrollView tabsScroll;

    private int activeTab = 0;

    private ArrayList<PagerAdapterHolder> values = new ArrayList<PagerAdapterHolder>();

    public Fragment getActiveTabFrag() {
        // Returns null before onCreateView has built the adapter or when activeTab is out of
        // range; it can also return null if that page has not been instantiated yet.
        if ((pagerAdapter == null) || (pagerAdapter.fragments == null) || (pagerAdapter.fragments.size() <= activeTab)) {
            return null;
        }

        return pagerAdapter.fragments.get(activeTab).frag;
    }

    public int getActiveTab() {
        return activeTab;
    }

    /**
     * Only holders added before onCreateView appear; the strip is not rebuilt later.
     */
    public void addTab(PagerAdapterHolder item) {
        values.add(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps this fragment instance, and so its values list, across configuration changes.
        setRetainInstance(true);

        View root = inflater.inflate(R.layout.fragment_multitab, container, false);

        // With nothing to show, the switch back to the tool fragment goes through postUI instead
        // of happening inside onCreateView.
        if (values.size() == 0) {
            postUI(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActualContext()).backToolFragment();
                }
            });
        } else {
            FragmentManager fm = getChildFragmentManager();

            pagerAdapter = new ScreenSlidePagerAdapter(fm, values);

            tabs = root.findViewById(R.id.tabs);
            tabsScroll = root.findViewById(R.id.tabsScrollView);

            // Tabs are added in page order, so a tab's child index equals its page position.
            int pageAmount = pagerAdapter.getCount();
            for (int i = 0; i < pageAmount; ++ i) {
                addTab(pagerAdapter.getPageTitle(i).toString(), pagerAdapter.getIcon(i));
            }

            setActiveTab(0);

            pager = root.findViewById(R.id.pager);
            // A limit equal to the page count keeps every page alive once created, so each
            // holder's frag stays valid.
            pager.setOffscreenPageLimit(pagerAdapter.getCount());
            pager.setAdapter(pagerAdapter);

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    setActiveTab(position);
                    // The newly selected page's fragment is told it is visible; this relies on
                    // frag having been stored by instantiateItem.
                    pagerAdapter.fragments.get(position).frag.onHiddenChanged(false);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        return root;
    }

    /**
     * position is taken before the new tab is added, so it equals this tab's page index, which the
     * click listener uses.
     */
    private void addTab(String text, Drawable image) {
        final int position = tabs.getChildCount();

        LinearLayout tabRoot = new LinearLayout(getActualContext());
        tabs.addView(tabRoot);

        tabRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        tabRoot.setOrientation(LinearLayout.VERTICAL);

        if (image != null) {
            ImageView tabImage = new ImageView(getActualContext());
            tabImage.setId(TAB_IMAGE_ID);
            tabRoot.addView(tabImage);

            tabImage.setImageDrawable(image);

            // getLayoutParams only returns LinearLayout parameters after addView, so the view must
            // be attached before this cast.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (tabImage.getLayoutParams());
            params.width = Utils.dp_to_px(getActualContext(), 24);
            params.height = Utils.dp_to_px(getActualContext(), 24);
        }

        TextView tabText = new TextView(getActualContext());
        tabText.setMaxLines(1);
        tabText.setId(TAB_TEXT_ID);
        tabRoot.addView(tabText);

        tabText.setText(text);
        tabText.setGravity(Gravity.CENTER);

        View tabSpacer = new View(getActualContext());
        tabSpacer.setId(TAB_SPACER_ID);
        tabRoot.addView(tabSpacer);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (tabSpacer.getLayoutParams());
        // The heavily weighted spacer fills the tab's remaining height and pushes the separator to
        // the bottom, where it acts as the underline.
        params.weight = 50;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;

        View tabSep = new View(getActualContext());
        tabSep.setId(TAB_SEPARATOR_ID);
        tabRoot.addView(tabSep);

        params = (LinearLayout.LayoutParams) (tabSep.getLayoutParams());
        params.weight = 1;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = Utils.dp_to_px(getActualContext(), 1);

        // Only themes 0 and 1 set the underline colour and icon tint; any other value keeps the
        // defaults.
        switch (Vals.theme) {
            case 0:
                tabSep.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
                if (image != null) {
                    image.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
                }
                break;
            case 1:
                tabSep.setBackgroundColor(0xffbababa);
                if (image != null) {
                    image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                break;
        }

        params = (LinearLayout.LayoutParams) (tabRoot.getLayoutParams());
        params.weight = 50;
        params.height = Utils.dp_to_px(getActualContext(), 50);
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;

        // more space for scrolling easier
        tabRoot.setMinimumWidth(Utils.dp_to_px(getActualContext(), 100));

        tabRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only changes the page; the ViewPager listener's onPageSelected then updates the
                // highlighted tab.
                pager.setCurrentItem(position);
            }
        });
    }

    /**
     * An active tab gets a 4 dp underline and an inactive one 2 dp; activating a tab also scrolls
     * it into view.
     */
    private void setActiveTab(int position, boolean active) {
        LinearLayout tab = (LinearLayout) (tabs.getChildAt(position));

        ImageView image = tab.findViewById(TAB_IMAGE_ID);

        TextView text = tab.findViewById(TAB_TEXT_ID);

        View spacer = tab.findViewById(TAB_SPACER_ID);

        View separator = tab.findViewById(TAB_SEPARATOR_ID);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (separator.getLayoutParams());
        if (active) {
            params.height = Utils.dp_to_px(getActualContext(), 4);
        } else {
            params.height = Utils.dp_to_px(getActualContext(), 2);
        }
        separator.setLayoutParams(params);

        if (active) {
            scrollToTab(tab);
        }
    }

    /**
     * Scrolls only when the tab is not strictly inside the visible part of the strip. For example,
     * with the view showing 0..400 px and a tab at x 350 with width 100, the right edge of 450
     * exceeds 400, so the strip scrolls to x 350 and the tab's left edge lines up with the view's
     * left edge.
     */
    private void scrollToTab(View tab) {
        Rect rect = new Rect();
        tabsScroll.getDrawingRect(rect);

        float leftX = tab.getX();
        float rightX = leftX + tab.getWidth();
        if ((rect.left < leftX) && (rect.right > rightX)) {
            return;
        }

        tabsScroll.scrollTo((int) leftX, tabsScroll.getScrollY());
    }

    private void setActiveTab(int position) {
        // A position with no matching tab is ignored and leaves activeTab unchanged.
        if (position >= tabs.getChildCount()) return;

        int pageAmount = tabs.getChildCount();
        // Every other tab is reset before the chosen one is highlighted, so exactly one tab shows
        // the thick underline.
        for (int i = 0; i < pageAmount; ++ i) {
            if (i == position) continue;

            setActiveTab(i, false);
        }

        setActiveTab(position, true);

        activeTab = position;
    }
}
