/*
 * Shows one channel on a map, fetched from the intent extras, and can draw a route to it from the
 * user's position. onCreate reads the Channel into channel and position, sets up the action bar
 * and asks for the map; onMapReady then runs googleMapsInit. That method places a marker drawn
 * from the channel's profile picture and zooms to it. On the first usable location fix it shows
 * the route button when the channel is more than 1000 m away, or loads walking directions at once
 * when it is closer. loadGoogleDirections draws the returned polyline and fits the camera to the
 * bounds that boundsBuilder has collected.
 */
package com.dalteria.core.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dalteria.R;
import com.dalteria.core.apiRequests.googleDirections.LoadGoogleDirectionsManager;
import com.dalteria.core.apiRequests.googleDirections.callbacks.LoadGoogleDirectionsManagerCallback;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.PermissionManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MapsActivity extends BaseActivity
        implements OnMapReadyCallback {

    private MapView mMapView;
    private GoogleMap map;
    private Channel channel;
    private LatLng position, myPosition;
    /**
     * Lets only the first usable location fix show the route button or start a walking route;
     * later fixes are ignored.
     */
    private Boolean isFirst = true;
    private ProgressDialog progressDialog;
    /**
     * Collects the user's position on the first fix and the channel position when a route loads;
     * animating to build() needs at least one point, and the center button only appears after the
     * user's position is in.
     */
    private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    private TextView customActionBarTitle;
    private ImageView back, route;
    /**
     * Hidden in onMapReady and shown on the first location fix, so tapping it always finds
     * boundsBuilder non-empty.
     */
    ImageView centerMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        mMapView = findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        mMapView.getMapAsync(this);
        getDataFromExtras();
        actionbarCustomization();
    }

    private void googleMapsInit() {
        // onResume has resumed the MapView already; a second call changes nothing.
        mMapView.onResume();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be measured and drawn off-screen once Picasso has
        // put the picture into its icon.
        final View markerView = inflater.inflate(R.layout.custom_marker_layout, null);
        final ImageView imageView = markerView.findViewById(R.id.icon);

        // The my-location layer, which feeds the location listener below, is turned on only when
        // the location permission is held.
        if (PermissionManager.checkPermissionLocation(this)) {
            map.setMyLocationEnabled(true);
        }
        // The built-in button is hidden; centerMap fits both points instead.
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // The marker is added only after the picture has loaded; onError is the empty base method,
        // so a failed load leaves the map with no marker and the camera unmoved.
        Picasso.with(MapsActivity.this).load(channel.getProfilePictureUrl()).into(imageView, new ImagePinLoadedCallback() {
            @Override
            public void onSuccess() {
                MarkerOptions marker = new MarkerOptions().position(
                        new LatLng(channel.getLatitude(), channel.getLongitude()));
                // Rasterizes markerView, which now holds the loaded picture, into the marker icon.
                marker.icon(BitmapDescriptorFactory.fromBitmap(
                        createDrawableFromView(MapsActivity.this, markerView)));
                map.addMarker(marker);
                CameraUpdate center =
                        CameraUpdateFactory.newLatLng(new LatLng(channel.getLatitude(),
                                channel.getLongitude()));
                // Zoom 15 on position, which holds the same coordinates as the marker.
                CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(position, 15);

                map.moveCamera(zoom);

            }
        });

        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // A fix with latitude or longitude exactly 0 is skipped, e.g. (45.0, 0.0), and
                // isFirst stays true until a usable one arrives.
                if (isFirst && location.getLatitude() != 0 && location.getLongitude() != 0) {
                    centerMap.setVisibility(View.VISIBLE);
                    myPosition = new LatLng(location.getLatitude(), location.getLongitude());
                    boundsBuilder.include(myPosition);
                    // distanceBetween writes the distance in meters into results[0].
                    float[] results = new float[1];
                    Location.distanceBetween(myPosition.latitude, myPosition.longitude,
                            position.latitude, position.longitude,
                            results);
                    // For example, 1500 m shows the route button so the user can ask for driving
                    // directions, while 800 m loads walking directions at once when online.
                    if (results[0] > 1000) {
                        route.setVisibility(View.VISIBLE);
                    } else {
                        if (NetworkUtil.isOnline()) {
                            loadGoogleDirections(getDirectionsUrl(myPosition, position, "walking"));
                        }
                    }
                    // Cleared even when offline, so the walking route is not requested again on a
                    // later fix.
                    isFirst = false;
                }
            }
        });
    }

    /**
     * Builds the custom action bar: a white title, a back button that closes with a slide-out
     * animation, and the route button, which requests a driving route from myPosition to position.
     */
    public void actionbarCustomization() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        customActionBarTitle = mCustomView.findViewById(R.id.title_text);
        customActionBarTitle.setTextColor(getResources().getColor(R.color.white));
        route = mCustomView.findViewById(R.id.image);
        route.setImageResource(R.mipmap.direction_icon);
        customActionBarTitle.setText(R.string.maps_activity_title);
        back = mCustomView.findViewById(R.id.drawer);
        back.setImageResource(R.mipmap.back_icon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called right after finish() so this slide pair replaces the default closing
                // animation.
                overridePendingTransition(R.animator.slide_in_left,
                        R.animator.slide_out_right);
            }
        });

        route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.isOnline()) {
                    loadGoogleDirections(getDirectionsUrl(myPosition, position, "driving"));
                } else {
                    Toast.makeText(MapsActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // DISPLAY_SHOW_CUSTOM alone clears the other display flags, so only the custom view is
        // shown.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(mCustomView);
    }

    /**
     * Expects the Channel under the key "com.dalteria.channel.object"; if the extra is missing,
     * channel is null and the position lookup below throws.
     */
    public void getDataFromExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            channel = (Channel) intent.getSerializableExtra(
                    "com.dalteria.channel.object"
            );
            position = new LatLng(channel.getLatitude(),
                    channel.getLongitude());
        }
    }

    /**
     * No-op Picasso callback, so the anonymous subclass in googleMapsInit overrides only
     * onSuccess.
     */
    private class ImagePinLoadedCallback implements Callback {
        public ImagePinLoadedCallback() {
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {

        }
    }

    /**
     * Plain pixel counts passed to measure carry the UNSPECIFIED mode, so the view takes its
     * wrap-content size, and the bitmap uses that measured size rather than the screen size;
     * context must be an Activity because of the cast.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // ARGB_8888 keeps the transparent parts of the pin layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Joins origin, destination, the fixed sensor=false, the mode and the key resource as query
     * parameters; e.g. (45.1, 9.2) to (45.0, 9.0) walking gives
     * base?origin=45.1,9.2&destination=45.0,9.0&sensor=false&mode=walking&key=... with the base
     * URL taken from a string resource.
     */
    private String getDirectionsUrl(
            LatLng origin,
            LatLng dest, String profile) {

        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        // Mode profile of the route
        String mode = "mode=" + profile;
        // Building the parameters to the web service
        String key = "key=" + getString(R.string.google_places_key);

        String parameters = str_origin + "&" + str_dest + "&sensor=false&" + mode + "&" + key;

        // Building the url to the web service
        return getString(R.string.google_directions_url) + "?" + parameters;
    }

    /**
     * Shows a progress dialog and starts the request; each callback dismisses it, and only success
     * changes the map, by adding the polyline, including position and fitting the camera with 100
     * px padding.
     */
    private void loadGoogleDirections(String urlRequest) {
        createProgressDialog(getString(R.string.loading));
        new LoadGoogleDirectionsManager(this, urlRequest, new LoadGoogleDirectionsManagerCallback() {
            @Override
            public void OnLoadGoogleDirectionsSuccess(PolylineOptions polyLineOptions) {
                dismissDialog();
                // calculated route is drawn
                map.addPolyline(polyLineOptions);
                dismissDialog();
                boundsBuilder.include(position);
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));

            }

            @Override
            public void OnLoadGoogleDirectionsFailure() {
                dismissDialog();
            }

            @Override
            public void OnLoadGoogleDirectionsNoPoints() {
                dismissDialog();
                // Shown when the response comes back with no points; failure and error callbacks
                // only close the dialog.
                Toast.makeText(getBaseContext(), "No Points", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void OnLoadGoogleDirectionsError(String error) {
                dismissDialog();
            }

        });
    }

    /**
     * Skipped while the activity is finishing, so progressDialog can stay null, which
     * dismissDialog checks for.
     */
    private void createProgressDialog(String message) {
        if (!isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * The MapView is paused before the activity itself, mirroring onResume's order.
     */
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
     * map must be assigned before googleMapsInit, which uses it at once.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        googleMapsInit();

        centerMap = findViewById(R.id.center_map);
        centerMap.setVisibility(View.GONE);
        centerMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                            boundsBuilder.build(), 100));
                }
            }
        });
    }

}
