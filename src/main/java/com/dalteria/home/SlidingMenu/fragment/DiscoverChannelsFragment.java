/*
 * Lets the user pick a channel category, a search radius and a location, then runs a channel
 * search and opens the results screen with the channels it finds. The location starts from default
 * coordinates when the device has no known location. Fragment arguments, a place picked in the
 * location search screen, or live location updates can replace it, the last only while no address
 * is chosen. Categories are first shown from a shared-preference cache and are redrawn when the
 * server list arrives. A local broadcast receiver is built in onCreateView and registered between
 * onStart and onStop; it prompts the user to open location settings when GPS is reported off.
 */
package com.dalteria.home.SlidingMenu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.activity.SearchLocationActivity;
import com.dalteria.core.activity.SearchResultsActivity;
import com.dalteria.core.backgroundService.impl.LocationManagerImpl;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.dto.LatLng.DalteriaCoordinates;
import com.dalteria.core.dto.insertions.Category;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.PermissionManager;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.SpinnerAdapter;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.listItem.CustomListItemAdapter;
import com.dalteria.core.utils.listItem.ListItem;
import com.dalteria.core.utils.singleton_bundle.SingletonChannelClass;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DiscoverChannelsFragment extends TrackedFragment {

    private static final String TAG = DiscoverChannelsFragment.class.getSimpleName();

    private ListView categoryList;
    private TextView addressText;
    private List<Category> categories;
    private CustomListItemAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Maps each spinner label to its radius value; onActivityCreated builds it and the spinner
     * listener reads it.
     */
    private HashMap<String, Integer> distanceMap;
    /**
     * Request code for the location search screen; onActivityResult acts only on results carrying
     * this code.
     */
    private static final int CHOOSE_LOCATION = 12;

    /**
     * A null latitude or longitude means there is no usable location, and the category click
     * handlers then show the no-location alert instead of searching.
     */
    public Double latitude = null;
    public Double longitude = null;
    private String address = null;
    /**
     * Category of the last tapped row, 0 for all categories. OnChannelsRequestSuccess reads this
     * field rather than an argument, so a fast discover sends the current value, which is 0 if no
     * row was tapped.
     */
    private int categoryId = 0;
    /**
     * Search radius in the same unit as the spinner values; 1000 equals the first spinner entry.
     */
    public int radius = 1000;

    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.trackAnalyticsScreen(getActivity(), "Search Channel View");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).search.setText("");
        // Without a last known device location, the stored default coordinates and their address
        // seed the search so that it can run at once.
        if (LocationManagerImpl.getInstance(getContext()).getLatestKnownLocation() == null) {
            DalteriaCoordinates dalteriaCoordinates =
                    CompositionRoot.getDefaultCoordinatesStore(getContext()).getDefaultCoordinates();
            latitude = dalteriaCoordinates.getDalteriaLatLng().latitude;
            longitude = dalteriaCoordinates.getDalteriaLatLng().longitude;
            address = dalteriaCoordinates.getAddress() ;
        }
        // Arguments, when present, override the location chosen above.
        if (getArguments() != null) {

            String discoverMode = getArguments().getString("com.dalteria.discover.channel");

            // Fast discover searches straight away across all categories with the current radius,
            // without waiting for a tap.
            if (discoverMode != null && discoverMode.equals("fastDiscover")) {
                // getDouble returns 0 for a missing key, so absent coordinates arrive as 0 and 0.
                latitude = getArguments().getDouble("latitude");
                longitude = getArguments().getDouble("longitude");
                // Both coordinates at zero are read as no location, for example arguments without
                // coordinates; a single zero coordinate is kept.
                if (latitude == 0 && longitude == 0) {
                    latitude = null;
                    longitude = null;
                }

                if (latitude != null && longitude != null) {

                    if (NetworkUtil.isOnline()) {
                        //search for discover passing null category , so it will discover all of category
                        searchChannels(0, radius, true, null);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    SharedPreferenceUtil.updateMenuPosition(2);
                    ShowAlertDescription(getString(R.string.title_alert_no_location),
                            getString(R.string.message_alert_no_location));
                }

                // Removing the mode key stops the fast search from running again when the view is
                // recreated with the same arguments.
                getArguments().remove("com.dalteria.discover.channel");

            } else {

                // Plain mode takes the coordinates and address as given; missing coordinates
                // become 0.0 here, not null, so searches stay enabled.
                latitude = getArguments().getDouble("latitude");
                longitude = getArguments().getDouble("longitude");
                address = getArguments().getString("address");
            }
        }

        ((MainActivity) getActivity()).setActionBarTitle(null, false,
                false, null, true);

        // Only builds the receiver; onStart registers it.
        broadcastInit();

        return inflater.inflate(R.layout.discover_channels_fragment, null);
    }



    /**
     * Builds the receiver for GPS-disabled broadcasts. It ignores every broadcast while location
     * permission is missing. It shows the settings prompt only when the extra holds text that
     * parses as true, such as "true" or "TRUE"; other text, or an empty or absent extra, does
     * nothing.
     */
    private void broadcastInit(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!PermissionManager.checkPermissionLocation(getContext()))
                    return;
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey("com.dalteria.location.gps.disabled")) {
                    String gpsDisabled = bundle.getString("com.dalteria.location.gps.disabled");
                    if (StringUtils.hasLength(gpsDisabled)) {
                        if (Boolean.parseBoolean(gpsDisabled)) {
                            //gps is disabled
                            Log.e("HOME", "gpsDisabled ");
                            buildAlertMessageNoGps();
                        }
                    }
                }
            }
        };
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside taps; the positive button opens
     * the system location settings and the negative one only closes it.
     */
    public void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.no_gps_connection))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.positive_gps_dialog), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.negative_gps_dialog), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The category result is handled through the main-thread scheduler, so it runs after this
        // method has created the adapter below.
        loadCategories();

        RelativeLayout locationLayout = getActivity().findViewById(R.id.location_layout);
        // Tapping the location row opens the location search screen, and the picked place comes
        // back through onActivityResult.
        locationLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
            startActivityForResult(intent, CHOOSE_LOCATION);
        });

        addressText = getActivity().findViewById(R.id.address);
        // A null address leaves the view's current text, which updateLocationData later checks
        // before accepting live locations.
        if (address != null) {
            addressText.setText(address);
        }

        distanceMap = new HashMap<>();

        // Labels and values are added in matching order so the spinner shows the labels and
        // distanceMap resolves them back; for example, choosing the km_5 label sets radius to
        // 5000.
        List<String> distances = new ArrayList<>();
        List<SearchDistance> searchDistances = new ArrayList<SearchDistance>();
        searchDistances.add(new SearchDistance(getString(R.string.km_1), 1000));
        searchDistances.add(new SearchDistance(getString(R.string.km_5), 5000));
        searchDistances.add(new SearchDistance(getString(R.string.km_10), 10000));
        searchDistances.add(new SearchDistance(getString(R.string.km_15), 15000));
        searchDistances.add(new SearchDistance(getString(R.string.km_25), 25000));

        for (SearchDistance searchDistance : searchDistances) {
            distances.add(searchDistance.getText());
            distanceMap.put(searchDistance.getText(), searchDistance.getValue());
        }

        final SpinnerAdapter distancesSpinnerAdapter = new SpinnerAdapter(getContext(),
                R.layout.distance_item_spinner, distances);

        final Spinner spinner = getActivity().findViewById(R.id.distance_spinner);
        distancesSpinnerAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(distancesSpinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // Looks up the value by label text, so two equal label strings would share one map
                // entry.
                radius = distanceMap.get(adapterView.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        categoryList = getActivity().findViewById(R.id.category_list);
        // Starts empty; initListView fills it from the cache or from the server list.
        adapter = new CustomListItemAdapter(getActivity(), R.layout.my_channels_list, new ArrayList<>());
        categoryList.setAdapter(adapter);

        // A cached category list, stored as serialized text, is shown immediately; without it the
        // list stays empty until loadCategories succeeds.
        String categoriesListString = SharedPreferenceUtil.readFromSharedPreferencesByKey(
                "dalteria.discover.channels.list");
        if (StringUtils.hasLength(categoriesListString)) {
            categories = ObjectUtil.convertToObject(new TypeReference<List<Category>>() {
            }, categoriesListString);
            initListView(categories);
        }

        // This is the first click handler; initListView replaces it with one that maps the first
        // row to all categories. The search text comes from the activity's search field.
        categoryList.setOnItemClickListener((adapterView, view, position, id) -> {
            if (!(latitude == null || longitude == null)) {
                categoryId = adapter.getItem(position).getId();

                if (NetworkUtil.isOnline()) {
                    searchChannels(categoryId, radius, false, ((MainActivity) getActivity()).search.getText().toString());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            } else {
                ShowAlertDescription(getString(R.string.title_alert_no_location),
                        getString(R.string.message_alert_no_location));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only while the fragment is started, so GPS prompts are not
        // shown while it is stopped; onStop removes it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("LOCATION_ON_GPS_DISABLED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }


    /**
     * Rebuilds the rows with a fixed all-categories row at position 0, followed by the categories
     * sorted by name ignoring case, so row n holds sorted category n-1. The sort reorders the
     * passed list itself.
     */
    private void initListView(List<Category> categories) {
        adapter.clear();
        adapter.add(new ListItem(getString(R.string.all_categories), R.mipmap.next_big_icon));
        Collections.sort(categories, (category1, category2) -> category1.getName().compareToIgnoreCase(category2.getName()));
        for (Category category : categories) {
            adapter.add(new ListItem(category.getName(), category.getId(), R.mipmap.next_big_icon));
        }
        categoryList.setAdapter(adapter);
        categoryList.setOnItemClickListener((adapterView, view, position, id) -> {
            if (!(latitude == null || longitude == null)) {
                // Position 0 is the all-categories row and maps to id 0, which searchChannels
                // sends as no category.
                if (position == 0) {
                    categoryId = 0;
                } else {
                    categoryId = adapter.getItem(position).getId();
                }

                if (NetworkUtil.isOnline()) {
                    searchChannels(categoryId, radius, false, ((MainActivity) getActivity()).search.getText().toString());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }

            } else {

                ShowAlertDescription(getString(R.string.title_alert_no_location),
                        getString(R.string.message_alert_no_location));
            }
        });

    }

    /**
     * Each call creates a new dialog and overwrites the field, so dismissDialog closes only the
     * latest one.
     */
    private void createProgressDialog(String title) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(title);
        progressDialog.show();
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Accepts a live location only while the address view shows the no-location or
     * current-location text, so a place the user picked is not overwritten. A fix with either
     * coordinate at 0 is ignored.
     */
    private void updateLocationData(double latitude, double longitude) {
        if (!(latitude == 0 || longitude == 0) && (addressText.getText().equals(getString(R.string.no_location)) || addressText.getText().equals(getString(R.string.current_location)))) {
            this.latitude = latitude;
            this.longitude = longitude;
            addressText.setText(R.string.current_location);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Live location updates are kept in cd() together with the other subscriptions; errors are
        // only logged.
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            cd().add(LocationManagerImpl.getInstance(getActivity().getApplicationContext()).getLocations()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(dalteriaLatLng -> {
                                updateLocationData(dalteriaLatLng.getLatitude(), dalteriaLatLng.getLongitude());
                            },
                            throwable -> {
                                Log.e(TAG, throwable.toString());
                            }));
        }
    }

    /**
     * One-button dialog used for the no-location message and for search errors.
     */
    private void ShowAlertDescription(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(R.string.positive_alert_dialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Sends null as the category when categoryId is 0, which searches every category around the
     * current latitude and longitude fields. The progress dialog appears on subscribe, and
     * doFinally closes it after either success or error.
     */
    private void searchChannels(int categoryId, int radius, boolean isFastDiscover, String channelName) {

        ChannelManager channelManager = CompositionRoot.getChannelManager(getContext());
        cd().add(channelManager.searchChannels((categoryId != 0 ? categoryId : null),
                this.latitude,
                this.longitude,
                radius, 20, 0, channelName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> createProgressDialog(getString(R.string.searching)))
                .doFinally(this::dismissDialog)
                .subscribe(
                        result -> {
                            OnChannelsRequestSuccess(isFastDiscover, radius, channelName, result);
                        },
                        throwable

                                -> {
                            dismissDialog();
                            System.out.println("error");
                            throwable.printStackTrace();

                            // A precondition failure gets its own dialog and skips the no-results
                            // alert.
                            if (throwable instanceof AppManager.PreconFailedException) {
                                ApiErrorUtils.showPreconFailedExceptionDialog(getContext());
                                return;
                            }

                            String errorMessage = getString(R.string.server_error_message);
                            // An empty result is reported as no results; any other error shows the
                            // generic server error text under the same title.
                            if (throwable instanceof ChannelManager.ChannelsNoContentException) {
                                errorMessage = getString(R.string.message_alert_no_results);
                            }
                            ShowAlertDescription(getString(R.string.title_alert_no_results),
                                    errorMessage);
                        }));
    }

    /**
     * Passes the search parameters as intent extras, while the channel list goes through the
     * SingletonChannelClass holder rather than the intent.
     */
    private void OnChannelsRequestSuccess(boolean isFastDiscover, int radius, String channelName, List<Channel> channels) {
        Intent intent = new Intent(getActivity(), SearchResultsActivity.class);

        intent.putExtra("categoryId", categoryId);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("radius", radius);
        intent.putExtra("searchString", channelName);
        intent.putExtra("isFastSearch", isFastDiscover);

        SingletonChannelClass.getInstance().setData(channels);
        startActivity(intent);
    }

    /**
     * Fetches the server category list. On failure only the precondition case shows a dialog, and
     * the cached list, if there is one, stays on screen.
     */
    private void loadCategories() {
        ChannelManager channelManager = CompositionRoot.getChannelManager(getContext());
        cd().add(channelManager.getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            OnCategoryRequestSuccess(result);
                        },
                        throwable

                                -> {
                            dismissDialog();
                            System.out.println("error");
                            throwable.printStackTrace();

                            if (throwable instanceof AppManager.PreconFailedException) {
                                ApiErrorUtils.showPreconFailedExceptionDialog(getContext());
                                return;
                            }

                        }));
    }

    private void OnCategoryRequestSuccess(List<Category> categories) {
        this.categories = categories;
        // The response can arrive after the fragment is detached; the list is then stored but not
        // drawn.
        if (isAdded()) {
            initListView(categories);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == CHOOSE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {

                // The old values are the fallbacks, or 0 while there are none yet.
                latitude = intent.getDoubleExtra("latitude", latitude != null ? latitude : 0);
                // For example, a result with a latitude extra but no longitude extra keeps the old
                // longitude, or 0 if none was set.
                longitude = intent.getDoubleExtra("longitude", longitude != null ? longitude : 0);

                // A null address keeps the previous text on screen even though the coordinates may
                // already have changed.
                address = intent.getStringExtra("address");
                if (address != null) {
                    addressText.setText(address);
                }
            }
        }
    }

    /**
     * Pairs a spinner label with its radius value.
     */
    private static class SearchDistance {
        private String text;
        private int value;

        public SearchDistance(String text, int value) {
            this.text = text;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
