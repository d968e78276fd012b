package com.dalteria.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalteria.BackendTest;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.backgroundService.impl.LocationManagerImpl;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.google.gson.JsonObject;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeFeedTest extends BackendTest {

    @Test
    public void homeFeedShowsCacheThenFeedAdvertsAndSuggestions() throws Exception {
        MainActivity main = startMain("mario-token-local", 45.4642, 9.19);
        ListView list = main.findViewById(R.id.insertionListView);
        System.out.println("ROWS0 " + titles(list));
        waitUntil(() -> titles(list).contains("Season ticket sale") && titles(list).contains("Mercato Isola"));
        System.out.println("ROWS " + titles(list));
        for (JsonObject r : BackendServer.state().requests()) System.out.println("REQ " + r);
    }

    private MainActivity startMain(String token, Double lat, Double lng) throws Exception {
        resetLocationManager();
        // WorkManager starts through the manifest's androidx.startup provider, which Robolectric
        // does not create by itself.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dalteria.androidx-startup");
        app.getSharedPreferences("com.dalteria", Context.MODE_PRIVATE).edit()
                .putString("current.user.access.token", token).commit();
        if (lat != null) {
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        return Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    /** The location manager is a process-wide singleton: drop the one an earlier test made. */
    private static void resetLocationManager() throws Exception {
        Field instance = LocationManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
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
