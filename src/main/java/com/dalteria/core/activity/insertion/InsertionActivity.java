package com.dalteria.core.activity.insertion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dalteria.MyApplication;
import com.dalteria.R;
import com.dalteria.core.configuration.BroadcastIntent;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.fragment.insertions.ScreenSlidePageFragment;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NotificationCenter.NotificationType;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.singleton_bundle.SingletonInsertionDetailClass;

import java.util.List;

/**
 * Insertion detail host: a pager of insertions.ScreenSlidePageFragment pages. When
 * SingletonInsertionDetailClass holds a list that contains the "com.dalteria.insertion.id"
 * extra, every insertion of the list is a page and the pager opens on that one; otherwise the
 * list is cleared and the single page loads the insertion itself (cache, then
 * getInsertionDetail). Each page announces its loaded detail with the INSETION_DETAIL_RESULT
 * local broadcast, which this screen uses for its title.
 */
public class InsertionActivity extends BaseActivity {

    /**
     * Null in single-page mode. Otherwise it is the list that the pages and titles index.
     */
    private ViewPager viewPager;
    private List<Insertion> insertions;
    /**
     * Stays 0 when the extra is missing or is not a number.
     */
    private int insertionId;
    private TextView titleView;

    private final BroadcastReceiver detailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra(BundleConstant.INSERTION_OBJ);
            if (json == null) {
                return;
            }
            Insertion insertion = ObjectUtil.convertToObject(new TypeReference<Insertion>() {
            }, json);
            // Neighbouring pages also load and broadcast. Only the visible page's insertion may
            // change the title.
            if (insertion != null && insertion.getId() == currentInsertionId()) {
                showTitle(insertion);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_insertion);
        titleView = backArrowActionBar(getString(R.string.sc_insertion_title));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            insertionId = parseId(extras.getString(BundleConstant.INSERTION_ID));
            markGeofenceNotificationRead(extras);
        }

        insertions = SingletonInsertionDetailClass.getInstance().getData();
        // Returns -1 for a null list as well as for a list without this id.
        int startPage = indexOf(insertions, insertionId);
        if (startPage < 0) {
            // A list from an earlier screen that does not hold this insertion must not be paged:
            // the page reads the list first, so it is cleared and the page loads the insertion.
            SingletonInsertionDetailClass.getInstance().setData(null);
            insertions = null;
            startPage = 0;
        }

        viewPager = findViewById(R.id.sc_insertion_pager);
        viewPager.setAdapter(new InsertionPagerAdapter(getSupportFragmentManager()));
        // No animation, so the pager opens directly on the page.
        viewPager.setCurrentItem(startPage, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (insertions != null && position < insertions.size()) {
                    showTitle(insertions.get(position));
                }
            }
        });
        // The listener was added after the current item was set, so the first page's title is set
        // here.
        if (insertions != null) {
            showTitle(insertions.get(startPage));
        }

        // Registered through the application context. onDestroy must unregister through the same
        // manager, or the receiver outlives the screen.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext())
                .registerReceiver(detailReceiver, new IntentFilter(BroadcastIntent.INSERTION_DETAIL_RESULT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, "Insertion Detail View");
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(detailReceiver);
        super.onDestroy();
    }

    /**
     * A null, blank or non-numeric value gives 0. Surrounding spaces are trimmed, so " 42 " gives
     * 42.
     */
    private static int parseId(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * First match wins. Null entries are skipped.
     */
    private static int indexOf(List<Insertion> list, int id) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            Insertion insertion = list.get(i);
            if (insertion != null && insertion.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Id of the insertion on the visible page; in single-page mode the id of the extra.
     */
    private int currentInsertionId() {
        if (insertions != null && viewPager != null && viewPager.getCurrentItem() < insertions.size()) {
            return insertions.get(viewPager.getCurrentItem()).getId();
        }
        return insertionId;
    }

    /**
     * A tap on a geofence notification marks that region notification as read, as the channel
     * screen does for channel notifications; the counter goes down once.
     */
    private void markGeofenceNotificationRead(Bundle extras) {
        // Only a notification tap marks anything read. Normal openings leave the counters alone.
        if (!extras.getBoolean(BundleConstant.GEOFENCE_NOTIFICATION_TAP, false)) {
            return;
        }
        int regionId = parseId(extras.getString(BundleConstant.GEOFENCE_REGION_ID));
        // 0 means the region extra was missing or unparsable, so nothing is marked.
        if (regionId != 0) {
            SharedPreferenceUtil.setReadNotificationItemRegionById(regionId, NotificationType.INSERTION, true);
            SharedPreferenceUtil.setReadNotificationItemRegionById(regionId, NotificationType.MEDIA, false);
        }
    }

    private void showTitle(Insertion insertion) {
        if (titleView == null || insertion == null) {
            return;
        }
        if (insertion.getChannel() != null && insertion.getChannel().getName() != null) {
            titleView.setText(insertion.getChannel().getName());
        } else {
            titleView.setText(R.string.sc_insertion_title);
        }
    }

    /**
     * One page per insertion of the list, or one page that loads the insertion by id.
     */
    private class InsertionPagerAdapter extends FragmentStatePagerAdapter {
        InsertionPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed. Neighbouring pages are created but stay below
            // resumed.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // The page gets only its position and reads the list from
            // SingletonInsertionDetailClass itself.
            return ScreenSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            // One page when there is no list. That page loads the insertion by id.
            return insertions != null ? insertions.size() : 1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
