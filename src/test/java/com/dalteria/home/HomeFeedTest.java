package com.dalteria.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.SearchLocationActivity;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.activity.insertion.SearchInsertionActivity;
import com.dalteria.core.backgroundService.impl.LocationManagerImpl;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.utils.ObjectUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J12 home feed, J13 choosing a location by hand, J34 calendar search. */
public class HomeFeedTest extends BackendTest {

    @Test
    public void homeFeedListsInsertionsAdvertsAndChannelsAndOpensThem() throws Exception {
        MainActivity main = startMain("mario-token-local", true);
        ListView list = main.findViewById(R.id.insertionListView);
        waitUntil(() -> titles(list).contains("Caffe Brera"));

        // Followed channels' insertions, the adverts, the suggested channels near the user, then
        // (first page short) the channels nearby.
        assertEquals(Arrays.asList("New autumn menu", "Chamber music season opens", "Jazz aperitivo",
                "Backstage gallery", "Fresh pasta two for one", "Season ticket sale", "Libreria Navigli",
                "Palestra Porta Romana", "Mercato Isola", "Teatro Centrale", "Caffe Brera"), titles(list));
        assertEquals(View.GONE, main.findViewById(R.id.sticky_layout).getVisibility());
        JsonObject nearby = last("/api/v1/channels");
        assertEquals("150000", nearby.getAsJsonObject("query").get("radius").getAsString());

        clickRow(list, "New autumn menu");
        Intent insertion = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(InsertionActivity.class.getName(), insertion.getComponent().getClassName());
        assertEquals("101", insertion.getStringExtra("com.dalteria.insertion.id"));
        clickRow(list, "Mercato Isola");
        Intent channel = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("5", channel.getStringExtra("com.dalteria.channel.id"));
    }

    @Test
    public void cachedFeedFirstThenPagesOfTwentyLoadMoreAndPullToRefresh() throws Exception {
        for (int i = 1; i <= 25; i++) {
            BackendServer.state().addInsertion(insertion(300 + i, "Old news " + i, 100 + i));
        }
        cache(insertionOn(999, "News", "Cached news", Calendar.getInstance()));
        MainActivity main = startMain("guest-token-local", false);
        ListView list = main.findViewById(R.id.insertionListView);
        assertEquals(Arrays.asList("Cached news"), titles(list));

        waitUntil(() -> titles(list).contains("Season ticket sale"));
        // No device location: the default place, shown on the banner.
        assertEquals("Roma", ((TextView) main.findViewById(R.id.location)).getText().toString());
        assertEquals("41.9028", last("/api/v1/channels/suggested-channels").getAsJsonObject("query").get("latitude").getAsString());
        assertEquals(22, titles(list).size());
        assertFalse(titles(list).contains("Cached news"));

        // The footer loads the next page: offset 20.
        ListAdapter rows = list.getAdapter();
        rows.getView(rows.getCount() - 1, null, list).performClick();
        waitUntil(() -> titles(list).size() == 36);
        assertEquals("20", last("/api/v1/insertions").getAsJsonObject("query").get("offset").getAsString());

        // Pulling the list down reloads the first page only.
        pull(list);
        waitUntil(() -> titles(list).size() == 22);
        assertEquals("0", last("/api/v1/insertions").getAsJsonObject("query").get("offset").getAsString());
        TextView time = list.findViewById(R.id.ui_xlistview_header_time);
        assertTrue(time.getText().toString().contains(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date())));
        // Full first pages: no nearby channels asked for.
        assertEquals(null, last("/api/v1/channels"));
    }

    @Test
    public void locationPickedFromTheBannerBecomesTheDefaultAndReloadsHome() throws Exception {
        MainActivity main = startMain("guest-token-local", false);
        waitUntil(() -> last("/api/v1/channels/suggested-channels") != null);
        main.findViewById(R.id.sticky_layout).performClick();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SearchLocationActivity.class.getName(), pick.getComponent().getClassName());

        Intent result = pickPlace(pick, "mil");
        assertEquals(45.4642, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals("Milano, Metropolitan City of Milan, Italy", result.getStringExtra("address"));
        assertEquals("Milano, Metropolitan City of Milan, Italy",
                CompositionRoot.getDefaultCoordinatesStore(app).getDefaultCoordinates().getAddress());

        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
        ListView list = main.findViewById(R.id.insertionListView);
        waitUntil(() -> titles(list).contains("Libreria Navigli"));
        assertEquals("45.4642", last("/api/v1/channels/suggested-channels").getAsJsonObject("query").get("latitude").getAsString());
        assertEquals("Milano, Metropolitan City of Milan, Italy",
                ((TextView) main.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void calendarListsTheCachedInsertionsOfThePickedDay() throws Exception {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        Insertion event = insertionOn(1, "Event", "Three day fair", at(month, 10, 20));
        event.setEndDate(at(month, 12, 9).getTimeInMillis() / 1000);
        cache(event, insertionOn(2, "News", "Fair opens", at(month, 10, 8)), insertionOn(3, "News", "Other day", at(month, 20, 8)));
        MainActivity main = startMain("guest-token-local", false);
        main.findViewById(R.id.calendarIcon).performClick();
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SearchInsertionActivity.class.getName(), intent.getComponent().getClassName());

        SearchInsertionActivity search = Robolectric.buildActivity(SearchInsertionActivity.class, intent).setup().get();
        ViewGroup calendar = search.findViewById(R.id.main_calendar);
        ListView found = search.findViewById(R.id.searchInsertionListView);
        ((ViewGroup) calendar.getChildAt(0)).getChildAt(2).performClick();
        clickDay(calendar, 10);
        assertEquals(Arrays.asList("Fair opens", "Three day fair"), titles(found));
        clickDay(calendar, 12);
        assertEquals(Arrays.asList("Three day fair"), titles(found));
        clickDay(calendar, 15);
        assertEquals(search.getString(R.string.search_no_insertion_found), found.getAdapter().getItem(0));
    }

    private MainActivity startMain(String token, boolean located) throws Exception {
        Field instance = LocationManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // WorkManager starts through the manifest's androidx.startup provider, which Robolectric
        // does not create by itself.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dalteria.androidx-startup");
        app.getSharedPreferences("com.dalteria", Context.MODE_PRIVATE).edit()
                .putString("current.user.access.token", token).commit();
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
        return Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    /** Types in SearchLocationActivity, picks the first place; returns the RESULT_OK data. */
    private Intent pickPlace(Intent intent, String text) {
        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, intent).setup().get();
        ((EditText) picker.findViewById(R.id.sc_search_location_input)).setText(text);
        ListView places = picker.findViewById(R.id.sc_search_location_list);
        waitUntil(() -> places.getCount() > 0);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        waitUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        return Shadows.shadowOf(picker).getResultIntent();
    }

    private static JsonObject insertion(int id, String title, int hoursAgo) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("channelId", 6);
        o.addProperty("type", "News");
        o.addProperty("insertionStatus", "PUBLISHED");
        o.addProperty("publishedHoursAgo", hoursAgo);
        o.addProperty("title", title);
        return o;
    }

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
        insertion.setPublishingDate(when.getTimeInMillis() / 1000);
        insertion.setStartDate(when.getTimeInMillis() / 1000);
        insertion.setEndDate(when.getTimeInMillis() / 1000);
        return insertion;
    }

    private void cache(Insertion... insertions) {
        app.getSharedPreferences("com.dalteria", Context.MODE_PRIVATE).edit()
                .putString("dalteria.insertions.list.data", ObjectUtil.convertToString(Arrays.asList(insertions))).commit();
    }

    private static Calendar at(Calendar month, int day, int hour) {
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    private static void clickDay(ViewGroup calendar, int day) {
        ViewGroup weeks = (ViewGroup) calendar.getChildAt(2);
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup row = (ViewGroup) weeks.getChildAt(w);
            for (int d = 0; d < row.getChildCount(); d++) {
                if (((TextView) row.getChildAt(d)).getText().toString().equals(String.valueOf(day))) {
                    row.getChildAt(d).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no day " + day);
    }

    /** Drags the list down from its top by 400 px, in steps, and lets go. */
    private static void pull(ListView list) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 410; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 50, 410, 0));
    }

    private static void clickRow(ListView list, String title) {
        int at = titles(list).indexOf(title);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0, row = -1; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Insertion || adapter.getItem(i) instanceof Channel) {
                if (++row == at) {
                    adapter.getView(i, null, list).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The last request to that path, or null. */
    private static JsonObject last(String path) {
        JsonObject found = null;
        for (JsonObject r : BackendServer.state().requests()) {
            if (r.get("path").getAsString().equals(path)) {
                found = r;
            }
        }
        return found;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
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
}
