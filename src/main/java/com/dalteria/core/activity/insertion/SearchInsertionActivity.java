/*
 * Shows a calendar and lists the stored insertions that fall on the day the user picks. All
 * insertions are loaded once in onCreate; each calendar selection, or a tap on the "today" action
 * bar text, runs findInsertionsByDate, which rebuilds searchedInsertionsList and hands it to
 * initListView to redraw the list. Leaving through the back icon or the back key brings
 * MainActivity to the front with a "calendar" extra, then closes this screen behind an exit
 * animation.
 */
package com.dalteria.core.activity.insertion;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.mainfeed.MainFeedList;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.DateFormat;
import com.dalteria.core.utils.DateUtil;
import com.dalteria.core.utils.HelperListViewInScrollView;
import com.dalteria.core.utils.HomePage.MainInsertionList;
import com.dalteria.core.utils.ListAdapter.CustomInsertionListAdapter;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.animation.ActivitySwitcher;

import jakevin.com.jkcalendar_lib.ui.JKCalendar;
import jakevin.com.jkcalendar_lib.ui.adapter.CalendarConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SearchInsertionActivity extends BaseActivity{
    private TextView customActionBarTitle;
    private TextView text;
    private ImageView back;
    private JKCalendar main_calendar;
    /**
     * Starts empty, so the first initListView call in onCreate shows the "no insertion found"
     * message until a day is searched.
     */
    private List<Insertion> searchedInsertionsList = new ArrayList<>();
    private MainInsertionList mainInsertionList;
    private ListView insertionsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_insertion);
        actionbarCustomization();
        insertionsListView = findViewById(R.id.searchInsertionListView);
        // Loaded once per activity creation; insertions stored after this point are not seen by
        // later searches.
        mainInsertionList = SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences();
        // Must run after insertionsListView is assigned, because initListView sets its adapter.
        initListView(searchedInsertionsList);

        main_calendar = findViewById(R.id.main_calendar);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Allows navigation from January five years back to December five years ahead of the
        // current year.
        main_calendar.step1(String.valueOf(currentYear - 5), "1", String.valueOf(currentYear + 5), "12");
        main_calendar.step2(new CalendarConfig()
                .setLAYOUT_COLOR(Color.parseColor("#2b363c"))
                .setHIDE_COLOR(Color.WHITE)
                .setOPEN_BIG_CALENDAR(R.mipmap.arrow_down)
                .setCLOSE_BIG_CALENDAR(R.mipmap.arrow_down_up)
                .setPRE_MONTH_ARROW(R.mipmap.arrow_sx)
                .setNEXT_MONTH_ARROW(R.mipmap.arrow_dx)
        );
        main_calendar.setOnCalendarListener(new JKCalendar.OnCalendarListener() {

            @Override
            public void onCalendarSelected(Calendar calendar) {
                // Calendar.MONTH is zero-based; ConvertToDate adds one before building the date.
                findInsertionsByDate(ConvertToDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
            }
        });
    }


    /**
     * Called in onCreate before main_calendar is assigned. This is fine, because the "today" click
     * handler only reads main_calendar when it is tapped.
     */
    public void actionbarCustomization() {

        final LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.custom_actionbar, null);
        customActionBarTitle = customNav.findViewById(R.id.title_text);
        customActionBarTitle.setTextColor(getResources().getColor(R.color.white));
        customActionBarTitle.setText(this.getString(R.string.search_title));


        text = customNav.findViewById(R.id.text);
        text.setText(this.getString(R.string.search_today));
        text.setVisibility(View.VISIBLE);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the calendar view to today, then runs the same search as a calendar
                // selection with the current date.
                main_calendar.scrollToday();
                findInsertionsByDate(DateUtil.currentDate());
            }
        });


        back = customNav.findViewById(R.id.drawer);
        back.setImageResource(R.mipmap.back_icon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
                // new one. The extra tells it the user came from the calendar.
                Intent intent = new Intent(SearchInsertionActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("com.dalteria.main.from.calendar", "calendar");
                startActivity(intent);
                SearchInsertionActivity.this.finish();
            }
        });

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(customNav);
    }

    /**
     * An empty list gets a one-row string adapter holding the "no insertion found" message. A
     * non-empty list is sorted and wrapped in a single MainFeedList for
     * CustomInsertionListAdapter. The helper runs after every adapter change so it sees the new
     * rows.
     */
    private void initListView(List<Insertion> list) {
        if(list.size() == 0){
            List<String> returnedListItems = new ArrayList();
            returnedListItems.add(getString(R.string.search_no_insertion_found));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.empty_list_item, returnedListItems);
            insertionsListView.setAdapter(adapter);
            HelperListViewInScrollView.setCalendarListViewHeightBasedOnChildren(insertionsListView);
        }else{
            // Sorts in place by descending channel id. For channel ids 3 and 7, compare(3, 7)
            // returns 4, so id 7 comes first.
            Collections.sort(list, new Comparator<Insertion>() {
                @Override
                public int compare(Insertion o1, Insertion o2) {
                    return o2.getChannel().getId()-o1.getChannel().getId();
                }
            });
            MainFeedList mainFeedList = new MainFeedList();
            mainFeedList.setInsertions(list);
            List<MainFeedList> listFromMain = new ArrayList<MainFeedList>();
            listFromMain.add(mainFeedList);
            CustomInsertionListAdapter listAdapter = new CustomInsertionListAdapter(this, listFromMain);
            insertionsListView.setAdapter(listAdapter);
            HelperListViewInScrollView.setCalendarListViewHeightBasedOnChildren(insertionsListView);
        }
    }

    /**
     * Always ends by calling initListView, so a search with no match replaces the old results with
     * the empty-list message.
     */
    private void findInsertionsByDate(Date dateSearched) {
        // A new list is built each time instead of clearing the old one, so results from the
        // previous day never carry over.
        searchedInsertionsList = new ArrayList<>();
        if (mainInsertionList.getAllInsertionsWithoutSuggested().size() > 0) {
            for (Insertion insertion : mainInsertionList.getAllInsertionsWithoutSuggested()) {
                // The type check ignores case, so "event" and "Event" also take the date-range
                // path.
                if(insertion.getType().toUpperCase().equals("EVENT")){
                    // Compared by day: the searched day's midnight against the start day's
                    // midnight and the end time, so every day of the event matches.
                    Date startDate = DateUtil.removeTime(DateFormat.ConvertFromUnixEpochToDate(insertion.getStartDate()));
                    Date endDate = DateFormat.ConvertFromUnixEpochToDate(insertion.getEndDate());
                    if((DateUtil.removeTime(dateSearched).compareTo(startDate)>=0) && (DateUtil.removeTime(dateSearched).compareTo(endDate)<=0))
                        searchedInsertionsList.add(insertion);
                }else {
                    // Both dates are stripped of their time, so any time of day on the
                    // publishing date matches.
                    Date insertionDate = DateFormat.ConvertFromUnixEpochToDate(insertion.getPublishingDate());
                    Date insertionDateCopy = DateUtil.removeTime(insertionDate);
                    Date dateSearchedCopy = DateUtil.removeTime(dateSearched);
                    if (insertionDateCopy.equals(dateSearchedCopy))
                        searchedInsertionsList.add(insertion);
                }
              }
        }
        initListView(searchedInsertionsList);
    }

    /**
     * Builds a "yyyy/MM/dd" string and parses it to a Date at the start of that day. For example,
     * month 2 (March), day 7 becomes "year/3/7". Returns null if parsing throws.
     */
    private Date ConvertToDate(int year, int month, int date) {
        month++;
        String dateToConvert = year + "/" + month + "/" + date;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date convertedToDate = null;
        try {
            convertedToDate = sdf.parse(dateToConvert);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertedToDate;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, MainActivity is still brought to the front with the
        // same extra as the back icon.
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.dalteria.main.from.calendar", "calendar");
        startActivity(intent);
        this.finish();
    }

    /**
     * The real finish runs only when the exit animation ends. Passing 0, 0 suppresses the system
     * transition so it does not play on top of the custom one.
     */
    @Override
    public void finish() {
        ActivitySwitcher.animationOut(findViewById(R.id.container), getWindowManager(),
                new ActivitySwitcher.AnimationFinishedListener() {
                    @Override
                    public void onAnimationFinished() {
                        SearchInsertionActivity.super.finish();
                        overridePendingTransition(0, 0);
                    }
                });
    }
}
