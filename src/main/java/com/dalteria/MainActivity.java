/*
 * Hosts the home screen: a sliding-menu activity that shows one content fragment at a time, a
 * custom action bar with notification badge, calendar shortcut and channel search, and routing of
 * deep links and intent extras to other screens. onCreate builds the action bar, the content and
 * menu fragments, the notification receiver, the channel list fetch and the location-permission
 * flow. Deep links are handled there only when location permission is already held, otherwise
 * after the permission result. onResume and onNewIntent read one-shot navigation extras from the
 * current intent and remove each after use. Content changes go through switchContent, which
 * records mContent for onSaveInstanceState and tags fragments by class name so the search action
 * can find DiscoverChannelsFragment.
 */
package com.dalteria;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.LayoutInflater;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dalteria.core.activity.LoginActivity;
import com.dalteria.core.activity.NotificationCenterActivity;
import com.dalteria.core.activity.SearchResultsActivity;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.activity.insertion.SearchInsertionActivity;
import com.dalteria.core.backgroundService.LocationManager;
import com.dalteria.core.backgroundService.impl.LocationManagerImpl;
import com.dalteria.core.configuration.BroadcastIntent;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.configuration.Constant;
import com.dalteria.core.dialog.LocationPermissionDialog;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.dto.DalteriaLatLng;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.fragment.WebViewFragment;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseSlidingFragmentActivity;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.OneSignalPushUtil;
import com.dalteria.core.utils.PermissionManager;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.animation.ActivitySwitcher;
import com.dalteria.core.utils.badge.BadgeUtils;
import com.dalteria.core.utils.encryption.CryptoHandler;
import com.dalteria.core.utils.singleton_bundle.SingletonChannelClass;
import com.dalteria.core.utils.singleton_bundle.SingletonInsertionDetailClass;
import com.dalteria.home.HomePageFragment;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.dalteria.home.SlidingMenu.fragment.DiscoverChannelsFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends BaseSlidingFragmentActivity {
    /**
     * Cubic ease-out curve f(t) = (t - 1)^3 + 1: f(0) = 0, f(1) = 1 and f(0.5) = -0.125 + 1 =
     * 0.875, so most of the motion happens early; slideAnimation uses it.
     */
    private static Interpolator interp = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            input -= 1.0f;
            return input * input * input + 1.0f;
        }
    };
    /**
     * Set by createProgressDialog when a channel search starts and closed by dismissDialog; null
     * until the first search.
     */
    @Nullable
    ProgressDialog progressDialog;
    /**
     * These views, like badgeText and search, live in the custom action bar inflated by
     * actionbarCustomization and stay null until it runs; updateNotificationCounter guards against
     * a null notifications view.
     */
    ImageView calendar, menu, notifications;
    TextView text, customActionBarTitle, badgeText;
    public EditText search;
    /**
     * Created with the activity and placed in menu_frame by the handler posted in onCreate;
     * onBackPressed calls its onResume after resetting the menu position.
     */
    private BirdMenuFragment birdMenuFragment = new BirdMenuFragment();
    /**
     * Current content fragment, set only by switchContent and saved under "mContent" in
     * onSaveInstanceState; onCreate reads it back so it does not add a second HomePageFragment
     * over restored state.
     */
    private Fragment mContent;
    private View mCustomView;
    /**
     * Built in broadcastInit during onCreate, registered in onStart and unregistered in onStop, so
     * counter updates arrive only between those two calls.
     */
    private BroadcastReceiver receiver;
    private LocationManager locationManager;

    /**
     * Request code passed to requestPermissionLocation and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 2;
    protected static final String TAG = Constant.LOCATION_TAG;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before checkPermission at the end of onCreate and before any search action,
        // since both use locationManager.
        locationManager = LocationManagerImpl.getInstance(getApplicationContext());
        // Runs before setContentView and fills the view fields that updateNotificationCounter and
        // setActionBarTitle read.
        actionbarCustomization();
        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // set the Behind View
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the stored menu position is kept.
            SharedPreferenceUtil.setHomeMenuPosition();
        }

        // When the main layout has no menu_frame, the menu gets its own behind view containing
        // that frame and opens by sliding. When the layout already has menu_frame, the behind view
        // is an empty placeholder, the menu is left open and sliding and touch are turned off.
        // Either way menu_frame exists for the menu fragment transaction posted below.
        if (findViewById(R.id.menu_frame) == null) {
            setBehindContentView(R.layout.menu_frame);
            getSlidingMenu().setSlidingEnabled(true);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            // add a dummy view
            View v = new View(this);
            setBehindContentView(v);
            getSlidingMenu().showMenu();
            getSlidingMenu().setSlidingEnabled(false);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }

        // set the Above View Fragment
        if (savedInstanceState != null) {
            // Restores the fragment saved in onSaveInstanceState; when nothing was saved a new
            // HomePageFragment is added instead.
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }

        if (mContent == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new HomePageFragment(), null)
                    .commit();
        }

        // Posted so it runs after onCreate returns; executePendingTransactions first applies the
        // content-frame commit above, then the menu fragment is placed in menu_frame.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().executePendingTransactions();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.menu_frame, birdMenuFragment).commit();
            }
        });
        // customize the Sliding Menu
        settingUpSlidingMenu();
        // Must precede onStart, which registers the receiver created here.
        broadcastInit();
        loadMyChannelList();
        Intent intent = getIntent();
        if (intent != null) {
            // A launch carrying both an action and a data string by a user who is not logged in
            // switches the API client to the guest access token before anything else runs.
            if (StringUtils.hasLength(intent.getAction()) && StringUtils.hasLength(intent.getDataString()) && !SharedPreferenceUtil.isUserLogged()) {
                CompositionRoot.unsetAuthenticatedClientProvider();
                SharedPreferenceUtil.addToSharedPreferencesByKey(Constant.CURRENT_USER_ACCESS_TOKEN, getString(R.string.guest_access_token));
            }
        }

        // Without location permission the deep link waits for onRequestPermissionsResult, which
        // calls getDataFromDeepLinking whether or not access was granted.
        if (PermissionManager.checkPermissionLocation(this)) {
            getDataFromDeepLinking();
        }

        // Shows the permission dialog when needed and then starts location updates.
        checkPermission();

    }

    /**
     * Method that handle the deep linking (mostly)
     */
    private void getDataFromDeepLinking() {
        // A link handed over in the DYNAMIC_LINK extra takes precedence over Firebase resolution;
        // the extra is removed after processing so a later call on the same intent does not open
        // it again.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(BundleConstant.DYNAMIC_LINK)) {
            String url = bundle.getString(BundleConstant.DYNAMIC_LINK);
            processDeepLink(url);
            getIntent().removeExtra(BundleConstant.DYNAMIC_LINK);
        } else {
            // Otherwise Firebase Dynamic Links resolves the intent's link asynchronously with
            // activity-scoped listeners; a null result means there was no link and nothing
            // happens, and a failure is only logged.
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                @Override
                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                    // Get deep link from result (may be null if no link is found)
                    if (pendingDynamicLinkData != null) {
                        String url = pendingDynamicLinkData.getLink().toString();
                        processDeepLink(url);
                    }
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.w(TAG, "getDynamicLink:onFailure", e);
                }
            });

        }
    }

    /***
     * @param url deep link, for example .../nl-NL/channels/663.H/store
     *            .../nl-NL/channels/663.H/digital-menu/
     *            .../nl-NL/insertions/2503.C/663.H
     *            or just .../nl-NL/channels/663.H
     */
    private void processDeepLink(String url) {
        // Null or empty urls are ignored. A user not logged in first gets the guest token;
        // isUserLogged is then checked again, and only if it still reports no login is
        // LoginActivity opened.
        if (StringUtils.hasLength(url)) {
            if (!SharedPreferenceUtil.isUserLogged()) {
                CompositionRoot.unsetAuthenticatedClientProvider();
                SharedPreferenceUtil.addToSharedPreferencesByKey(Constant.CURRENT_USER_ACCESS_TOKEN, getString(R.string.guest_access_token));
            }
            if (SharedPreferenceUtil.isUserLogged()) {//Launch to the app activities
                String[] urlParts = url.split("/");
                try {
                    if (urlParts.length <= 0) return; //invalid url
                    if (urlParts[4].equals("insertions")) {//.../nl-NL/insertions/2503.C/663.H - insertions
                        String encryptedSegment = urlParts[5];
                        if (StringUtils.hasLength(encryptedSegment)) {
                            // Pattern.quote makes the dot literal, since split takes a regex; the
                            // first piece decrypts to the insertion id and the second to the
                            // channel id. A segment with no dot throws at index 1 and lands in the
                            // outer catch, so no screen opens.
                            String[] encryptedIds = encryptedSegment.split(Pattern.quote("."));
                            if (encryptedIds.length > 0) {
                                String insertionId = new CryptoHandler().decrypt(encryptedIds[0]);//2503
                                String channelId = new CryptoHandler().decrypt(encryptedIds[1]);//663
                                if (StringUtils.hasLength(insertionId) && StringUtils.hasLength(channelId)) {
                                    Intent intent = new Intent(this, InsertionActivity.class);
                                    // Integer.parseInt requires each decrypted id to be numeric
                                    // and drops leading zeros, so "007" is passed on as "7"; a
                                    // non-numeric id throws and is caught below.
                                    intent.putExtra(BundleConstant.INSERTION_ID, String.valueOf(Integer.parseInt(insertionId)));
                                    intent.putExtra(BundleConstant.CHANNEL_ID, String.valueOf(Integer.parseInt(channelId)));
                                    // The stored insertion list is handed to InsertionActivity
                                    // through the singleton rather than through the intent.
                                    SingletonInsertionDetailClass.getInstance().setData(SharedPreferenceUtil.loadAllInsertionsFromSharedPreferences().getInsertions());
                                    // NEW_TASK is set because the activity is started from the
                                    // application context, which has no task of its own.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MyApplication.getAppContext().startActivity(intent);
                                    overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                                }
                            }
                        }
                    } else if (urlParts[4].equals("channels")) {//.../nl-NL/channels/663.H/store - channels
                        String encryptedSegment = urlParts[5];
                        try {
                            // Unlike the insertion route, the whole segment is decrypted as a
                            // single channel id.
                            String channelId = new CryptoHandler().decrypt(encryptedSegment);//663
                            if (!StringUtils.hasLength(channelId)) return;
                            Intent intent = new Intent(this, ChannelDetailActivity.class);
                            intent.putExtra(BundleConstant.CHANNEL_ID, String.valueOf(Integer.parseInt(channelId)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A "store" sub-page only sets GO_TO_STORE for ChannelDetailActivity.
                            if (urlParts.length > 6 && urlParts[6].equals("store")) {
                                intent.putExtra(BundleConstant.GO_TO_STORE, true);
                            } else if (urlParts.length > 6 && urlParts[6].equals("digital-menu")) {
                                intent.putExtra(BundleConstant.GO_TO_STORE, true);
                                // 13 is the length of "digital-menu/", so the redirect is
                                // base_url_shop plus everything after its last occurrence: for
                                // .../channels/X/digital-menu/abc the redirect is base_url_shop +
                                // "abc".
                                intent.putExtra(BundleConstant.REDIRECT_URL, getString(R.string.base_url_shop) + url.substring(url.lastIndexOf("digital-menu/") + 13));
                            }
                            MyApplication.getAppContext().startActivity(intent);
                            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
            }
        }
    }

    private void loadMyChannelList() {
        // Skipped when offline, so the stored list keeps its previous value. Results arrive on the
        // main thread; a PreconFailedException shows its dialog, other errors are only printed.
        if (NetworkUtil.isOnline()) {
            ChannelManager channelManager = CompositionRoot.getChannelManager(this);
            cd().add(channelManager.getMyChannels()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(channels -> {
                        onMyChannelsSuccess(channels);
                    }, throwable -> {
                        System.out.println("error");
                        if (throwable instanceof AppManager.PreconFailedException) {
                            ApiErrorUtils.showPreconFailedExceptionDialog(this);
                        }
                        throwable.printStackTrace();
                    })
            );
        }
    }

    private void onMyChannelsSuccess(List<Channel> channels) {
        // Caches the list as a string under MY_CHANNEL_LIST and passes it to
        // OneSignalPushUtil.Subscribe.
        SharedPreferenceUtil.addToSharedPreferencesByKey(Constant.MY_CHANNEL_LIST, ObjectUtil.convertToString(channels));
        OneSignalPushUtil.Subscribe(channels);
    }

    private void broadcastInit() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();

                // Acts only when the HOME_NOTIFICATION_COUNTER extra is a string
                // Boolean.parseBoolean reads as true, in any letter case; a missing or different
                // value is ignored.
                if (bundle != null && bundle.containsKey(BundleConstant.HOME_NOTIFICATION_COUNTER)) {
                    String update = bundle.getString(BundleConstant.HOME_NOTIFICATION_COUNTER);
                    if (StringUtils.hasLength(update) && Boolean.parseBoolean(update)) {
                        updateNotificationCounter();
                    }
                }
            }
        };
    }

    private void updateNotificationCounter() {
        // Does nothing while the notifications icon is hidden or not inflated. The stored counter
        // string is shown in badgeText and parsed to int for the launcher badge; an empty counter
        // hides badgeText as INVISIBLE, so the layout keeps its space.
        if (notifications != null && notifications.getVisibility() == View.VISIBLE) {
            String counter = SharedPreferenceUtil.getNotificationsCounter();
            if (StringUtils.hasLength(counter)) {
                BadgeUtils.setBadge(getApplicationContext(), Integer.parseInt(counter));
                badgeText.setText(counter);
                badgeText.setVisibility(View.VISIBLE);
            } else {
                badgeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void checkPermission() {
        // Without permission an explanatory dialog comes first, and the system request is made
        // only when that dialog is dismissed; the answer arrives in onRequestPermissionsResult.
        if (!PermissionManager.checkPermissionLocation(this)) {
            LocationPermissionDialog locationPermissionDialog = new LocationPermissionDialog();
            locationPermissionDialog.show(getSupportFragmentManager(), Constant.PERMISSION_LOCATION_DIALOG_TAG);
            locationPermissionDialog.setOnDismissListener(dialog -> {
                PermissionManager.requestPermissionLocation(this, REQUEST_LOCATION);
            });
        }
        // Reached in both branches, so location updates start whether or not the permission is
        // already held.
        afterPermissionGranted();
    }

    private void afterPermissionGranted() {
        locationManager.startLocationUpdates();
        locationManager.requestLocationUpdate(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0) {
                // With two or more results the second entry decides, otherwise the first: [DENIED,
                // GRANTED] and [GRANTED] both start updates. Deep links are processed after any
                // non-empty result, granted or not.
                boolean isLocationPermissionsAuthorized = grantResults.length > 1 ? grantResults[1] == PackageManager.PERMISSION_GRANTED :
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isLocationPermissionsAuthorized) {
                    afterPermissionGranted();
                }
                getDataFromDeepLinking();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Using local broadcast for receiving notification counter refreshes
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver((receiver),
                new IntentFilter(BroadcastIntent.NOTIFICATION_CURRENT_RESULT));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart on the same application-scoped
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getApplication())
                .unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counter is refreshed first, then each navigation extra is read; every handler
        // removes its extra, so a later resume with the same intent does not repeat the
        // navigation.
        updateNotificationCounter();
        resumeMainWithAnimation();
        isFastSearchResume();
        gotoDiscoverFragment();
        gotoMyBookingsFragment();
    }

    private void gotoDiscoverFragment() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Any non-empty value opens DiscoverChannelsFragment with the whole intent bundle as
            // its arguments and stores menu position 2.
            if (StringUtils.hasLength(bundle.getString(BundleConstant.GO_TO_DISCOVER_CHANNEL_FRAGMENT))) {
                Fragment fragment = new DiscoverChannelsFragment();
                fragment.setArguments(bundle);
                switchContent(fragment);
                SharedPreferenceUtil.updateMenuPosition(2);
                getIntent().removeExtra(BundleConstant.GO_TO_DISCOVER_CHANNEL_FRAGMENT);
            }
        }
    }

    private void gotoMyBookingsFragment() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (StringUtils.hasLength(bundle.getString(BundleConstant.GO_TO_MY_BOOKINGS_FRAGMENT))) {
                // The user's access token, prefixed with "at=", is Base64-encoded and sent, escaped,
                // as the _mba query parameter of the bookings page.
                String accessToken = "at=" + SharedPreferenceUtil.GetUserAccessToken();
                // Worked example: a token abc gives "at=abc" and Base64 "YXQ9YWJj", which
                // Uri.encode leaves as is; padding "=" or the characters "+" and "/" would be
                // escaped, e.g. "=" becomes "%3D". NO_WRAP keeps the value on one line.
                String encodedToken = Uri.encode(Base64.encodeToString(accessToken.getBytes(), Base64.NO_WRAP));
                // The path is appended directly after base_url_shop with no separator added.
                String urlWithAccessToken = String.format("%smy-account/bookings?_mba=%s", getString(R.string.base_url_shop), encodedToken);
                Fragment fragment = new WebViewFragment();
                // Supply title and url as arguments.
                Bundle args = new Bundle();
                args.putString(BundleConstant.WEB_VIEW_TITLE, getString(R.string.my_bookings_title));
                args.putString(BundleConstant.WEB_VIEW_URL, urlWithAccessToken);
                fragment.setArguments(args);
                switchContent(fragment);
                // Stores menu position 4 for this page.
                SharedPreferenceUtil.updateMenuPosition(4);
                getIntent().removeExtra(BundleConstant.GO_TO_MY_BOOKINGS_FRAGMENT);
            }
        }
    }

    private void resumeMainWithAnimation() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // When the GO_TO_MAIN_FROM_CALENDAR extra is non-empty, plays ActivitySwitcher's
            // entrance animation on the content frame, the counterpart of animationOut in
            // animatedStartActivity, then drops the extra so it plays once.
            if (bundle.containsKey(BundleConstant.GO_TO_MAIN_FROM_CALENDAR) && StringUtils.hasLength(bundle.getString(BundleConstant.GO_TO_MAIN_FROM_CALENDAR))) {
                ActivitySwitcher.animationIn(findViewById(R.id.content_frame),
                        getWindowManager());
                getIntent().removeExtra(BundleConstant.GO_TO_MAIN_FROM_CALENDAR);
            }
        }
    }

    private void isFastSearchResume() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Replaces the content with a new HomePageFragment once per
            // GO_TO_HOME_FROM_FAST_SEARCH extra.
            if (bundle.containsKey(BundleConstant.GO_TO_HOME_FROM_FAST_SEARCH) && StringUtils.hasLength(bundle.getString(BundleConstant.GO_TO_HOME_FROM_FAST_SEARCH))) {
                switchContent(new HomePageFragment());
                getIntent().removeExtra(BundleConstant.GO_TO_HOME_FROM_FAST_SEARCH);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // setIntent makes the new extras visible to the getIntent-based handlers below; the
            // my-bookings extra is handled by onResume, which follows onNewIntent.
            setIntent(intent);
            gotoDiscoverFragment();
            resumeMainWithAnimation();
            isFastSearchResume();
        }
    }

    private void settingUpSlidingMenu() {
        SlidingMenu sm = getSlidingMenu();
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        // Runs after the branch in onCreate, so this margin touch mode replaces the mode chosen
        // there; the menu then opens only by dragging from the edge.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // The behind view scrolls at a quarter of the content's speed and fades by 0.25 while the
        // menu opens.
        sm.setBehindScrollScale(0.25f);
        sm.setFadeDegree(0.25f);
    }


    private SlidingMenu.CanvasTransformer slideAnimation() {
        return (new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                // Moves the canvas down by height × (1 − f(percentOpen)): at 0 it sits one full
                // height lower, at 0.5 it is 12.5% of the height lower, at 1 it is in place.
                canvas.translate(0, canvas.getHeight() * (1 - interp.getInterpolation(percentOpen)));
            }
        });
    }

    public void switchContent(final Fragment fragment) {
        mContent = fragment;
        // The tag is the fragment's simple class name; the search action looks up
        // DiscoverChannelsFragment by that tag.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
                .commit();
        // Closes the menu 50 ms after the commit is queued, revealing the new content.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSlidingMenu().showContent();
            }
        }, 50);

    }

    public void actionbarCustomization() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated without a parent; the lookups below fill the view fields used by
        // setActionBarTitle and updateNotificationCounter.
        mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        customActionBarTitle = mCustomView.findViewById(R.id.title_text);
        customActionBarTitle.setTextColor(getResources().getColor(R.color.white));
        notifications = mCustomView.findViewById(R.id.image);
        calendar = mCustomView.findViewById(R.id.calendarIcon);
        text = mCustomView.findViewById(R.id.text);
        badgeText = mCustomView.findViewById(R.id.badgeText);
        customActionBarTitle.setText(R.string.home_title);
        menu = mCustomView.findViewById(R.id.drawer);
        menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The menu opens and the keyboard hides 200 ms after the tap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSlidingMenu().showMenu();
                        hideKeyboard();
                    }
                }, 200);
            }
        });
        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent notificationActivity = new Intent(getApplicationContext(), NotificationCenterActivity.class);
                startActivity(notificationActivity);
            }
        });
        search = mCustomView.findViewById(R.id.search);
        // setDisplayOptions replaces all options with DISPLAY_SHOW_CUSTOM, so only the custom view
        // is shown, without the default title or home icon.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(mCustomView);
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly; nothing
            // happens when no view has focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void setActionBarTitle(String title, boolean isHome, boolean isSetting, String firstMenuIndex, boolean searchVisible) {
        customActionBarTitle.setText(title);
        if (isHome) {// notifications center icon
            notifications.setVisibility(View.VISIBLE);
        } else {
            notifications.setVisibility(View.INVISIBLE);
        }

        // The notification icon, badge and calendar end up visible only when isSetting is true;
        // otherwise all three are hidden.
        if (isSetting) {
            notifications.setVisibility(View.VISIBLE);
            notifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent notificationActivity = new Intent(getApplicationContext(), NotificationCenterActivity.class);
                    startActivity(notificationActivity);
                }
            });
            String counter = SharedPreferenceUtil.getNotificationsCounter();
            // A non-empty counter shows the badge and updates the launcher badge; an empty one
            // leaves badgeText's visibility as it was.
            if (StringUtils.hasLength(counter)) {
                badgeText.setVisibility(View.VISIBLE);
                badgeText.setText(counter);
                BadgeUtils.setBadge(getApplicationContext(), Integer.parseInt(counter));
            }
            calendar.setVisibility(View.VISIBLE);
            calendar.setOnClickListener(view -> {
                animatedStartActivity();
            });
        } else {
            notifications.setVisibility(View.INVISIBLE);
            badgeText.setVisibility(View.INVISIBLE);
            calendar.setVisibility(View.INVISIBLE);
        }

        if (searchVisible) {
            search.setVisibility(View.VISIBLE);
            // clear the text when the right (clear) drawable is tapped
            search.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (search.getCompoundDrawables()[2] != null) {
                        if (event.getRawX() >= (search.getRight() - search.getPaddingRight() - search.getCompoundDrawables()[2].getBounds().width())) {
                            search.setText("");
                        }
                    }
                }
                return false;
            });
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text shows only the search icon; any text adds the clear icon on the
                    // right, which the touch listener above needs.
                    if (MainActivity.this.search.getText().toString().matches("")) {
                        MainActivity.this.search.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.search_icon, 0, 0, 0);
                    } else {
                        MainActivity.this.search.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.search_icon, 0, R.mipmap.clear, 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // run the channel search when the search action is pressed
            search.setOnEditorActionListener((v, actionId, event) -> {
                // Only IME_ACTION_SEARCH is consumed by returning true; other actions return false
                // for default handling. Location order: latest known fix, else stored default
                // coordinates, and a DiscoverChannelsFragment found under its tag replaces both
                // with its latitude, longitude and radius.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    int radius = ChannelManager.DEFAULT_RADIUS;
                    DalteriaLatLng latLng = locationManager.getLatestKnownLocation();
                    if (latLng == null) {
                        latLng = CompositionRoot.getDefaultCoordinatesStore(this).getDefaultCoordinates().getDalteriaLatLng();
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager.findFragmentByTag(DiscoverChannelsFragment.class.getSimpleName()) != null) {
                        DiscoverChannelsFragment fragment = (DiscoverChannelsFragment) fragmentManager.findFragmentByTag(DiscoverChannelsFragment.class.getSimpleName());
                        latLng = new DalteriaLatLng(fragment.latitude, fragment.longitude);
                        radius = fragment.radius;
                    }
                    String searchTerm = search.getText().toString();
                    // Final copies for the lambdas, since latLng and radius may be reassigned
                    // above.
                    final DalteriaLatLng latLngFinal = latLng;
                    final int radiusFinal = radius;
                    if (latLng != null) {
                        if (NetworkUtil.isOnline()) {
                            ChannelManager channelManager = CompositionRoot.getChannelManager(this);
                            // The dialog opens on subscribe and doFinally closes it after success,
                            // error or disposal. A PreconFailedException shows its dialog and
                            // stops; ChannelsNoContentException gives the no-results message, and
                            // any other error the server-error message, both under the no-results
                            // title.
                            cd().add(channelManager.searchChannels(null, latLng.getLatitude(), latLng.getLongitude(), radius, ChannelManager.DEFAULT_LIMIT, ChannelManager.DEFAULT_OFFSET, searchTerm)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnSubscribe(disposable -> {
                                        createProgressDialog(getString(R.string.searching));
                                    }).doFinally(() -> {
                                                dismissDialog();
                                            }
                                    )
                                    .subscribe(channels -> {
                                                OnSearchChannelsRequestSuccess(channels, searchTerm, latLngFinal, radiusFinal);
                                            }, throwable -> {
                                                dismissDialog();
                                                System.out.println("error");
                                                throwable.printStackTrace();
                                                if (throwable instanceof AppManager.PreconFailedException) {
                                                    ApiErrorUtils.showPreconFailedExceptionDialog(this);
                                                    return ;
                                                }
                                                String errorTitle = this.getString(R.string.title_alert_no_results);
                                                String errorMessage = this.getString(R.string.server_error_message);
                                                if (throwable instanceof ChannelManager.ChannelsNoContentException) {
                                                    errorMessage = this.getString(R.string.message_alert_no_results);
                                                }
                                                ShowAlertDescription(errorTitle, errorMessage);
                                            }
                                    )
                            );
                        } else {
                            // Offline, only a toast is shown and no request is made.
                            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Reached only when both the latest fix and the default coordinates are
                        // null and no DiscoverChannelsFragment is present.
                        ShowAlertDescription(getString(R.string.title_alert_no_location), getString(R.string.message_alert_no_location));
                    }
                    handled = true;
                }
                return handled;
            });
        } else {
            search.setVisibility(View.INVISIBLE);
        }
    }

    private void OnSearchChannelsRequestSuccess(List<Channel> channels, String searchString, DalteriaLatLng dalteriaLatLng, int radius) {
        // Coordinates, radius and term go as extras under literal keys; the channel list goes
        // through SingletonChannelClass instead of the intent.
        Intent searchIntent = new Intent(this, SearchResultsActivity.class);
        searchIntent.putExtra("latitude", dalteriaLatLng.getLatitude());
        searchIntent.putExtra("longitude", dalteriaLatLng.getLongitude());
        searchIntent.putExtra("radius", radius);
        searchIntent.putExtra("searchString", searchString);
        SingletonChannelClass.getInstance()
                .setData(channels);
        startActivity(searchIntent);
    }

    private void animatedStartActivity() {
        Intent channelSchedule = new Intent(getApplicationContext(), SearchInsertionActivity.class);
        // The system transition is turned off because ActivitySwitcher animates the content frame
        // out and is given startActivity as its callback; resumeMainWithAnimation plays the
        // matching entrance.
        channelSchedule.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ActivitySwitcher.animationOut(findViewById(R.id.content_frame),
                getWindowManager(),
                () -> startActivity(channelSchedule));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until switchContent has run; in that case onCreate adds a fresh
        // HomePageFragment on recreation.
        if (mContent != null) {
            getSupportFragmentManager().putFragment(outState, "mContent", mContent);
        }
    }

    private void createProgressDialog(String message) {
        // Each search creates a new dialog and overwrites the field.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void ShowAlertDescription(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons
        builder.setMessage(msg).setTitle(title);
        // One positive button that only dismisses the dialog.
        builder.setPositiveButton(R.string.positive_alert_dialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // At stored menu position 1 the default back handling runs and the activity finishes. At
        // any other position the position is reset with setHomeMenuPosition, the menu fragment
        // refreshed and a new HomePageFragment shown, so back returns home before leaving.
        if (SharedPreferenceUtil.getMenuPosition() == 1) {
            super.onBackPressed();
            finish();
        } else {
            SharedPreferenceUtil.setHomeMenuPosition();
            birdMenuFragment.onResume();
            switchContent(new HomePageFragment());
        }
    }
}
