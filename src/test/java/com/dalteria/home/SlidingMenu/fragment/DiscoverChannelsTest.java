package com.dalteria.home.SlidingMenu.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.startup.InitializationProvider;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.MapsActivityMultipleChannel;
import com.dalteria.core.activity.SearchLocationActivity;
import com.dalteria.core.activity.SearchResultsActivity;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.backgroundService.impl.LocationManagerImpl;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.utils.listItem.ListItem;
import com.dalteria.core.utils.singleton_bundle.SingletonChannelClass;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19 Discover, J20 free-text search, J21 search results and maps, J22 my channels. */
public class DiscoverChannelsTest extends BackendTest {

    private ActivityController<MainActivity> controller;

    @Test
    public void discoverSearchesTheTappedCategoryWithinTheChosenRadius() throws Exception {
        MainActivity main = startMain(true);
        menu(main, 2);
        ListView categories = main.findViewById(R.id.category_list);
        waitUntil(() -> categories.getCount() == 6);
        assertEquals(Arrays.asList("All categories", "Books", "Culture", "Food & Drink", "Shopping", "Sport"), names(categories));
        assertEquals(main.getString(R.string.current_location), ((TextView) main.findViewById(R.id.address)).getText().toString());

        // The location row: a place picked by hand replaces the device location here only.
        main.findViewById(R.id.location_layout).performClick();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, pickPlace(pick, "mon"));
        assertEquals("Monza, Province of Monza and Brianza, Italy", ((TextView) main.findViewById(R.id.address)).getText().toString());
        assertEquals("Roma", CompositionRoot.getDefaultCoordinatesStore(app).getDefaultCoordinates().getAddress());
        ((Spinner) main.findViewById(R.id.distance_spinner)).setSelection(4);
        waitUntil(() -> true);

        categories.performItemClick(null, 3, 0);
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        JsonObject query = last("/api/v1/channels").getAsJsonObject("query");
        assertEquals("1", query.get("categoryIds").getAsString());
        assertEquals("25000", query.get("radius").getAsString());
        assertEquals("45.5845", query.get("latitude").getAsString());
        Intent results = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(1, results.getIntExtra("categoryId", 0));
        assertEquals(25000, results.getIntExtra("radius", 0));
        assertEquals(Arrays.asList(1), ids(SingletonChannelClass.getInstance().getData()));
        assertFalse(results.getBooleanExtra("isFastSearch", true));
    }

    @Test
    public void discoverAlertsWithoutLocationAndWhenTheAreaIsEmpty() throws Exception {
        MainActivity main = startMain(false, new Intent().putExtra("com.dalteria.discover.channel", "fastDiscover"));
        assertEquals(main.getString(R.string.title_alert_no_location), alertTitle());

        // The quick search from Home: all categories within 1 km of the default place (Roma).
        MainActivity home = startMain(false);
        home.findViewById(R.id.fabSearch).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && alertTitle().equals(home.getString(R.string.title_alert_no_results)));
        assertEquals("1000", last("/api/v1/channels").getAsJsonObject("query").get("radius").getAsString());
        assertEquals(null, last("/api/v1/channels").getAsJsonObject("query").get("categoryIds"));
    }

    @Test
    public void searchBoxSearchesTheTypedTextAndItsIconClearsIt() throws Exception {
        MainActivity main = startMain(true);
        menu(main, 2);
        ((Spinner) main.findViewById(R.id.distance_spinner)).setSelection(1);
        waitUntil(() -> true);
        EditText search = main.search;
        search.setText("libreria");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        JsonObject query = last("/api/v1/channels").getAsJsonObject("query");
        assertEquals("libreria", query.get("searchString").getAsString());
        assertEquals("5000", query.get("radius").getAsString());
        Intent results = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("libreria", results.getStringExtra("searchString"));

        int x = search.getRight() - search.getPaddingRight() - 1;
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("", search.getText().toString());
    }

    @Test
    public void resultsListAndMapLoadTheNextTwentyAndOpenChannels() throws Exception {
        for (int i = 1; i <= 25; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("id", 100 + i);
            c.addProperty("name", "Shop " + i);
            c.addProperty("categoryId", 5);
            c.addProperty("latitude", 45.4642 + i * 0.0002);
            c.addProperty("longitude", 9.19);
            c.addProperty("profilePictureUrl", "http://localhost:18080/images/mercato-logo.png");
            BackendServer.state().addChannel(c);
        }
        MainActivity main = startMain(true);
        main.findViewById(R.id.fabSearch).performClick();
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isFastSearch", false));
        ActivityController<SearchResultsActivity> controller = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
        SearchResultsActivity results = controller.get();
        ListView list = results.findViewById(R.id.channel_list);
        MapView map = results.findViewById(R.id.map);
        assertEquals(20, list.getCount());
        waitUntil(() -> map.getMarkers().size() == 20);

        results.onLoadMore();
        waitUntil(() -> list.getCount() == 27 && map.getMarkers().size() == 27);
        assertEquals("20", last("/api/v1/channels").getAsJsonObject("query").get("offset").getAsString());

        list.performItemClick(null, 26, 0);
        Intent channel = Shadows.shadowOf(results).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(String.valueOf(((Channel) list.getItemAtPosition(26)).getId()), channel.getStringExtra("com.dalteria.channel.id"));

        map.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        map.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent full = Shadows.shadowOf(results).getNextStartedActivity();
        assertEquals(MapsActivityMultipleChannel.class.getName(), full.getComponent().getClassName());
        MapsActivityMultipleChannel maps = Robolectric.buildActivity(MapsActivityMultipleChannel.class, full).setup().get();
        MapView fullMap = maps.findViewById(R.id.map);
        waitUntil(() -> fullMap.getMarkers().size() == 27);
        fullMap.tapMarker(fullMap.getMarkers().get(0));
        fullMap.getChildAt(fullMap.getChildCount() - 1).performClick();
        Intent pinned = Shadows.shadowOf(maps).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), pinned.getComponent().getClassName());

        // Back from a quick search shows Home again.
        results.onBackPressed();
        Intent back = Shadows.shadowOf(results).getNextStartedActivity();
        assertEquals("fastSearch", back.getStringExtra("com.dalteria.home.page.from.fast.search"));
    }

    @Test
    public void myChannelsListsFollowedChannelsFiltersAndReloadsAfterAFollow() throws Exception {
        MainActivity main = startMain(true);
        menu(main, 3);
        ListView list = main.findViewById(R.id.list);
        waitUntil(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("Caffe Brera", "Teatro Centrale"), names(list));

        EditText filter = main.findViewById(R.id.mySearchChannels);
        filter.setText("TEAT");
        assertEquals(Arrays.asList("Teatro Centrale"), names(list));
        list.performItemClick(null, 0, 0);
        Intent channel = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("4", channel.getStringExtra("com.dalteria.channel.id"));

        // Followed on the channel screen; back on the list it is reloaded, keeping the filter.
        CompositionRoot.getChannelManager(app).subscribeChannel(3).blockingGet();
        filter.setText("o");
        controller.pause().resume();
        waitUntil(() -> list.getCount() == 2 && names(list).contains("Palestra Porta Romana"));
        assertEquals(Arrays.asList("Palestra Porta Romana", "Teatro Centrale"), names(list));
    }

    private MainActivity startMain(boolean located) throws Exception {
        return startMain(located, new Intent());
    }

    private MainActivity startMain(boolean located, Intent intent) throws Exception {
        Field instance = LocationManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // WorkManager starts through the manifest's androidx.startup provider, which Robolectric
        // does not create by itself.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dalteria.androidx-startup");
        app.getSharedPreferences("com.dalteria", Context.MODE_PRIVATE).edit()
                .putString("current.user.access.token", "mario-token-local").commit();
        if (located) {
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(45.4642);
            location.setLongitude(9.19);
            location.setTime(System.currentTimeMillis());
            Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitUntil(() -> true);
        return controller.get();
    }

    /** Types in SearchLocationActivity, picks the first place; returns the RESULT_OK data. */
    private Intent pickPlace(Intent intent, String text) {
        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, intent).setup().get();
        ((EditText) picker.findViewById(R.id.sc_search_location_input)).setText(text);
        ListView places = picker.findViewById(R.id.sc_search_location_list);
        waitUntil(() -> places.getCount() > 0);
        places.performItemClick(null, 0, 0);
        waitUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        return Shadows.shadowOf(picker).getResultIntent();
    }

    private static List<Integer> ids(List<Channel> channels) {
        List<Integer> ids = new ArrayList<>();
        for (Channel channel : channels) {
            ids.add(channel.getId());
        }
        return ids;
    }

    /** Opens the side menu from the action bar and taps its row. */
    private static void menu(MainActivity main, int position) {
        main.findViewById(R.id.drawer).performClick();
        ListFragment menu = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView rows = menu.getListView();
        waitUntil(() -> rows.getChildCount() > position);
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        waitUntil(() -> true);
    }

    private static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return Shadows.shadowOf(dialog).getTitle().toString();
    }

    private static JsonObject last(String path) {
        JsonObject found = null;
        for (JsonObject r : BackendServer.state().requests()) {
            if (r.get("path").getAsString().equals(path)) {
                found = r;
            }
        }
        return found;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((ListItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }
}
