/*
 * Shows a list of channels on one map around a center point passed in the extras.
 * getDataFromExtras reads the center coordinates and takes the channel list from
 * SingletonChannelClass; googleMapsInit runs when the map is ready and again on each later resume.
 * Each channel gets a picture marker once its image loads, and channelsByMarker records it so
 * tapping the info window opens ChannelDetailActivity for that channel. boundsBuilder collects the
 * center and every placed marker, and once the map has loaded the camera animates to fit them.
 */
package com.dalteria.core.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalteria.R;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.PermissionManager;
import com.dalteria.core.utils.singleton_bundle.SingletonChannelClass;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

public class MapsActivityMultipleChannel extends BaseActivity implements OnMapReadyCallback {

    private MapView mMapView;
    GoogleMap map;
    /**
     * Read from the "latitude" and "longitude" extras; Bundle.getDouble returns 0.0 for a missing
     * key.
     */
    LatLng centerPosition;
    List<Channel> channels;
    /**
     * Never reset, so rebuilds on resume include the same points again, which leaves the bounds
     * unchanged.
     */
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    TextView customActionBarTitle;
    ImageView back, route;
    ImageView centerMap;

    /**
     * Lets the info window click find the channel behind a marker; cleared on each rebuild because
     * the old markers are removed from the map.
     */
    private HashMap<Marker, Channel> channelsByMarker = new HashMap<Marker, Channel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Runs before getMapAsync; channels is only set when the intent has extras, and
        // googleMapsInit iterates over it.
        getDataFromExtras();
        actionbarCustomization();

        mMapView = findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        mMapView.getMapAsync(this);
    }

    public void actionbarCustomization() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        customActionBarTitle = mCustomView.findViewById(R.id.title_text);
        customActionBarTitle.setTextColor(getResources().getColor(R.color.white));
        customActionBarTitle.setText(R.string.maps_activity_title);
        back = mCustomView.findViewById(R.id.drawer);
        back.setImageResource(R.mipmap.back_icon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.animator.slide_in_left,
                        R.animator.slide_out_right);
            }
        });
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(mCustomView);
    }

    private void getDataFromExtras() {
        Bundle receive = getIntent().getExtras();
        if (receive != null) {
            Double latitude = receive.getDouble("latitude");
            Double longitude = receive.getDouble("longitude");
            centerPosition = new LatLng(latitude, longitude);
            channels = SingletonChannelClass.getInstance().getData();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        googleMapsInit();

        centerMap = findViewById(R.id.center_map);
        centerMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // boundsBuilder always holds at least centerPosition once googleMapsInit has run.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        boundsBuilder.build(), 100));
            }
        });


    }

    /**
     * Called from onMapReady and again from each onResume after the map exists; each call clears
     * the map first, so every channel keeps one marker.
     */
    private void googleMapsInit() {
        map.clear();
        channelsByMarker.clear();

        // Each channel inflates its own marker view, since every view is rasterized separately
        // when its own image arrives.
        for (final Channel channel : channels) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View markerView = inflater.inflate(R.layout.custom_marker_layout, null);
            final ImageView imageView = markerView.findViewById(R.id.icon);
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // Markers appear in the order the images finish loading; a channel whose image fails
            // gets no marker and no bounds point.
            Picasso.with(MapsActivityMultipleChannel.this).load(channel.getProfilePictureUrl()).into(imageView, new ImageLoadedCallback() {
                @Override
                public void onSuccess() {
                    MarkerOptions marker = new MarkerOptions().position(
                            new LatLng(channel.getLatitude(), channel.getLongitude()));
                    marker.icon(BitmapDescriptorFactory.fromBitmap(
                            createDrawableFromView(MapsActivityMultipleChannel.this, markerView)));
                    marker.title(channel.getName());
                    marker.snippet(channel.getFullAddress());
                    Marker m = map.addMarker(marker);
                    addMarkerToHashMap(m, channel);
                    // The bounds grow as images arrive, and the onMapLoaded animation uses
                    // whatever points have been included by then.
                    boundsBuilder.include(new LatLng(channel.getLatitude(),
                            channel.getLongitude()));
                }

                @Override
                public void onError() {

                }
            });
        }
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A new adapter on each click; returning false keeps the default behaviour of
                // centering on the marker and opening its info window.
                map.setInfoWindowAdapter(new MyInfoWindowAdapter());
                return false;
            }
        });
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Only markers added in onSuccess are in the map, and each carries its channel
                // here.
                Channel c = channelsByMarker.get(marker);
                Intent intent = new Intent(MapsActivityMultipleChannel.this, ChannelDetailActivity.class);
                // The id is passed as a string under "com.dalteria.channel.id".
                intent.putExtra("com.dalteria.channel.id", String.valueOf(c.getId()));
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right,
                        R.animator.slide_out_left);
            }
        });

        CameraUpdate center =
                CameraUpdateFactory.newLatLng(centerPosition);
        if (PermissionManager.checkPermissionLocation(this)) {
            map.setMyLocationEnabled(true);
        }

        // The camera jumps to the center first, then to zoom 15, before the bounds animation.
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
        map.moveCamera(center);
        map.moveCamera(zoom);

        // Included so the bounds are never empty, even when no image has loaded.
        boundsBuilder.include(centerPosition);
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
            }
        });

    }

    private void addMarkerToHashMap(Marker m, Channel channel) {
        // Markers added again on resume are new objects; googleMapsInit drops the old entries.
        if (!channelsByMarker.containsKey(m)) {
            channelsByMarker.put(m, channel);
        }
    }

    /**
     * Plain pixel counts passed to measure carry the UNSPECIFIED mode, so the bitmap has the
     * view's wrap-content size; context must be an Activity.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        // While map is still null the markers are left to onMapReady; after that each resume
        // clears them and builds them again.
        if (map != null) {
            googleMapsInit();
        }
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Supplies the whole info window from one view inflated per adapter, filled with the marker's
     * title (channel name) and snippet (full address).
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        MyInfoWindowAdapter() {
            myContentsView = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            TextView tvTitle = myContentsView.findViewById(R.id.title);
            tvTitle.setText(marker.getTitle());
            TextView tvSnippet = myContentsView.findViewById(R.id.snippet);
            tvSnippet.setText(marker.getSnippet());


            return myContentsView;
        }

        /**
         * Returning null here does not matter, because getInfoWindow always returns a view.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * No-op Picasso callback that the anonymous subclass in googleMapsInit overrides.
     */
    private class ImageLoadedCallback implements Callback {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {

        }
    }
}
