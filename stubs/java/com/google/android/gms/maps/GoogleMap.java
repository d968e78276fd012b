/*
 * Stand-in for Google Maps' GoogleMap (a map renderer that can't run here): keeps the markers,
 * polylines, camera and listeners of one MapView, which draws them on a plain Web-Mercator canvas
 * and turns taps into marker, info-window and map clicks. The my-location layer follows
 * android.location.LocationManager (GPS and network providers).
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a MapView, handed out by MapView.getMapAsync. Camera zoom runs from 2 to 21; a zoom
 * level z shows the world 256dp * 2^z wide.
 */
public final class GoogleMap {

    /** Called when the map is tapped away from any marker. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Called when a marker is tapped; returning false lets the map center it and show its info window. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Called when a shown info window is tapped. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Supplies the view of a marker's info window: the whole window, or only its contents. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Called once the map has been laid out and drawn. */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** Called with each new fix of the my-location layer. */
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /** Told when a camera animation ends or is replaced by another move. */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double TILE_DP = 256.0;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();

    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private Marker infoWindowMarker;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationChangeListener myLocationChangeListener;
    private final List<OnMapLoadedCallback> pendingLoadedCallbacks = new ArrayList<>();
    private boolean loaded;

    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationListener locationListener;
    private CancelableCallback runningAnimation;
    private Runnable runningAnimationEnd;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- layers ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        invalidate();
        return polyline;
    }

    /** Removes every marker and polyline, and any shown info window. */
    public void clear() {
        markers.clear();
        polylines.clear();
        hideInfoWindow();
        invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- camera ----

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * Moves the camera now and reports the end of the animation to the callback (if any) after
     * durationMs on the main looper, unless another move comes first.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (durationMs < 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        cancelAnimation();
        apply(update);
        if (callback != null) {
            runningAnimation = callback;
            runningAnimationEnd = new Runnable() {
                @Override
                public void run() {
                    runningAnimation = null;
                    runningAnimationEnd = null;
                    callback.onFinish();
                }
            };
            handler.postDelayed(runningAnimationEnd, durationMs);
        }
    }

    private void cancelAnimation() {
        if (runningAnimation != null) {
            CancelableCallback cancelled = runningAnimation;
            handler.removeCallbacks(runningAnimationEnd);
            runningAnimation = null;
            runningAnimationEnd = null;
            cancelled.onCancel();
        }
    }

    private void apply(CameraUpdate update) {
        if ((update.kind & CameraUpdate.TARGET) != 0) {
            target = update.target;
        }
        if ((update.kind & CameraUpdate.ZOOM) != 0) {
            zoom = clampZoom(update.zoom);
        }
        if ((update.kind & CameraUpdate.BOUNDS) != 0) {
            int width = update.width > 0 ? update.width : view.getWidth();
            int height = update.height > 0 ? update.height : view.getHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view. Either wait until layout has occurred "
                        + "or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify the map's dimensions.");
            }
            fit(update.bounds, width, height, update.padding);
        }
        invalidate();
    }

    private void fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double lngSpan = east >= west ? east - west : east + 360.0 - west;
        double northY = mercatorY(bounds.northeast.latitude);
        double southY = mercatorY(bounds.southwest.latitude);
        double centerY = (northY + southY) / 2.0;
        target = new LatLng(latitudeOf(centerY), west + lngSpan / 2.0);

        double tile = TILE_DP * density();
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double zoomX = lngSpan <= 0 ? MAX_ZOOM : log2(availableWidth / (lngSpan / 360.0 * tile));
        double ySpan = Math.abs(southY - northY);
        double zoomY = ySpan <= 0 ? MAX_ZOOM : log2(availableHeight / (ySpan * tile));
        zoom = clampZoom((float) Math.min(zoomX, zoomY));
    }

    // ---- listeners ----

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The callback runs once, on the main looper, when the map is laid out (at once if it already is). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        if (loaded) {
            postLoaded(callback);
        } else {
            pendingLoadedCallbacks.add(callback);
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
        if (listener != null && myLocationEnabled && myLocation != null) {
            final Location known = myLocation;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myLocationChangeListener != null) {
                        myLocationChangeListener.onMyLocationChange(known);
                    }
                }
            });
        }
    }

    // ---- my location ----

    /**
     * Shows the device's location and follows it through the GPS and network providers.
     *
     * @throws SecurityException without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    onMyLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            if (locationManager != null) {
                Location best = null;
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (!locationManager.getAllProviders().contains(provider)) {
                        continue;
                    }
                    locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null && (best == null || last.getTime() > best.getTime())) {
                        best = last;
                    }
                }
                if (best != null) {
                    final Location first = best;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (myLocationEnabled && myLocation == null) {
                                onMyLocation(first);
                            }
                        }
                    });
                }
            }
        } else {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationListener = null;
            myLocation = null;
            invalidate();
        }
    }

    private void onMyLocation(Location location) {
        myLocation = location;
        invalidate();
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    // ---- used by MapView ----

    List<Marker> markers() {
        return Collections.unmodifiableList(markers);
    }

    List<Polyline> polylines() {
        return Collections.unmodifiableList(polylines);
    }

    Location myLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    boolean showsMyLocationButton() {
        return myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
    }

    Marker infoWindowMarker() {
        return infoWindowMarker;
    }

    void onLaidOut() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (OnMapLoadedCallback callback : pendingLoadedCallbacks) {
            postLoaded(callback);
        }
        pendingLoadedCallbacks.clear();
    }

    private void postLoaded(final OnMapLoadedCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** Screen position (pixels in the MapView) of a point under the current camera. */
    PointF toScreen(LatLng point) {
        double world = worldSize();
        double x = (point.longitude + 180.0) / 360.0 * world;
        double y = mercatorY(point.latitude) * world;
        double cx = (target.longitude + 180.0) / 360.0 * world;
        double cy = mercatorY(target.latitude) * world;
        double dx = x - cx;
        if (dx > world / 2) {
            dx -= world;
        } else if (dx < -world / 2) {
            dx += world;
        }
        return new PointF((float) (view.getWidth() / 2.0 + dx), (float) (view.getHeight() / 2.0 + y - cy));
    }

    /** The point under a screen position (pixels in the MapView). */
    LatLng fromScreen(float sx, float sy) {
        double world = worldSize();
        double cx = (target.longitude + 180.0) / 360.0 * world;
        double cy = mercatorY(target.latitude) * world;
        double x = cx + sx - view.getWidth() / 2.0;
        double y = cy + sy - view.getHeight() / 2.0;
        return new LatLng(latitudeOf(y / world), x / world * 360.0 - 180.0);
    }

    void onMarkerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        target = marker.getPosition();
        infoWindowMarker = marker;
        invalidate();
        view.showInfoWindow(marker, infoWindowView(marker));
    }

    void onInfoWindowTapped(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    void onMapTapped(float x, float y) {
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** Drags the map by a finger movement of (dx, dy) pixels. */
    void panBy(float dx, float dy) {
        target = fromScreen(view.getWidth() / 2f - dx, view.getHeight() / 2f - dy);
        invalidate();
    }

    void centerOnMyLocation() {
        if (myLocation != null) {
            moveCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
        }
    }

    void invalidate() {
        view.invalidateMap();
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        view.showInfoWindow(null, null);
    }

    /**
     * The adapter's whole window, else its contents, else (for a marker with a title) the map's own
     * title/snippet window; null means no info window.
     */
    private View infoWindowView(Marker marker) {
        if (infoWindowAdapter != null) {
            View window = infoWindowAdapter.getInfoWindow(marker);
            if (window != null) {
                return window;
            }
            View contents = infoWindowAdapter.getInfoContents(marker);
            if (contents != null) {
                return view.frameInfoContents(contents);
            }
        }
        if (marker.getTitle() == null) {
            return null;
        }
        return view.defaultInfoWindow(marker);
    }

    private double worldSize() {
        return TILE_DP * density() * Math.pow(2, zoom);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Web-Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
