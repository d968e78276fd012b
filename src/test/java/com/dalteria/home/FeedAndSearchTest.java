/*
 * Robolectric tests drive MainActivity and the search, results and map screens against a local
 * BackendServer. They check which rows the lists show, which screens are started with which
 * extras, and which query values reached the server. Each test seeds shared preferences: an access
 * token, and where needed cached insertions or a profile. When asked, startMain also grants a
 * location at 45.4642, 9.19. Tests then wait for the asynchronous loads with waitUntil before
 * asserting. Parameter checks read the server's request log through query, so they always concern
 * the latest request to a path. The static instance fields of the location and region singletons
 * are swapped by reflection before and after each test.
 */
package com.dalteria.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.MapsActivityMultipleChannel;
import com.dalteria.core.activity.SearchLocationActivity;
import com.dalteria.core.activity.SearchResultsActivity;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.activity.insertion.SearchInsertionActivity;
import com.dalteria.core.backgroundService.impl.LocationManagerImpl;
import com.dalteria.core.backgroundService.impl.NewRegionMonitoringImpl;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.listItem.ListItem;
import com.dalteria.core.utils.singleton_bundle.SingletonChannelClass;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Home feed, choosing a location by hand, calendar search, Discover, free-text search, search
 * results and maps, my channels; native graphics, so map pins are drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedAndSearchTest extends BackendTest {

    /**
     * Controller of the most recent MainActivity built by startMain. When a test starts two
     * activities, only the second is kept here. Tests pause and resume it to drive reloads on
     * return.
     */
    private ActivityController<MainActivity> controller;
    /**
     * One slot per class swapped in swapLocationSingletons: index 0 for LocationManagerImpl, index
     * 1 for NewRegionMonitoringImpl. Both start null in each new test instance.
     */
    private final Object[] saved = new Object[2];

    @Test
    public void homeFeedListsInsertionsAdvertsAndChannelsAndOpensThem() throws Exception {
        MainActivity main = startMain("mario-token-local", true, new Intent());
        ListView list = main.findViewById(R.id.insertionListView);
        // Waits on the last expected row, so the whole feed has loaded before the order is
        // compared, including the nearby channels appended at the end.
        waitUntil(() -> titles(list).contains("Caffe Brera"));

        // Followed channels' insertions, the adverts, the suggested channels near the user, then
        // (first page short) the channels nearby.
        assertEquals(Arrays.asList("New autumn menu", "Chamber music season opens", "Jazz aperitivo",
                "Fresh pasta two for one", "Season ticket sale", "Libreria Navigli",
                "Palestra Porta Romana", "Mercato Isola", "Teatro Centrale", "Caffe Brera"), titles(list));
        // With a device location the banner stays hidden; the guest test without location reads
        // the default place from it instead.
        assertEquals(View.GONE, main.findViewById(R.id.sticky_layout).getVisibility());
        // The nearby-channels request was sent, with a radius of 150000. Elsewhere in this class a
        // 1 km search sends 1000, so this is 150 km.
        assertEquals("150000", query("/api/v1/channels", "radius"));

        // clickRow indexes the same Insertion and Channel rows that titles() lists, not raw
        // adapter positions.
        clickRow(list, "New autumn menu");
        // getNextStartedActivity consumes the intent, so the next click's intent is read on its
        // own.
        Intent insertion = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(InsertionActivity.class.getName(), insertion.getComponent().getClassName());
        // The id travels as a string extra, here insertion 101.
        assertEquals("101", insertion.getStringExtra("com.dalteria.insertion.id"));
        clickRow(list, "Mercato Isola");
        Intent channel = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), channel.getComponent().getClassName());
        // The channel row opens the channel's detail screen with channel id 5 instead.
        assertEquals("5", channel.getStringExtra("com.dalteria.channel.id"));
    }

    @Test
    public void suggestedChannelDismissedLeavesTheFeedAndTheSuggestionsAndAGuestIsAskedToSignIn() throws Exception {
        // The token and the profile fetched from the backend are stored first, so the app treats
        // the user as signed in. blockingGet waits for the profile before it is serialised.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "mario-token-local");
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile",
                ObjectUtil.convertToString(CompositionRoot.getUserManager(app).getProfile().blockingGet()));
        MainActivity main = startMain("mario-token-local", true, new Intent());
        ListView list = main.findViewById(R.id.insertionListView);
        waitUntil(() -> titles(list).contains("Caffe Brera"));
        // Scans for the first Channel row in the adapter. The scan has no upper bound, so it needs
        // such a row to exist.
        int at = 0;
        while (!(list.getAdapter().getItem(at) instanceof Channel)) {
            at++;
        }
        // The name is kept to check that this row leaves the feed after dismissal.
        String name = ((Channel) list.getAdapter().getItem(at)).getName();
        // getView builds a fresh row view for that position, and its dismiss button is clicked
        // directly, without the row being on screen.
        list.getAdapter().getView(at, null, list).findViewById(R.id.ui_channel_dismiss).performClick();
        // Dismissal removes the channel from the feed. The backend's suggestions for the same
        // coordinates then no longer include it either.
        waitUntil(() -> !titles(list).contains(name));
        for (Channel channel : CompositionRoot.getChannelManager(app).getSuggestedChannels(45.4642, 9.19).blockingGet()) {
            assertFalse(channel.getName().equals(name));
        }

        // A guest is asked to sign in instead.
        SharedPreferenceUtil.removeFromSharedPreferencesByKey("current.user.profile");
        // With the profile removed the user counts as a guest. Tapping dismiss again leads to the
        // login dialog, found by its fragment tag.
        list.getAdapter().getView(at, null, list).findViewById(R.id.ui_channel_dismiss).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment") != null);
    }

    @Test
    public void cachedFeedFirstThenPagesOfTwentyLoadMoreAndPullToRefresh() throws Exception {
        // Adds 25 published news items on channel 6, with ids 301 to 325, published 101 to 125
        // hours ago. That is more than one page of 20.
        for (int i = 1; i <= 25; i++) {
            BackendServer.state().addInsertion(json("{id:%d,channelId:6,type:News,insertionStatus:PUBLISHED,"
                    + "publishedHoursAgo:%d,title:'Old news %d'}", 300 + i, 100 + i, i));
        }
        // The cache holds one insertion the server never sends. It can only appear from the cache.
        cache(insertionOn(999, "News", "Cached news", Calendar.getInstance()));
        MainActivity main = startMain("guest-token-local", false, new Intent());
        ListView list = main.findViewById(R.id.insertionListView);
        // Right after setup, before any network result, the list shows the cached insertion alone.
        assertEquals(Arrays.asList("Cached news"), titles(list));

        // The first server page replaces the cached list: 22 rows, and "Cached news" is gone.
        waitUntil(() -> titles(list).size() == 22);
        assertTrue(titles(list).contains("Season ticket sale"));
        assertFalse(titles(list).contains("Cached news"));
        // No device location: the default place, shown on the banner.
        assertEquals("Roma", ((TextView) main.findViewById(R.id.location)).getText().toString());
        waitUntil(() -> "41.9028".equals(query("/api/v1/channels/suggested-channels", "latitude")));

        // The footer loads the next page: offset 20, asked for again when it fails.
        ListAdapter rows = list.getAdapter();
        // With an expired token the request for offset 20 fails. The footer stays in place, so it
        // can be clicked again.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "expired-token");
        rows.getView(rows.getCount() - 1, null, list).performClick();
        // The failed attempt still reaches the server log with offset 20.
        waitUntil(() -> "20".equals(query("/api/v1/insertions", "offset")));
        // With the guest token back, the second click asks for offset 20 again. It succeeds,
        // taking the list from 22 to 34 rows.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "guest-token-local");
        rows.getView(rows.getCount() - 1, null, list).performClick();
        waitUntil(() -> titles(list).size() == 34);
        assertEquals("20", query("/api/v1/insertions", "offset"));
        // The cache holds each insertion and advert once.
        List<Insertion> cached = SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences().getAllInsertions();
        // Equal size and distinct-id count means merging page two left no duplicate ids in the
        // cache.
        assertEquals(cached.size(), cached.stream().map(Insertion::getId).distinct().count());

        // Pulling the list down reloads the first page only.
        pull(list);
        // Pulling down goes back to the 22 first-page rows, and the last insertions request has
        // offset 0.
        waitUntil(() -> titles(list).size() == 22);
        assertEquals("0", query("/api/v1/insertions", "offset"));
        // The pull header's time text holds today's date in dd/MM/yyyy form.
        TextView time = list.findViewById(R.id.ui_xlistview_header_time);
        assertTrue(time.getText().toString().contains(new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
        // Full first pages: no nearby channels asked for.
        assertEquals(null, query("/api/v1/channels", "radius"));
        // A batch holding a new insertion twice is cached once.
        Insertion twice = insertionOn(998, "News", "Twice", Calendar.getInstance());
        // One batch carrying the same new insertion twice must still leave a single copy in the
        // cache.
        SharedPreferenceUtil.addOrUpdateInsertionToSharedPreferences(Arrays.asList(twice, twice));
        cached = SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences().getAllInsertions();
        assertEquals(cached.size(), cached.stream().map(Insertion::getId).distinct().count());
    }

    @Test
    public void locationPickedFromTheBannerBecomesTheDefaultAndReloadsHome() throws Exception {
        MainActivity main = startMain("guest-token-local", false, new Intent());
        // Waits until the first home load has asked for suggestions before the banner is tapped.
        waitUntil(() -> query("/api/v1/channels/suggested-channels", "latitude") != null);
        // Tapping the banner opens SearchLocationActivity. Its intent is reused below to build the
        // picker and to deliver the result.
        main.findViewById(R.id.sticky_layout).performClick();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SearchLocationActivity.class.getName(), pick.getComponent().getClassName());

        // Typing "mil" and taking the first place gives Milano, at latitude 45.4642.
        Intent result = pickPlace(pick, "mil");
        assertEquals(45.4642, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals("Milano, Metropolitan City of Milan, Italy", result.getStringExtra("address"));
        // Picking a place from the banner also stores it as the default coordinates.
        assertEquals("Milano, Metropolitan City of Milan, Italy",
                CompositionRoot.getDefaultCoordinatesStore(app).getDefaultCoordinates().getAddress());

        // receiveResult hands the picker's data back to MainActivity as if that activity had
        // returned. The pick intent identifies the request.
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
        ListView list = main.findViewById(R.id.insertionListView);
        // Home reloads around the new place, and "Libreria Navigli" appears.
        waitUntil(() -> titles(list).contains("Libreria Navigli"));
        assertEquals("45.4642", query("/api/v1/channels/suggested-channels", "latitude"));
        assertEquals("Milano, Metropolitan City of Milan, Italy",
                ((TextView) main.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void calendarListsTheCachedInsertionsOfThePickedDay() throws Exception {
        // Uses next month, so the picked days cannot meet today's insertion.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        // An event running from the 10th at 20:00 to the 12th at 9:00. End dates are kept in
        // seconds, like insertionOn's dates.
        Insertion event = insertionOn(1, "Event", "Three day fair", at(month, 10, 20));
        event.setEndDate(at(month, 12, 9).getTimeInMillis() / 1000);
        // Four cached insertions: a news item on the 10th, one on the 20th, and one now, besides
        // the event.
        cache(event, insertionOn(2, "News", "Fair opens", at(month, 10, 8)), insertionOn(3, "News", "Other day", at(month, 20, 8)),
                insertionOn(4, "News", "Today's news", Calendar.getInstance()));
        MainActivity main = startMain("guest-token-local", false, new Intent());
        // The calendar icon starts SearchInsertionActivity, after some delay, hence the wait on
        // the started activity.
        main.findViewById(R.id.calendarIcon).performClick();
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SearchInsertionActivity.class.getName(), intent.getComponent().getClassName());

        // The search screen is built from the intent MainActivity started, so it gets the same
        // extras.
        SearchInsertionActivity search = Robolectric.buildActivity(SearchInsertionActivity.class, intent).setup().get();
        ViewGroup calendar = search.findViewById(R.id.main_calendar);
        ListView found = search.findViewById(R.id.searchInsertionListView);
        ((ViewGroup) calendar.getChildAt(0)).getChildAt(2).performClick();
        // After the header's third child moves to next month, day 10 lists the 8:00 news and the
        // event starting that evening.
        clickDay(calendar, 10);
        assertEquals(Arrays.asList("Fair opens", "Three day fair"), titles(found));
        // Day 12 holds only the event, which ends that morning.
        clickDay(calendar, 12);
        assertEquals(Arrays.asList("Three day fair"), titles(found));
        clickDay(calendar, 15);
        // On an empty day the adapter's first item is the no-result string, not an Insertion, so
        // it is read with getItem.
        assertEquals(search.getString(R.string.search_no_insertion_found), found.getAdapter().getItem(0));
        // Tapping the view with id text brings back today's insertions: only "Today's news".
        search.findViewById(R.id.text).performClick();
        assertEquals(Arrays.asList("Today's news"), titles(found));
    }

    @Test
    public void discoverSearchesTheTappedCategoryWithinTheChosenRadius() throws Exception {
        MainActivity main = startMain("mario-token-local", true, new Intent());
        // Side-menu row 2 opens Discover.
        menu(main, 2);
        ListView categories = main.findViewById(R.id.category_list);
        waitUntil(() -> categories.getCount() == 6);
        assertEquals(Arrays.asList("All categories", "Books", "Culture", "Food & Drink", "Shopping", "Sport"), names(categories));
        // With a device location, the address row shows the current-location string.
        assertEquals(main.getString(R.string.current_location), ((TextView) main.findViewById(R.id.address)).getText().toString());

        // The location row: a place picked by hand replaces the device location here only.
        main.findViewById(R.id.location_layout).performClick();
        // The location row opens the picker. Typing "mon" picks Monza.
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, pickPlace(pick, "mon"));
        assertEquals("Monza, Province of Monza and Brianza, Italy", ((TextView) main.findViewById(R.id.address)).getText().toString());
        // A place picked here does not change the default coordinates, which stay at Roma.
        assertEquals("Roma", CompositionRoot.getDefaultCoordinatesStore(app).getDefaultCoordinates().getAddress());
        ((Spinner) main.findViewById(R.id.distance_spinner)).setSelection(4);
        // A condition that is already true just passes through waitUntil once before the category
        // tap.
        waitUntil(() -> true);

        // Row 3 is "Food & Drink". The request carries categoryIds 1, and the radius 25000 chosen
        // with spinner index 4.
        categories.performItemClick(null, 3, 0);
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("1", query("/api/v1/channels", "categoryIds"));
        assertEquals("25000", query("/api/v1/channels", "radius"));
        // The latitude is Monza's, not the device's 45.4642, so the place picked here is what the
        // search uses.
        assertEquals("45.5845", query("/api/v1/channels", "latitude"));
        Intent results = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(1, results.getIntExtra("categoryId", 0));
        assertEquals(25000, results.getIntExtra("radius", 0));
        // The channels found reach the results screen through SingletonChannelClass: one channel,
        // id 1.
        assertEquals(1, SingletonChannelClass.getInstance().getData().size());
        assertEquals(1, SingletonChannelClass.getInstance().getData().get(0).getId());
    }

    @Test
    public void discoverAlertsWithoutLocationAndWhenTheAreaIsEmpty() throws Exception {
        // Opening Discover's quick search with no location shows the no-location alert.
        MainActivity main = startMain("mario-token-local", false, new Intent().putExtra("com.dalteria.discover.channel", "fastDiscover"));
        assertEquals(main.getString(R.string.title_alert_no_location), alertTitle());

        // The quick search from Home: all categories within 1 km of the default place (Roma).
        MainActivity home = startMain("mario-token-local", false, new Intent());
        // The Home search button searches all categories within 1000 around Roma. The backend has
        // nothing there, so the no-results alert shows.
        home.findViewById(R.id.fabSearch).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && alertTitle().equals(home.getString(R.string.title_alert_no_results)));
        // The request had radius 1000 and no categoryIds parameter.
        assertEquals("1000", query("/api/v1/channels", "radius"));
        assertEquals(null, query("/api/v1/channels", "categoryIds"));
    }

    @Test
    public void searchBoxSearchesTheTypedTextAndItsIconClearsIt() throws Exception {
        MainActivity main = startMain("mario-token-local", true, new Intent());
        menu(main, 2);
        ((Spinner) main.findViewById(R.id.distance_spinner)).setSelection(1);
        waitUntil(() -> true);
        // Reads MainActivity's search field directly.
        EditText search = main.search;
        search.setText("libreria");
        // IME_ACTION_SEARCH is the keyboard's search key. With spinner index 1 the request carries
        // radius 5000.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("libreria", query("/api/v1/channels", "searchString"));
        assertEquals("5000", query("/api/v1/channels", "radius"));
        Intent results = Shadows.shadowOf(main).getNextStartedActivity();
        // The typed text is also passed to the results screen as an extra.
        assertEquals("libreria", results.getStringExtra("searchString"));

        // The x position lies one pixel inside the right padding, where the field's right-hand
        // icon is hit. A down and an up there clear the text.
        int x = search.getRight() - search.getPaddingRight() - 1;
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("", search.getText().toString());
    }

    @Test
    public void resultsListAndMapLoadTheNextTwentyAndOpenChannels() throws Exception {
        // Adds 25 channels in category 5, with ids 101 to 125, each 0.0002 further north: 45.4644
        // up to 45.4692. All are near the device location.
        for (int i = 1; i <= 25; i++) {
            BackendServer.state().addChannel(json("{id:%d,name:'Shop %d',categoryId:5,latitude:%s,longitude:9.19,"
                    + "profilePictureUrl:'http://localhost:18080/images/mercato-logo.png'}", 100 + i, i, 45.4642 + i * 0.0002));
        }
        // With a location, the Home search button starts SearchResultsActivity as a fast search.
        MainActivity main = startMain("mario-token-local", true, new Intent());
        main.findViewById(R.id.fabSearch).performClick();
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isFastSearch", false));
        // Builds the results screen from that intent, so it reads the same extras.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        ListView list = results.findViewById(R.id.channel_list);
        MapView map = results.findViewById(R.id.map);
        // The first page holds 20 channels, and the map gets one marker for each.
        assertEquals(20, list.getCount());
        waitUntil(() -> map.getMarkers().size() == 20);
        // The pin is drawn at its own size: the bitmap's centre is opaque.
        Bitmap pin = map.getMarkers().get(0).getIcon().getBitmap();
        // A pin scaled to nothing or left blank would not give a fully opaque centre pixel.
        assertEquals(255, Color.alpha(pin.getPixel(pin.getWidth() / 2, pin.getHeight() / 2)));

        // Scrolled to the bottom: the next page.
        ScrollView scroll = results.findViewById(R.id.scrollViewId);
        // Scrolling needs content taller than the viewport, so the test waits for the list to grow
        // first.
        waitUntil(() -> scroll.getChildAt(0).getHeight() > scroll.getHeight());
        // Scrolls so the bottom of the content meets the bottom of the viewport, which asks for
        // the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        // Page two brings the list and the map to 27, and the request had offset 20.
        waitUntil(() -> list.getCount() == 27 && map.getMarkers().size() == 27);
        assertEquals("20", query("/api/v1/channels", "offset"));

        // Position 26 is the last row, from the second page.
        list.performItemClick(null, 26, 0);
        Intent channel = Shadows.shadowOf(results).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), channel.getComponent().getClassName());
        // The id extra is the string form of that row's channel id.
        assertEquals(String.valueOf(((Channel) list.getItemAtPosition(26)).getId()), channel.getStringExtra("com.dalteria.channel.id"));

        // A down and an up on the map's first child open the full map screen.
        map.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        map.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent full = Shadows.shadowOf(results).getNextStartedActivity();
        assertEquals(MapsActivityMultipleChannel.class.getName(), full.getComponent().getClassName());
        // The controller is kept to pause and resume this screen later.
        ActivityController<MapsActivityMultipleChannel> mapsController = Robolectric.buildActivity(MapsActivityMultipleChannel.class, full).setup();
        MapsActivityMultipleChannel maps = mapsController.get();
        MapView fullMap = maps.findViewById(R.id.map);
        waitUntil(() -> fullMap.getMarkers().size() == 27);
        // Tapping a marker, then clicking the map's last child, opens that channel's detail
        // screen.
        fullMap.tapMarker(fullMap.getMarkers().get(0));
        fullMap.getChildAt(fullMap.getChildCount() - 1).performClick();
        Intent pinned = Shadows.shadowOf(maps).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), pinned.getComponent().getClassName());
        // Back on the map: each channel still has one pin.
        mapsController.pause().resume();
        // Waits for at least 27, so a second set of pins would still end the wait and then fail
        // the exact count.
        waitUntil(() -> fullMap.getMarkers().size() >= 27);
        assertEquals(27, fullMap.getMarkers().size());

        // Back from a quick search shows Home again.
        results.onBackPressed();
        // After a fast search, back starts an activity carrying the "fastSearch" marker.
        Intent back = Shadows.shadowOf(results).getNextStartedActivity();
        assertEquals("fastSearch", back.getStringExtra("com.dalteria.home.page.from.fast.search"));
    }

    @Test
    public void myChannelsListsFollowedChannelsFiltersAndReloadsAfterAFollow() throws Exception {
        MainActivity main = startMain("mario-token-local", true, new Intent());
        // Side-menu row 3 opens my channels.
        menu(main, 3);
        ListView list = main.findViewById(R.id.list);
        // The user follows two channels to begin with.
        waitUntil(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("Caffe Brera", "Teatro Centrale"), names(list));

        EditText filter = main.findViewById(R.id.mySearchChannels);
        // The filter ignores case: "TEAT" keeps only "Teatro Centrale".
        filter.setText("TEAT");
        assertEquals(Arrays.asList("Teatro Centrale"), names(list));
        // Position 0 of the filtered list is Teatro Centrale, and its detail opens with id 4.
        list.performItemClick(null, 0, 0);
        Intent channel = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("4", channel.getStringExtra("com.dalteria.channel.id"));

        // Followed on the channel screen; back on the list it is reloaded, keeping the filter.
        CompositionRoot.getChannelManager(app).subscribeChannel(3).blockingGet();
        // After channel 3 is followed, filter "o" matches "Palestra Porta Romana" and "Teatro
        // Centrale", but not "Caffe Brera".
        filter.setText("o");
        // Pause and resume reload the list. The filter text still applies to the reloaded rows.
        controller.pause().resume();
        waitUntil(() -> list.getCount() == 2 && names(list).contains("Palestra Porta Romana"));
        assertEquals(Arrays.asList("Palestra Porta Romana", "Teatro Centrale"), names(list));
    }

    /**
     * Robolectric keeps static state between tests: fresh location and region singletons here,
     * and the ones other test classes had back in place afterwards.
     */
    @Before
    @After
    public void swapLocationSingletons() throws Exception {
        // For each class, the value in saved goes into the static field, and the field's old value
        // goes into saved. Before a test, saved is null, so fresh instances get created; after it,
        // the previous ones return.
        Class<?>[] classes = {LocationManagerImpl.class, NewRegionMonitoringImpl.class};
        for (int i = 0; i < classes.length; i++) {
            // The field is private, so setAccessible is needed before get and set.
            Field instance = classes[i].getDeclaredField("instance");
            instance.setAccessible(true);
            Object current = instance.get(null);
            instance.set(null, saved[i]);
            saved[i] = current;
        }
    }

    /**
     * The token is committed synchronously into the "com.dalteria" file, so the activity sees it
     * when it is created.
     */
    private MainActivity startMain(String token, boolean located, Intent intent) throws Exception {
        app.getSharedPreferences("com.dalteria", Context.MODE_PRIVATE).edit()
                .putString("current.user.access.token", token).commit();
        if (located) {
            // Region alerts off: these jobs don't use them, and their background work would
            // outlive the test.
            SharedPreferenceUtil.UpdateRadarStatus(false);
            // Both location permissions are granted before the activity starts.
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // The last known GPS fix is the Milan point, 45.4642, 9.19, stamped with the current
            // time.
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(45.4642);
            location.setLongitude(9.19);
            location.setTime(System.currentTimeMillis());
            Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        // setup runs the activity through create, start and resume. The new controller replaces
        // the previous one.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** A query value of the last request to the path, or null. */
    private static String query(String path, String key) {
        // The loop keeps overwriting found, so the last request to the path wins.
        JsonObject found = null;
        for (JsonObject r : BackendServer.state().requests()) {
            if (r.get("path").getAsString().equals(path)) {
                found = r.getAsJsonObject("query");
            }
        }
        // Gives null when the path was never requested or the key was absent from that request's
        // query.
        return found == null || !found.has(key) ? null : found.get(key).getAsString();
    }

    /** Types in SearchLocationActivity, picks the first place; returns the RESULT_OK data. */
    private Intent pickPlace(Intent intent, String text) {
        // Builds the picker from the caller's intent, so its result matches the caller's request.
        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, intent).setup().get();
        ((EditText) picker.findViewById(R.id.sc_search_location_input)).setText(text);
        ListView places = picker.findViewById(R.id.sc_search_location_list);
        // Places arrive asynchronously after the text changes.
        waitUntil(() -> places.getCount() > 0);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        // Picking a place finishes the picker. Its result code and data are read once it is
        // finishing.
        waitUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        return Shadows.shadowOf(picker).getResultIntent();
    }

    private static JsonObject json(String format, Object... args) {
        // Locale.ROOT keeps '.' as the decimal sign for doubles such as 45.4644. The lenient
        // parser accepts the unquoted keys and single quotes.
        return JsonParser.parseString(String.format(Locale.ROOT, format, args)).getAsJsonObject();
    }

    /**
     * Each insertion gets its own channel, with the same id and the name "Channel " plus the id.
     */
    private static Insertion insertionOn(int id, String type, String title, Calendar when) {
        Channel channel = new Channel();
        channel.setId(id);
        channel.setName("Channel " + id);
        Insertion insertion = new Insertion();
        insertion.setId(id);
        insertion.setType(type);
        insertion.setTitle(title);
        insertion.setChannel(channel);
        insertion.setInsertionStatus("PUBLISHED");
        // Publishing, start and end dates are all the same moment in seconds. Callers change the
        // end date for events that span days.
        insertion.setPublishingDate(when.getTimeInMillis() / 1000);
        insertion.setStartDate(when.getTimeInMillis() / 1000);
        insertion.setEndDate(when.getTimeInMillis() / 1000);
        return insertion;
    }

    private void cache(Insertion... insertions) {
        // Replaces the whole cached list with these insertions, serialised as one string.
        app.getSharedPreferences("com.dalteria", Context.MODE_PRIVATE).edit()
                .putString("dalteria.insertions.list.data", ObjectUtil.convertToString(Arrays.asList(insertions))).commit();
    }

    private static Calendar at(Calendar month, int day, int hour) {
        // Works on a clone, so the caller's month stays unchanged. Only day, hour and minute are
        // set; seconds stay those of the month.
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    private static void clickDay(ViewGroup calendar, int day) {
        // The calendar's third child holds the week rows, and each row holds day cells.
        ViewGroup weeks = (ViewGroup) calendar.getChildAt(2);
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup row = (ViewGroup) weeks.getChildAt(w);
            for (int d = 0; d < row.getChildCount(); d++) {
                // Cells are matched by their text. The first match in week order is clicked, so a
                // number shown twice clicks the earlier cell.
                if (((TextView) row.getChildAt(d)).getText().toString().equals(String.valueOf(day))) {
                    row.getChildAt(d).performClick();
                    return;
                }
            }
        }
        // Fails when no cell shows the day.
        throw new AssertionError("no day " + day);
    }

    /** Drags the list down from its top by 400 px, in steps, and lets go. */
    private static void pull(ListView list) {
        // Down at y 10, then moves at y 30, 70 and so on up to 390, and up at 410: a drag of 400
        // px.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 410; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 50, 410, 0));
    }

    private static void clickRow(ListView list, String title) {
        int at = titles(list).indexOf(title);
        ListAdapter adapter = list.getAdapter();
        // row counts only Insertion and Channel items, so it lines up with the index from
        // titles().
        for (int i = 0, row = -1; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Insertion || adapter.getItem(i) instanceof Channel) {
                // A title that is not listed gives at = -1, which never matches, so the loop ends
                // in the AssertionError.
                if (++row == at) {
                    adapter.getView(i, null, list).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yields an empty list. Rows that are neither insertions nor
        // channels are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof Insertion) {
                titles.add(((Insertion) row).getTitle());
            } else if (row instanceof Channel) {
                titles.add(((Channel) row).getName());
            }
        }
        return titles;
    }

    /** Opens the side menu from the action bar and taps its row. */
    /** Opens the side menu from the action bar and taps its row. */
    private static void menu(MainActivity main, int position) {
        // The action bar's drawer button opens the side menu.
        main.findViewById(R.id.drawer).performClick();
        ListFragment menu = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView rows = menu.getListView();
        // Waits until the row at that position has been laid out, so its view can be passed to the
        // click.
        waitUntil(() -> rows.getChildCount() > position);
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        waitUntil(() -> true);
    }

    private static String alertTitle() {
        // Needs a dialog to have been shown; with none, shadowOf has nothing to read.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return Shadows.shadowOf(dialog).getTitle().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every item must be a ListItem, since each one is cast to read its name.
            names.add(((ListItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }
}
