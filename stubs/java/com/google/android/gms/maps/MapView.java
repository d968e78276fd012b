/*
 * Stand-in for Google Maps' MapView (a map renderer that can't run here): a plain FrameLayout
 * that draws no map; a tap on it is a map click, and a marker's info window is shown as a child
 * view whose click is an info-window click. It reads no custom XML attributes.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * A map view. The owner forwards its lifecycle, then gets the map through getMapAsync.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private View infoWindow;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View surface = new View(context);
        surface.setBackgroundColor(Color.rgb(232, 228, 218));
        surface.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                map.onMapTapped();
            }
            return true;
        });
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * These lifecycle methods are empty here, while the Maps MapView needs each one forwarded
     * before it loads and draws the map.
     */
    public final void onCreate(Bundle savedInstanceState) {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
    }

    public final void onLowMemory() {
    }

    /** Hands the map to the callback on the main looper (the owner has forwarded onCreate). */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Hook for tests and the run command: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return map.markers();
    }

    /** Hook for tests and the run command: a tap on the marker's icon. */
    public void tapMarker(Marker marker) {
        map.onMarkerTapped(marker);
    }

    /** Shows the view as the marker's info window; a null view hides the window. */
    void showInfoWindow(Marker marker, View windowView) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = windowView;
        if (windowView != null) {
            windowView.setOnClickListener(v -> map.onInfoWindowTapped(marker));
            addView(windowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
