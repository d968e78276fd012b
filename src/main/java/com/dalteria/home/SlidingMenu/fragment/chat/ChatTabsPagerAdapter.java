/*
 * Supplies the chat tab fragments to the pager. With more than one title, position 0 is the
 * channel list built from the given channels and position 1 is the user's chats; with one title,
 * every position yields the user's chats. The page count and titles come straight from the titles
 * list, so it must put the channels title first.
 */
package com.dalteria.home.SlidingMenu.fragment.chat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalteria.core.dto.insertions.Channel;

import java.util.List;

public class ChatTabsPagerAdapter extends FragmentStatePagerAdapter {
    List<String> titles;
    List<Channel> myChannels;

    public ChatTabsPagerAdapter(FragmentManager fm, List<String> titles, List<Channel> myChannels ) {
        // Only the current fragment is resumed
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
        this.myChannels = myChannels;
    }

    @Override
    public Fragment getItem(int position) {
        if (getCount() > 1) {
            if (position == 0) {
                return ChatChannelFragment.newInstance(myChannels);
            } else if (position == 1) {
                return ChatUserFragment.newInstance();
            }
        }
        return ChatUserFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getCount() {
        return titles.size();
    }
}
