/*
 * Shows the channels found by a search as a list and as map markers, and fetches more pages as the
 * user scrolls to the bottom. getDataFromExtras reads the starting list, centre point, category,
 * radius and search text from the launching intent and a shared singleton. It must run before the
 * adapter is built, because onCreate copies the channels list into the adapter. Each page fetched
 * by onLoadMore passes through updateList, which appends it to both the adapter and the channels
 * field. The map is usable only after onMapReady stores it; from then on googleMapsInit clears and
 * redraws every marker from channels, on resume and after each page.
 */
package com.dalteria.core.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.CustomScrollView.EndlessScrollView;
import com.dalteria.core.utils.HelperListViewInScrollView;
import com.dalteria.core.utils.ListAdapter.RelatedChannelsAdapter;
import com.dalteria.core.utils.PermissionManager;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.SphericalUtil;
import com.dalteria.core.utils.singleton_bundle.SingletonChannelClass;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsActivity extends BaseActivity implements OnMapReadyCallback {
    // Load more channel on scroll
    private EndlessScrollView scrollView;
    /**
     * Holds its own copy of the channels; updateList feeds it the same pages it adds to channels,
     * so both keep the same order.
     */
    RelatedChannelsAdapter adapter;

    ListView channelList;
    /**
     * Used for marker drawing and for item clicks, where the list position indexes it directly, so
     * it must match the adapter's order.
     */
    List<Channel> channels;
    TextView customActionBarTitle;
    ImageView back;

    GoogleMap map;
    private MapView mMapView;
    private LatLng centerPosition;
    private String searchString;
    /*
    If the user is coming from the fast search screen
     */
    private Boolean isFastSearch = false;
    /**
     * Zero means no category filter: onLoadMore sends null to searchChannels in that case.
     */
    private int categoryId = 0;
    /**
     * Search radius passed unchanged to searchChannels; replaced by the "radius" extra when
     * present.
     */
    private int radius = 1000;
    /**
     * Page size of each request; updateList also adds it to offset after every page.
     */
    private int LIMIT = 20;
    /**
     * Starts equal to LIMIT, so the first request skips the first 20 results.
     */
    private int offset = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        // Sets channels and the search parameters, so it has to run before the adapter below
        // copies channels.
        getDataFromExtras();
        actionbarCustomization();

        mMapView = findViewById(R.id.map);
        // MapView needs the activity lifecycle forwarded: this call here, and onResume, onPause,
        // onDestroy and onLowMemory below.
        mMapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        // The map arrives later in onMapReady; until then map stays null, which is why updateList
        // and onResume check it.
        mMapView.getMapAsync(this);
        channelList = findViewById(R.id.channel_list);
        scrollView = findViewById(R.id.scrollViewId);

        adapter = new RelatedChannelsAdapter(this, new ArrayList<Channel>(channels));

        channelList.setAdapter(adapter);
        // The list sits inside a scroll view, so its height is set from its children; updateList
        // repeats this after each page.
        HelperListViewInScrollView.setListViewHeightBasedOnChildren(channelList);
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(SearchResultsActivity.this, ChannelDetailActivity.class);
            // The channel id is sent as a string extra, built by concatenation with an empty
            // string.
            intent.putExtra("com.dalteria.channel.id", "" + channels.get(position).getId());
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        });

        // Posting runs after layout, so the scroll view starts at the top once the list has taken
        // its full height.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.setScrollY(0); /*Scrolling top*/
            }
        });

        // Fires onLoadMore when the bottom is reached, then removes itself so more scroll events
        // cannot start a second request; onLoadMore installs it again when its request ends.
        scrollView.setScrollViewListener((scrollView, x, y, oldx, oldy) -> {
            // We take the last son in the scrollview
            View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
            // For example, a last child bottom of 2400 px, a view height of 800 px and scrollY of
            // 1600 give 2400 - (800 + 1600) = 0, which triggers a load.
            int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
            // if diff is zero, then the bottom has been reached
            if (diff == 0) {
                onLoadMore();

                scrollView.setScrollViewListener(null);

            }
        });
    }


    /**
     * Requests the next page after a 250 ms delay, and re-arms the bottom-of-scroll listener when
     * the request finishes, so a page is never asked for twice.
     */
    public void onLoadMore() {

        final Handler handler = new Handler();
        // The request is posted to run 250 ms later on the main thread.
        handler.postDelayed(() -> {
            ChannelManager channelManager = CompositionRoot.getChannelManager(SearchResultsActivity.this);
            // The subscription is added to cd(); the category id 0 becomes null so the search is
            // not filtered by category.
            cd().add(channelManager.searchChannels(categoryId == 0 ? null : categoryId,
                    centerPosition.latitude, centerPosition.longitude, radius, LIMIT, offset, searchString)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> {
                        // Shows the footer spinner as soon as the request is subscribed.
                        showProgress();
                    })
                    .doFinally(() -> {
                        hideProgress();

                        // Load more..
                        scrollView.setScrollViewListener((scrollView, x, y, oldx, oldy) -> {
                            // We take the last son in the scrollview
                            View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                            int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
                            // if diff is zero, then the bottom has been reached
                            if (diff == 0) {
                                onLoadMore();

                                scrollView.setScrollViewListener(null);

                            }
                        });
                    })
                    .subscribe(list -> {
                                // Delivered on the main thread because of observeOn, so updateList
                                // can touch views directly.
                                updateList(list);
                            },
                            e -> {
                                System.out.println("error");
                                e.printStackTrace();
                                hideProgress();
                                // Only a precondition-failed error gets a dialog; any other error
                                // is printed and the list stays as it is.
                                if (e instanceof AppManager.PreconFailedException) {
                                    ApiErrorUtils.showPreconFailedExceptionDialog(SearchResultsActivity.this);
                                }
                            }
                    ));
        }, 250);
    }

    private void showProgress() {
        findViewById(R.id.listview_footer_progressbar).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // INVISIBLE rather than GONE keeps the footer's space, so the list height does not jump.
        findViewById(R.id.listview_footer_progressbar).setVisibility(View.INVISIBLE);
    }

    /**
     * The offset advances by LIMIT whatever the page size returned. A page of 7 still moves the
     * offset from 20 to 40.
     */
    private void updateList(List<Channel> channels) {
        offset += LIMIT;
        // The adapter and channels get the same page in the same order, which keeps click
        // positions valid.
        adapter.addItems(channels);
        HelperListViewInScrollView.setListViewHeightBasedOnChildren(channelList);
        this.channels.addAll(channels);
        // Redraws every marker from the full list; before the map is ready, onMapReady draws them.
        if (map != null) {
            googleMapsInit();
        }
    }

    /**
     * Replaces the action bar with a custom view carrying the title and a back icon that behaves
     * like onBackPressed.
     */
    public void actionbarCustomization() {
        //Set view
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

        customActionBarTitle = mCustomView.findViewById(R.id.title_text);
        customActionBarTitle.setTextColor(getResources().getColor(R.color.white));
        customActionBarTitle.setText(R.string.search_results_title);
        back = mCustomView.findViewById(R.id.drawer);
        back.setImageResource(R.mipmap.back_icon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a fast search, MainActivity is brought back to the front with an extra
                // marking the return, and the home menu position is set, before this screen
                // finishes.
                if (isFastSearch) {
                    Intent myIntent = new Intent(SearchResultsActivity.this, MainActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    myIntent.putExtra("com.dalteria.home.page.from.fast.search", "fastSearch");
                    startActivity(myIntent);
                    SharedPreferenceUtil.setHomeMenuPosition();
                }
                finish();
                //to set animation when opening and closing activity.
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(mCustomView);
    }

    @Override
    public void onBackPressed() {
        // Does the same as the back icon, and finishes instead of calling super.
        if (isFastSearch) {
            Intent myIntent = new Intent(SearchResultsActivity.this, MainActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            myIntent.putExtra("com.dalteria.home.page.from.fast.search", "fastSearch");
            startActivity(myIntent);
            SharedPreferenceUtil.setHomeMenuPosition();
        }
        finish();
        //to set animation when opening and closing activity.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    private void getDataFromExtras() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getDouble returns 0.0 for a missing key, so a missing coordinate puts the centre at
            // 0.
            Double latitude = extras.getDouble("latitude");
            Double longitude = extras.getDouble("longitude");
            categoryId = extras.getInt("categoryId", 0);
            centerPosition = new LatLng(latitude, longitude);

            // The list comes from the singleton shared with the launching screen; an empty list is
            // used when it holds none.
            channels = SingletonChannelClass.getInstance().getData();
            if (channels == null)
                channels = new ArrayList<>();

            // if there is not null I assume the search has been done from the fast search button.
            if (extras.containsKey("isFastSearch")) {
                isFastSearch = extras.getBoolean("isFastSearch");
            }
            // Optional keys only replace the field defaults when present.
            if (extras.containsKey("radius")) {
                radius = extras.getInt("radius");
            }
            if (extras.containsKey("searchString")) {
                searchString = extras.getString("searchString");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        // On first start map is still null and onMapReady does the drawing; after that, returning
        // to the screen redraws from channels.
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

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    private void googleMapsInit() {
        // Removes the old markers first, so a redraw never leaves duplicates.
        map.clear();

        //Create the bounds builder
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // One marker view is inflated per channel, and its picture is loaded asynchronously by
        // Picasso.
        for (Channel channel : channels) {


            // Custom marker

            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View marker = inflater.inflate(R.layout.custom_marker_layout, null);
            // Set the image of the marker
            ImageView image = marker.findViewById(R.id.icon);
            // Check location permission
            if (PermissionManager.checkPermissionLocation(SearchResultsActivity.this)) {
                // The blue location dot is shown only when location permission is held, while the
                // my-location button is always hidden.
                map.setMyLocationEnabled(true);
            }
            // Disable Google Maps default button my location
            map.getUiSettings().setMyLocationButtonEnabled(false);

            Picasso.with(SearchResultsActivity.this)
                    .load(channel.getProfilePictureUrl())
                    .into(image, new ImageLoadedCallback() {
                        @Override
                        public void onSuccess() {
                            // Add a marker
                            MarkerOptions markerOptions = new MarkerOptions();
                            // A marker is added, and its position joins the bounds, only after the
                            // channel's picture has loaded.
                            markerOptions.position(new LatLng(channel.getLatitude(), channel.getLongitude()));
                            // The inflated marker view, with its loaded picture, is rendered to a
                            // bitmap to serve as the marker icon.
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(SearchResultsActivity.this, marker)));
                            map.addMarker(markerOptions);

                            // Add the marker to the bounds builder
                            boundsBuilder.include(new LatLng(channel.getLatitude(), channel.getLongitude()));
                        }

                        @Override
                        public void onError() {
                            // A channel whose picture fails gets no marker; if it is the last in
                            // the list, the camera fits 1000 m around the centre and then zooms to
                            // level 14 over 2000 ms.
                            if (channels.indexOf(channel) == channels.size() - 1) {
                                int meters = 1000;
                                animateToMeters(meters);
                                map.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
                            }
                        }
                    });
        }

        // Open maps on full screen and showing the available users
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                //Map to full screen
                //We create the intent
                Intent intent = new Intent(SearchResultsActivity.this, MapsActivityMultipleChannel.class);
                intent.putExtra("latitude", centerPosition.latitude);
                intent.putExtra("longitude", centerPosition.longitude);
                //We store the list in the singleton for saving the information
                SingletonChannelClass.getInstance().setData(channels);
                //We start the new activity
                startActivity(intent);
            }
        });


        Log.d("TEST", "googleMapsInit end method");


        // Check location permission
        CameraUpdate location = CameraUpdateFactory.newLatLng(centerPosition);
        if (PermissionManager.checkPermissionLocation(SearchResultsActivity.this)) {
            map.setMyLocationEnabled(true);
        }
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15.0f);

        map.moveCamera(location);
        map.moveCamera(zoom);
        // Including the centre gives the builder at least one point, so build() in onMapLoaded has
        // something to return.
        boundsBuilder.include(centerPosition);

        // 35 dp in pixels for the current density; at density 2.0 that is 70 px.
        final int mapSideInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                35,
                this.getResources().getDisplayMetrics());
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                int padding = mapSideInPixels; // offset from edges of the map in pixels
                // Fits the centre and every marker added so far, keeping the padding from each
                // edge.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
            }
        });
    }

    /**
     * Moves the camera to frame a square of about meters metres on each side of centerPosition.
     */
    private void animateToMeters(int meters) {

        CameraUpdate location = CameraUpdateFactory.newLatLng(centerPosition);


        // Initialize bounds
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                200,
                this.getResources().getDisplayMetrics());
        LatLng northEast = new LatLng(0, 0);
        LatLng southWest = new LatLng(0, 0);
        LatLngBounds bounds = calculateBounds(centerPosition, meters);

        if (bounds != null) {

            northEast = bounds.northeast;
            southWest = bounds.southwest;

            LatLngBounds currentBounds = new LatLngBounds(southWest, northEast);

            //padding = offset from edges of the map in pixels
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(currentBounds, padding, padding, 0);

            if (cameraUpdate != null) {
                if (map != null) {
                    map.moveCamera(location);
                }
                map.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * Builds the box from four points radius metres from center at headings 0, 90, 180 and 270,
     * that is north, east, south and west; 1000 m gives a box about 2 km across.
     */
    private LatLngBounds calculateBounds(LatLng center, double radius) {

        return new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(center, radius, 0D))
                .include(SphericalUtil.computeOffset(center, radius, 90D))
                .include(SphericalUtil.computeOffset(center, radius, 180D))
                .include(SphericalUtil.computeOffset(center, radius, 270D))
                .build();

    }

    /**
     * Utils methods
     */


    public static Bitmap createDrawableFromView(Context context, View view) {
        // The context is cast to Activity to read the screen size, which is used as the measure
        // values and layout bounds; the bitmap takes the view's measured size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * A Picasso Callback with empty methods; googleMapsInit subclasses it and overrides both.
     */
    private static class ImageLoadedCallback implements Callback {

        public void onSuccess() {

        }

        public void onError() {

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map before drawing, because googleMapsInit and the null checks elsewhere rely
        // on this field.
        this.map = googleMap;
        googleMapsInit();
    }
}
