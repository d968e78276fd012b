/*
 * Shows notifications in three swipeable tabs, using a ViewPager and a SlidingTabLayout, under a
 * custom action bar with a back arrow and a two-step delete control. onCreate builds the action
 * bar first, so actionBarView, delete and deleteNotifications exist before the page listener can
 * use them. It then opens on the first tab whose stored list is not empty. Tapping the trash icon
 * swaps it for a delete text, and tapping that text tells the fragment on the current page to
 * delete its notifications. Any page change swaps the text back for the icon.
 */
package com.dalteria.core.activity;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.R;
import com.dalteria.core.fragment.insertions.notification_center.ChannelFragment;
import com.dalteria.core.fragment.insertions.notification_center.InsertionFragment;
import com.dalteria.core.fragment.insertions.notification_center.MediaFragment;
import com.dalteria.core.fragment.insertions.notification_center.NotificationPagerAdapter;
import com.dalteria.core.fragment.insertions.notification_center.SlidingTabLayout;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationCenterActivity extends BaseActivity {

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager vpPager;
    private NotificationPagerAdapter adapterViewPager = null;
    private int currentItem = 0;
    private ImageView delete, back;
    private TextView deleteNotifications, customActionBarTitle;
    /**
     * Inflated once in actionbarCustomization; addDeleteIconHandlerToActionBar looks the trash
     * icon up in it again on every page change.
     */
    private View actionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_center);

        actionbarCustomization();
        // Runs on every onCreate, including each time the activity is recreated, since nothing
        // guards it.
        SharedPreferenceUtil.resetNotificationCounter();

        vpPager = findViewById(R.id.vpPager);

        // Tab titles come from a string array whose positions must match the casts in
        // deleteNotificationList: 0 insertions, 1 channels, 2 media.
        List<String> tabs = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.notification_tabs)));
        adapterViewPager = new NotificationPagerAdapter(getSupportFragmentManager(), tabs);

        vpPager.setAdapter(adapterViewPager);
        // Set before the listener is attached, so this first jump does not go through
        // restoreActionBar.
        vpPager.setCurrentItem(getActiveTab());
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Leaving a page cancels a pending delete: the text prompt armed for the old page
                // is hidden and the trash icon comes back.
                restoreActionBar();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        mSlidingTabLayout = findViewById(R.id.tabs);
        mSlidingTabLayout.setDistributeEvenly(false);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.baloon));
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.dalteria_main_color));
        mSlidingTabLayout.setViewPager(vpPager);
    }

    private void restoreActionBar() {
        addDeleteIconHandlerToActionBar();
    }

    /**
     * Checks the three stored lists in tab order and returns the index of the first that
     * listIsNotEmpty accepts, or 0 when all are empty. Example: no insertion notifications but
     * some channel ones gives 1, even if media also has entries.
     */
    private int getActiveTab() {

        if (SharedPreferenceUtil.listIsNotEmpty(SharedPreferenceUtil.loadInsertionsNotificationsFromSharedPreferences()))
            return 0;
        else if (SharedPreferenceUtil.listIsNotEmpty(SharedPreferenceUtil.loadChannelsNotificationsFromSharedPreferences()))
            return 1;
        else if (SharedPreferenceUtil.listIsNotEmpty(SharedPreferenceUtil.loadMediaNotificationsFromSharedPreferences()))
            return 2;
        else
            return 0;
    }

    public void actionbarCustomization() {

        // setElevation exists only from API 21; 0 removes the action bar's shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setElevation(0);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because it is handed to the action bar as a custom view at
        // the end of this method.
        actionBarView = inflater.inflate(R.layout.custom_actionbar, null);
        customActionBarTitle = actionBarView.findViewById(R.id.title_text);

        actionBarView.setBackgroundColor(getResources().getColor(R.color.dalteria_main_color));
        customActionBarTitle.setTextColor(getResources().getColor(R.color.white));
        customActionBarTitle.setText(R.string.notification_center_page_title);

        delete = actionBarView.findViewById(R.id.image);
        delete.setImageResource(R.mipmap.trash_icon_new);
        delete.setVisibility(View.VISIBLE);
        // The first tap only arms deletion by revealing the text prompt; nothing is deleted yet.
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View m) {
                addDeleteTextHandlerToActionBar();
            }
        });

        back = actionBarView.findViewById(R.id.drawer);
        back.setImageResource(R.mipmap.back_icon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Looked up here but given its text, visibility and listener only in
        // addDeleteTextHandlerToActionBar.
        deleteNotifications = actionBarView.findViewById(R.id.text);

        //Set up action bar
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // With DISPLAY_SHOW_CUSTOM as the only option, the standard title and home views are
        // hidden and just actionBarView shows.
        getActionBar().setCustomView(actionBarView);
    }

    /**
     * Second step of deletion: shows the delete text with a listener that performs the delete, and
     * hides the trash icon so only one control is visible at a time. Each call replaces the text's
     * listener rather than adding another.
     */
    private void addDeleteTextHandlerToActionBar() {

        customActionBarTitle.setTextColor(getResources().getColor(R.color.white));

        deleteNotifications.setText(R.string.delete_notifications_txt);
        deleteNotifications.setVisibility(View.VISIBLE);
        deleteNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View m) {
                deleteNotificationList();
            }
        });

        delete.setVisibility(View.GONE);
    }

    private void deleteNotificationList() {

        // The adapter is asked for the page at the current index so the call reaches that tab's
        // fragment. The casts below depend on the tab order; any index other than 0, 1 or 2 does
        // nothing.
        Fragment page = (Fragment) adapterViewPager.instantiateItem(vpPager, vpPager.getCurrentItem());
        if (vpPager.getCurrentItem() == 0) {
            ((InsertionFragment) page).deleteNotifications();
        } else if (vpPager.getCurrentItem() == 1) {
            ((ChannelFragment) page).deleteNotifications();
        } else if (vpPager.getCurrentItem() == 2) {
            ((MediaFragment) page).deleteNotifications();
        }
    }

    /**
     * Returns the action bar to its first state: trash icon visible with its arming listener,
     * delete text hidden.
     */
    private void addDeleteIconHandlerToActionBar() {

        delete = actionBarView.findViewById(R.id.image);
        delete.setImageResource(R.mipmap.trash_icon_new);
        delete.setVisibility(View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View m) {
                addDeleteTextHandlerToActionBar();
            }
        });

        delete.setVisibility(View.VISIBLE);
        deleteNotifications.setVisibility(View.GONE);
    }
}
