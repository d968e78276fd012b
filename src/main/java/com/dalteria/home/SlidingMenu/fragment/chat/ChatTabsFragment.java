/*
 * Builds the chat screen as swipeable tabs: a channels tab, present only when the stored channel
 * list is non-empty, followed by a tab titled with the user's first and last name. The titles list
 * fixes both the tab count and their order, and ChatTabsPagerAdapter maps positions to fragments
 * by that same count, so the two must agree. With a single tab the tab strip is hidden and only
 * the pager shows.
 */
package com.dalteria.home.SlidingMenu.fragment.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.fragment.insertions.notification_center.SlidingTabLayout;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.home.SlidingMenu.fragment.TrackedFragment;

import java.util.ArrayList;
import java.util.List;

public class ChatTabsFragment extends TrackedFragment {
    List<String> titles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.chat), false, false, null, false);
        View rootView = inflater.inflate(
                R.layout.chat_tabs_fragment, null);
        UserProfile userProfile = SharedPreferenceUtil.GetCurrentUserProfile();
        titles = new ArrayList<>();
        List<Channel> myChannels = CompositionRoot.getMyChannelsStore(getContext()).getMyChannels();
        // A null or empty store gives just one title, the user's name, which the adapter turns
        // into a single user-chats page.
        if (myChannels != null && myChannels.size() > 0) {
            titles.add(getString(R.string.channels));
        }
        titles.add(String.format("%s %s", userProfile.getFirstname(),userProfile.getLastname()));
        ChatTabsPagerAdapter tabsPagerAdapter = new ChatTabsPagerAdapter(getChildFragmentManager(), titles, myChannels);
        ViewPager pager = rootView.findViewById(R.id.viewPager);
        pager.setAdapter(tabsPagerAdapter);
        SlidingTabLayout tabs = rootView.findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        tabs.setBackgroundColor(getResources().getColor(R.color.baloon));
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.dalteria_main_color));
        tabs.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // On every change of scroll state the adapter is asked for the current page's
                // fragment. FragmentStatePagerAdapter returns the fragment it already holds for
                // that position when there is one.
                tabsPagerAdapter.instantiateItem(pager, pager.getCurrentItem());
            }
        });
        if(titles.size() == 1){
            tabs.setVisibility(View.GONE);
        }
        return rootView;
    }
}
