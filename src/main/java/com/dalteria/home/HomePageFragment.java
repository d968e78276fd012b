/*
 * Shows the home feed: a pull-to-refresh list of insertions and suggested channels that starts
 * from the copy cached in shared preferences and is then refreshed or paged from the server around
 * the device's latest location, or stored default coordinates when none is known. Refresh and
 * load-more gestures wait a second, reset or advance a 20-item offset, and call loadDataFromApi,
 * whose callbacks either reload the cache or append pages before updating the adapter. Two
 * floating buttons open channel discovery and toggle region monitoring, whose state lives in
 * shared preferences. A local broadcast receiver, registered only between onStart and onStop, and
 * the GPS check both raise a dialog that opens location settings, and returning from there starts
 * waiting for a first location fix again.
 */
package com.dalteria.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.MyApplication;
import com.dalteria.R;
import com.dalteria.core.activity.SearchLocationActivity;
import com.dalteria.core.apiRequests.home.HomeRequestManager;
import com.dalteria.core.apiRequests.home.callbacks.HomeRequestManagerCallback;
import com.dalteria.core.backgroundService.LocationManager;
import com.dalteria.core.backgroundService.NewRegionMonitoring;
import com.dalteria.core.backgroundService.impl.LocationManagerImpl;
import com.dalteria.core.backgroundService.impl.NewRegionMonitoringImpl;
import com.dalteria.core.dto.DalteriaLatLng;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.mainfeed.MainFeedList;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.DateUtil;
import com.dalteria.core.utils.HomePage.MainInsertionList;
import com.dalteria.core.utils.ListAdapter.CustomInsertionListAdapter;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.PermissionManager;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.pull_to_refresh.view.XListView;
import com.dalteria.home.SlidingMenu.fragment.DiscoverChannelsFragment;
import com.dalteria.home.SlidingMenu.fragment.TrackedFragment;
import com.shamanland.fab.FloatingActionButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the XListView listener, so the list's pull-down and scroll-to-end gestures call
 * onRefresh and onLoadMore; the listener is attached in onViewCreated.
 */
public class HomePageFragment extends TrackedFragment implements XListView.IXListViewListener {

    private String TAG = "home";
    private MainInsertionList mainInsertionList;
    private LocationManager locationManager;
    private RelativeLayout rootView;
    private RelativeLayout coordinatesLayout;
    /**
     * Page size sent with every request; onRefresh sets it back to 20 and nothing in this class
     * sets any other value.
     */
    private int insertionLimit = 20;
    /**
     * Number of items the server skips: onRefresh resets it to 0, each load-more adds 20 before
     * its request and a failed load-more takes the 20 back, so three successful load-mores send
     * 20, 40 and 60.
     */
    private int insertionOffset = 0;
    /**
     * Copy of the stored radar status, re-read by RefreshRegionMonitoringButtonsHandlers; it
     * decides whether region monitoring is added or removed when the view is built.
     */
    private boolean mGeofencesAdded;
    /**
     * Copy of the stored geofence silence flag; it picks both the radar button icon and which of
     * two click handlers the button gets.
     */
    private boolean isNotGeofencesSilenced;

    private FloatingActionButton mAddGeofencesButton;
    private CustomInsertionListAdapter adapter;
    private BroadcastReceiver receiver;
    private FloatingActionButton quickSearchButton;
    private MainFeedList homeMainFeed;
    /**
     * Holds the single homeMainFeed entry that the adapter is built from.
     */
    private List<MainFeedList> mainFeedList;
    private XListView insertionListView;



    /**
     * Created in onViewCreated; onRefresh and onLoadMore post to it, so neither may run before the
     * view has been created.
     */
    private Handler mHandler;

    protected ProgressDialog progressDialog;

    /**
     * Request codes that let onActivityResult tell the address picker's result apart from the
     * return from system location settings.
     */
    private int CHOOSE_ADDRESS_REQUEST = 1;
    private int CHOOSE_LOCATION_SETTINGS = 2;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        AnalyticsUtils.trackAnalyticsScreen(getActivity(), "Main Feed View");
    }

    /**
     * Builds the views and click handlers only; the list adapter and its data are set up later in
     * onViewCreated, while region monitoring is started or stopped here from the stored radar
     * status.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.home_title), true, true, null, false);
        locationManager = LocationManagerImpl.getInstance(getActivity().getApplicationContext());
        rootView = (RelativeLayout)inflater.inflate(R.layout.home_page_fragment, container, false);
        coordinatesLayout = rootView.findViewById(R.id.sticky_layout);

        // Opens location search; only a RESULT_OK return for this request code triggers a refresh
        // in onActivityResult.
        coordinatesLayout.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
                intent.putExtra("com.dalteria.from.home", true);
                startActivityForResult(intent, CHOOSE_ADDRESS_REQUEST);
        });

        insertionListView = rootView.findViewById(R.id.insertionListView);
        insertionListView.setPullLoadEnable(true);

        mAddGeofencesButton = rootView.findViewById(R.id.fabRadar);
        quickSearchButton = rootView.findViewById(R.id.fabSearch);
        quickSearchButton.setBackgroundResource(R.mipmap.quick_search);

        /**
         * Create instance of broadcast receiver
         */
        broadcastInit();

        // Opens channel discovery in fast mode, choosing coordinates the same way loadDataFromApi
        // does: the latest known location first, the stored defaults otherwise.
        quickSearchButton.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("com.dalteria.discover.channel", "fastDiscover");

            DalteriaLatLng dalteriaLatLng = locationManager.getLatestKnownLocation();
            if(dalteriaLatLng == null) {

                /*
                    No known location yet, fall back to the stored default coordinates
                */
                dalteriaLatLng = CompositionRoot.getDefaultCoordinatesStore(getContext()).getDefaultCoordinates().getDalteriaLatLng();
                bundle.putDouble("latitude", dalteriaLatLng.getLatitude());
                bundle.putDouble("longitude", dalteriaLatLng.getLongitude());
            } else {
                bundle.putDouble("latitude", dalteriaLatLng.getLatitude());
                bundle.putDouble("longitude", dalteriaLatLng.getLongitude());
            }

            Fragment fragment = new DiscoverChannelsFragment();
            fragment.setArguments(bundle);
            ((MainActivity) getActivity()).switchContent(fragment);

            SharedPreferenceUtil.updateMenuPosition(2);
        });

        // Must run after mAddGeofencesButton is looked up above, because it sets that button's
        // icon and click listener.
        InitRegionMonitoringButtonsHandlers();

        return rootView;
    }

    /**
     * Only builds the receiver; onStart registers it for LOCATION_ON_GPS_DISABLED and onStop
     * unregisters it, so it reacts only while the fragment is started.
     */
    private void broadcastInit(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Without location permission the broadcast is ignored, matching
                // checkForGpsEnabled, which also shows the GPS dialog only when permission is
                // held.
                if(!PermissionManager.checkPermissionLocation(getContext())){
                    return ;
                }

                Log.e(TAG, "BroadcastReceiver onReceive ");

                Bundle extras = intent.getExtras();
                if(extras != null) {
                    if(extras.containsKey("com.dalteria.location.gps.disabled")) {
                        String gpsDisabled = extras.getString("com.dalteria.location.gps.disabled");
                        // The extra is read as a string, and the dialog appears only when it
                        // parses as "true" in any letter case; values such as "1" or "yes" count
                        // as false.
                        if (StringUtils.hasLength(gpsDisabled)) if (Boolean.parseBoolean(gpsDisabled)) {
                            Log.e(TAG, "gpsDisabled");
                            buildAlertMessageNoGps();
                        }
                    }
                }



            }
        };
    }

    /**
     * Syncs the flags and button with shared preferences, then makes region monitoring match the
     * stored radar status: added when the radar is on and GPS is enabled, removed when the radar
     * is off. With the radar on but GPS off nothing is added, and checkForGpsEnabled may show its
     * dialog.
     */
    private void InitRegionMonitoringButtonsHandlers() {

        RefreshRegionMonitoringButtonsHandlers();

        if (mGeofencesAdded) {
            if (checkForGpsEnabled() && getActivity() != null) {

                NewRegionMonitoring regionMonitoring = NewRegionMonitoringImpl.getInstance(getActivity().getApplicationContext());

                regionMonitoring.addRegionMonitoring();
            }
        } else if (getActivity() != null) {
            NewRegionMonitoring regionMonitoring= NewRegionMonitoringImpl.getInstance(getActivity().getApplicationContext());
            regionMonitoring.removeRegionMonitoring();
        }
    }

    /**
     * Re-reads both flags from shared preferences, then redraws the icon and rebinds the click
     * listener, so after any preference change the button behaves according to the stored state.
     */
    private void RefreshRegionMonitoringButtonsHandlers() {
        mGeofencesAdded = SharedPreferenceUtil.GetRadarStatus();
        isNotGeofencesSilenced=SharedPreferenceUtil.GeofenceIsNotSilenced();
        setButtonsEnabledStateUi();
        setButtonHandler();

    }

    /**
     * Gives the radar button one of two handlers, chosen by isNotGeofencesSilenced; when GPS is
     * off both do nothing beyond the side effects of checkForGpsEnabled.
     */
    private void setButtonHandler(){

        if(isNotGeofencesSilenced){
            mAddGeofencesButton.setOnClickListener(view -> {

                if (checkForGpsEnabled()){

                    // Turns the radar on, stores the sound as off and starts monitoring; the
                    // refresh below re-reads the flags, so the next click takes whichever branch
                    // the stored state now selects.
                    SharedPreferenceUtil.UpdateRadarStatus(true);
                    SharedPreferenceUtil.UpdateGeofenceSound(false);
                    if (getActivity() != null) {
                        NewRegionMonitoring regionMonitoring = NewRegionMonitoringImpl.getInstance(getActivity().getApplicationContext());
                        regionMonitoring.addRegionMonitoring();
                    }
                    setButtonsEnabledStateUi();
                    RefreshRegionMonitoringButtonsHandlers();

                    ShowInformationDialog(getString(R.string.dialog_title_radar_off), getString(R.string.dialog_message_radar_off));
                }
            });
        }else{
            mAddGeofencesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkForGpsEnabled()){

                        // Turns the radar on with sound on and shows the radar-on dialog; unlike
                        // the other branch it does not call addRegionMonitoring itself.
                        SharedPreferenceUtil.UpdateRadarStatus(true);
                        SharedPreferenceUtil.UpdateGeofenceSound(true);
                        setButtonsEnabledStateUi();
                        RefreshRegionMonitoringButtonsHandlers();

                        ShowInformationDialog(getString(R.string.dialog_title_radar_on), getString(R.string.dialog_message_radar_on));
                    }
                }
            });
        }
    }

    /**
     * The icon follows isNotGeofencesSilenced alone: when it is false the off icon is shown
     * whatever mGeofencesAdded holds.
     */
    private void setButtonsEnabledStateUi() {
        if (isNotGeofencesSilenced) {

            mAddGeofencesButton.setBackgroundResource(R.mipmap.radar_icon);
        } else {
            mAddGeofencesButton.setBackgroundResource(R.mipmap.radar_icon_off);
        }
    }

    /**
     * Fills the list from the cached feed before any network call, so the last saved data shows at
     * once; fresh data is then loaded either straight away or after the first location fix.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainInsertionList = SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences();
        homeMainFeed = new MainFeedList();
        homeMainFeed.setInsertions(mainInsertionList.getAllInsertions());
        homeMainFeed.setSuggestedChannels(mainInsertionList.getSuggestedChannel());
        // The adapter takes a list but gets one MainFeedList holding both insertions and suggested
        // channels; later updates go through adapter methods, not through this list.
        mainFeedList = new ArrayList<>();
        mainFeedList.add(homeMainFeed);

        adapter = new CustomInsertionListAdapter(getActivity(), mainFeedList);
        insertionListView.setAdapter(adapter);
        insertionListView.setXListViewListener(this);
        mHandler = new Handler();
        // Shows the time last stored by getTimestamp, so the header keeps the previous refresh
        // time across app restarts.
        insertionListView.setRefreshTime(SharedPreferenceUtil.readFromSharedPreferencesByKey("dalteria.home.list.timestamp"));


        if(isAdded()){
            // Without fine-location permission no fix can be awaited, so the feed loads at once
            // and loadDataFromApi uses the default coordinates unless a last known location
            // exists; with permission, the first load waits for a location update.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                onRefresh();
            }else {
                handleLocationUpdates();
            }
        }

    }

    /**
     * Ends both spinners and stamps the header with the current time; it runs right after
     * loadDataFromApi returns, before the request has finished, and also when offline.
     */
    private void onLoad() {
        insertionListView.stopRefresh();
        insertionListView.stopLoadMore();

        insertionListView.setRefreshTime(getTimestamp());
    }

    /**
     * Stores the current timestamp under the key onViewCreated reads, so the next launch shows it.
     */
    private String getTimestamp() {
        String timestamp = DateUtil.getCurrentTimestamp();
        SharedPreferenceUtil.addToSharedPreferencesByKey("dalteria.home.list.timestamp", timestamp);
        return timestamp;
    }


    /**
     * Called by the pull gesture, by onViewCreated when location permission is missing, and after
     * an address is chosen.
     */
    @Override
    public void onRefresh() {
        // Posts after a one-second delay on mHandler; each call posts its own runnable, so two
        // pulls within that second make two requests.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (NetworkUtil.isOnline()) {
                    // Resets paging so the first 20 items are fetched again; after three
                    // load-mores, for example, the offset goes from 60 back to 0.
                    insertionLimit = 20;
                    insertionOffset = 0;

                    Log.e(TAG, "onRefresh loadDataFromApi insertionLimit " + String.valueOf(insertionLimit));
                    Log.e(TAG, "onRefresh loadDataFromApi insertionOffset " + String.valueOf(insertionOffset));

                    // The true flag is given to HomeRequestManager; when the success callback
                    // reports a first call, the list is rebuilt from the cache rather than
                    // appended to.
                    loadDataFromApi(false, true);

                }

                onLoad();

            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Offline, no request is made and the offset is not advanced, since the increment
                // happens inside loadDataFromApi.
                if (NetworkUtil.isOnline()) {
                    Log.e(TAG, "onLoadMore loadDataFromApi insertionLimit " + String.valueOf(insertionLimit));
                    Log.e(TAG, "onLoadMore loadDataFromApi insertionOffset " + String.valueOf(insertionOffset));

                    loadDataFromApi(true, false);
                }

                onLoad();
            }
        }, 1000);
    }

    /**
     * Picks coordinates, advances the offset for load-more, and starts one HomeRequestManager
     * request whose callbacks update the adapter and mainInsertionList. onLoadMore is captured by
     * the callbacks to decide how empty results and failures are handled.
     */
    private void loadDataFromApi(final boolean onLoadMore, boolean isFirstCall) {

        if (onLoadMore) {
            // Incremented before the request so the new offset is sent, e.g. 0 becomes 20 for the
            // second page; onRequestFailure undoes it.
            insertionOffset = insertionOffset + 20;
        }

        DalteriaLatLng dalteriaLatLng;
        dalteriaLatLng = locationManager.getLatestKnownLocation();

        // With no fix yet, the sticky bar is shown with the default address, and tapping it opens
        // location search; the default coordinates are used for the request.
        if(dalteriaLatLng == null) {
            coordinatesLayout.setVisibility(View.VISIBLE);
            TextView locationTextView = coordinatesLayout.findViewById(R.id.location);

            locationTextView.setText(CompositionRoot.getDefaultCoordinatesStore(MyApplication.getAppContext()).getDefaultCoordinates().getAddress());
            dalteriaLatLng = CompositionRoot.getDefaultCoordinatesStore(MyApplication.getAppContext()).getDefaultCoordinates().getDalteriaLatLng();

        } else {
            coordinatesLayout.setVisibility(View.GONE);
        }

        Log.e(TAG, "loadDataFromApi insertionLimit " + insertionLimit);
        Log.e(TAG, "loadDataFromApi insertionOffset " + insertionOffset);
        Log.e(TAG, "loadDataFromApi latitude " + dalteriaLatLng.getLatitude());
        Log.e(TAG, "loadDataFromApi longitude " + dalteriaLatLng.getLongitude());
        Log.e(TAG, "loadDataFromApi onLoadMore " + onLoadMore);
        Log.e(TAG, "loadDataFromApi isFirstCall " + isFirstCall);

        // Limit and offset are passed as int values, so later changes to the fields do not affect
        // a request already started.
        HomeRequestManager homeRequestManager = new HomeRequestManager(cd(), getActivity(), insertionLimit, insertionOffset, dalteriaLatLng.getLatitude(), dalteriaLatLng.getLongitude(), onLoadMore, isFirstCall,
                new HomeRequestManagerCallback() {

                    @Override
                    public void onInsertionsSuccess(final Boolean isFirstCall, final List<Insertion> list) {

                        // Results arriving after the fragment is detached are dropped; otherwise
                        // the adapter is updated on the UI thread.
                        if(isAdded()){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (list.size() > 0) {

                                        if (isFirstCall) {
                                            Log.e(TAG, "onInsertionsSuccess isFirst RESULT " + list.size());

                                            // A first-call result is not used directly: the list
                                            // is reloaded from shared preferences, so the screen
                                            // shows whatever the cache now holds.
                                            mainInsertionList = SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences();

                                            adapter.updateInsertionsList(mainInsertionList.getAllInsertions());

                                        } else {
                                            Log.e(TAG, "onInsertionsSuccess NOTFirst RESULT " + list.size());
                                            // Appends the new page to the in-memory insertions,
                                            // e.g. 40 loaded plus a page of 20 gives 60, and hands
                                            // the adapter getAllInsertions from the same object;
                                            // the cache in shared preferences is not rewritten
                                            // here.
                                            List<Insertion> insertionList = mainInsertionList.getInsertions();
                                            insertionList.addAll(list);

                                            mainInsertionList.setInsertions(insertionList);
                                            adapter.updateInsertionsList(mainInsertionList.getAllInsertions());
                                        }

                                    } else {
                                        // An empty refresh clears the cached insertions and shows
                                        // whatever loading then returns; an empty load-more page
                                        // leaves the list unchanged.
                                        if (!onLoadMore){
                                            SharedPreferenceUtil.removeFromSharedPreferencesByKey("dalteria.insertions.list.data");
                                            mainInsertionList = SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences();
                                            adapter.updateInsertionsList(mainInsertionList.getAllInsertions());
                                        }
                                    }
                                }
                            });
                        }

                    }

                    // Reloads the whole list from the cache, the same way a first-call insertion
                    // result does.
                    @Override
                    public void onAdvInsertionsSuccess() {

                        mainInsertionList = SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences();

                        adapter.updateInsertionsList(mainInsertionList.getAllInsertions());
                        Log.e(TAG, "onAdvInsertionsSuccess  RESULT " + mainInsertionList.getAllInsertions().size());
                    }

                    @Override
                    public void onSuggestedChannelsSuccess(List<Channel> list) {
                        Log.e(TAG, "onSuggestedChannelsSuccess RESULT " + list.size());

                        adapter.updateSuggestedChannelList(list);
                    }

                    // Channel results are shown inside the insertion list by wrapping each channel
                    // as an insertion row.
                    @Override
                    public void onChannelsSuccess(List<Channel> list) {
                        Log.e(TAG, "onSuggestedChannelsSuccess RESULT " + list.size());

                        List<Insertion> insertions = convertChannelsToInsertionObjects(list);

                        adapter.updateInsertionsListWithChannels(insertions);
                    }


                    @Override
                    public void onRequestFailure() {
                        // A failed page is asked for again on the next load-more.
                        if (onLoadMore) {
                            // For example, a failed load-more sent with offset 40 puts the offset
                            // back to 20, so the next load-more sends 40 again.
                            insertionOffset = insertionOffset - 20;
                        }
                    }
                });

    }

    /**
     * Wraps each channel in a new Insertion carrying its name, cover picture and the
     * SUGGESTED_CHANNEL type, in input order; an empty list gives an empty result.
     */
    private List<Insertion> convertChannelsToInsertionObjects(List<Channel> channels) {

        List<Insertion> insertions = new ArrayList<>();

        for(Channel channel: channels) {
            Insertion insertion = new Insertion();
            insertion.setChannel(channel);
            insertion.setTitle(channel.getName());
            insertion.setShowCasePictureUrl(channel.getCoverPictureUrl());
            insertion.setAdvType("SUGGESTED_CHANNEL");
            insertions.add(insertion);
        }
        return insertions;
    }


    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Paired with the unregister in onStop, so GPS-disabled broadcasts are handled only while
        // the fragment is started.
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("LOCATION_ON_GPS_DISABLED"));

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Shows a plain dialog whose single button only dismisses it; each radar button click that
     * passes the GPS check ends here.
     */
    private void ShowInformationDialog(String title, String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(message).setTitle(title);

        alertDialogBuilder.setPositiveButton(R.string.positive_alert_dialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();


    }

    /**
     * Returns whether the GPS provider is on; when it is off this also stops location updates and,
     * with location permission, shows the GPS dialog, so callers get both the answer and these
     * side effects.
     */
    private boolean checkForGpsEnabled() {
        final android.location.LocationManager manager = (android.location.LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {

            LocationManager locationManagerImpl = LocationManagerImpl.getInstance(getActivity().getApplicationContext());
            locationManagerImpl.stopLocationUpdates();
            if(PermissionManager.checkPermissionLocation(getContext())){
                buildAlertMessageNoGps();
            }
            return false;
        }
        return true;
    }

    /**
     * Not cancelable, so the user must pick a button; the positive one opens system location
     * settings under CHOOSE_LOCATION_SETTINGS, and coming back from there starts location
     * listening again whatever the result code.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.no_gps_connection))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.positive_gps_dialog), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), CHOOSE_LOCATION_SETTINGS);
                    }
                })
                .setNegativeButton(getString(R.string.negative_gps_dialog), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reloads the cache on every resume so the list matches it each time the fragment comes back;
     * this relies on adapter being set in onViewCreated, which runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainInsertionList list = SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences();
        // Each part is updated only when the cache returned it, so a missing part keeps the
        // adapter's current data.
        if (list.getAllInsertions() != null){
            adapter.updateInsertionsList(list.getAllInsertions());
        }

        if (list.getSuggestedChannel() != null) {
            adapter.updateSuggestedChannelList(list.getSuggestedChannel());
        }


    }



    /**
     * Starts listening for the first location update while the fragment is attached
     */
    private void handleLocationUpdates() {

        // Nothing is started when the fragment is not attached, since the subscription needs its
        // activity.
        if(!isAdded()){
            return ;
        }


        if(getActivity() != null) {
            if(getActivity().getApplicationContext() != null) {
                listenForFirstLocationUpdate();
            }
        }

    }

    /**
     * Takes only the first location from the manager's stream, delivered on the main thread, and
     * loads the first page for it; errors are only logged, so the feed keeps showing cached data.
     * The subscription is handed to cd(), the same value given to HomeRequestManager.
     */
    private void listenForFirstLocationUpdate() {

        if(getActivity() != null) {
            if(getActivity().getApplicationContext() != null) {
                cd().add(locationManager.getLocations()
                        .observeOn(AndroidSchedulers.mainThread())
                        .take(1)
                        .subscribe(new Consumer<DalteriaLatLng>() {
                            @Override
                            public void accept(DalteriaLatLng dalteriaLatLng) {
                                Log.e(TAG, "NEW LOCATION RECEIVED Latitude: " + dalteriaLatLng.getLatitude() + " Longitude: " + dalteriaLatLng.getLongitude());
                                // loadDataFromApi reads the latest known location itself rather
                                // than using the value received here.
                                loadDataFromApi(false, true);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Log.e(TAG, throwable.toString());
                            }
                        }));
            }
        }
    }

    /**
     * A successfully picked address refreshes the feed; any return from location settings,
     * whatever its result code, starts waiting for a location again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_ADDRESS_REQUEST && resultCode == Activity.RESULT_OK) {
            onRefresh();
        }else if (requestCode == CHOOSE_LOCATION_SETTINGS) {
            handleLocationUpdates();
        }
    }
}
