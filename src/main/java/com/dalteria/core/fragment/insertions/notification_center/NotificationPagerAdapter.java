package com.dalteria.core.fragment.insertions.notification_center;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The notification centre's three tabs, titled from the list: 0 insertions, 1 channels,
 * 2 media. The pages tell their fragments when they are hidden (setUserVisibleHint), which they
 * use to close their selection bar.
 */
public class NotificationPagerAdapter extends FragmentPagerAdapter {

    /**
     * Fixed at three whatever the size of the tab list; titles past its end come back null.
     */
    private static final int PAGES = 3;

    private final List<String> tabs;

    @SuppressWarnings("deprecation")
    public NotificationPagerAdapter(FragmentManager fm, List<String> tabs) {
        // The one-argument constructor keeps the setUserVisibleHint calls the pages rely on;
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT would stop them.
        super(fm);
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new ChannelFragment();
            case 2:
                return new MediaFragment();
            case 0:
            // Any other position falls back to the insertions page.
            default:
                return new InsertionFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs != null && position < tabs.size() ? tabs.get(position) : null;
    }

    @Override
    public int getCount() {
        return PAGES;
    }
}
