/*
 * Drives the channel profile screen against the local backend: details, tabs, mini map, follow and
 * settings, sharing, booking, store and menu web views, and route drawing. Each test caches a
 * token through signIn, opens the screen with open or Robolectric, and waits on the UI with
 * waitUntil. Helpers read views, drawables, the map's layers and web view addresses. token builds
 * the _mba query value that the web pages are expected to carry. Native graphics mode is on so
 * that the map pin's bitmap has real pixels.
 */
package com.dalteria.core.activity.channel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.activity.MapsActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.apiRequests.googleDirections.LoadGoogleDirectionsManager;
import com.dalteria.core.apiRequests.googleDirections.callbacks.LoadGoogleDirectionsManagerCallback;
import com.dalteria.core.dialog.LoginDialog;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.fragment.WebViewFragment;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.encryption.CryptoHandler;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Channel profile through ChannelDetailActivity and the screens it opens; native graphics, so the map pin is drawn. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelDetailActivityTest extends BackendTest {

    /**
     * Kept so a test can later pause the same detail activity and deliver a new intent to it.
     */
    private ActivityController<ChannelDetailActivity> controller;

    /**
     * Unsetting the client provider makes the next request build a client with the new token.
     * Tokens starting with "guest" skip the profile fetch, as no profile is cached for them.
     */
    private void signIn(String token) {
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", token);
        CompositionRoot.unsetAuthenticatedClientProvider();
        if (!token.startsWith("guest")) {
            SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile", ObjectUtil.convertToString(
                    CompositionRoot.getUserManager(app).getProfile().blockingGet()));
        }
    }

    /**
     * Waits until the related request has ended either way: the list gets an adapter, or the
     * related text view becomes visible.
     */
    private ChannelDetailActivity open(Intent intent) {
        controller = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup();
        ChannelDetailActivity activity = controller.get();
        ListView related = activity.findViewById(R.id.related_list);
        waitUntil(() -> related.getAdapter() != null || activity.findViewById(R.id.relatedChannelTxt).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * The channel id travels as a String extra.
     */
    private ChannelDetailActivity open(int channelId) {
        return open(new Intent(app, ChannelDetailActivity.class).putExtra("com.dalteria.channel.id", String.valueOf(channelId)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View actionBar(Activity a, int id) {
        return a.getActionBar().getCustomView().findViewById(id);
    }

    /**
     * Gives the resource id the drawable was created from; this works only for drawables built
     * from a resource.
     */
    private static int imageRes(View image) {
        return Shadows.shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a fresh row view with getView and passes the position as both position and id.
     */
    private static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The map stand-in's markers or polylines (package-private, read by reflection). */
    private static List<?> layer(MapView view, String name) {
        // Reads MapView's private "map" field and calls the named no-argument method on it, such
        // as "markers" or "polylines". Any reflection failure becomes an AssertionError, so the
        // test fails rather than erroring.
        try {
            Field field = MapView.class.getDeclaredField("map");
            field.setAccessible(true);
            Object map = field.get(view);
            Method method = map.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            return (List<?>) method.invoke(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void tap(View view, float x, float y) {
        // Down and up land on the same point 50 ms apart, so the view sees a short tap rather than
        // a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String token(String token) {
        // Base64 of "at=" plus the token, with no line breaks, then URI-encoded so '=' and '+'
        // survive as the _mba query value.
        return Uri.encode(Base64.encodeToString(("at=" + token).getBytes(), Base64.NO_WRAP));
    }

    /** The web view fragment once it is in the container, and the address its WebView loaded. */
    private static WebViewFragment webView(FragmentActivity activity, int container) {
        // The fragment transaction may commit later, so the method waits until the container
        // really holds a WebViewFragment.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(container) instanceof WebViewFragment);
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static String loadedUrl(Fragment fragment) {
        // The last URL passed to loadUrl on the fragment's web_view.
        return Shadows.shadowOf((WebView) fragment.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void profileShowsChannelDetailsTabsAndMap() {
        signIn("mario-token-local");
        ChannelDetailActivity activity = open(1);
        assertEquals("Caffe Brera", text(activity, R.id.channelName));
        assertEquals("Via Brera 12, 20121 Milano", text(activity, R.id.channelFullAddress));
        assertEquals("Coffee bar and bistro in Brera: breakfast, lunch and aperitivo.", text(activity, R.id.description));
        assertFalse(text(activity, R.id.channelMainCategory).isEmpty());
        // The channel's backend data has three contacts and three opening rules; the first rule
        // shows two time ranges.
        assertEquals(3, ((ListView) activity.findViewById(R.id.contacts)).getAdapter().getCount());
        ListView rules = activity.findViewById(R.id.openingRules);
        assertEquals(3, rules.getAdapter().getCount());
        TextView firstRule = rules.getAdapter().getView(0, null, rules).findViewById(R.id.ui_opening_rule_hours);
        assertTrue(firstRule.getText().toString().contains("07:00-14:30, 17:00-21:00"));

        // News tab: the published insertions; a row opens the insertion screen.
        activity.findViewById(R.id.news_btn).performClick();
        ListView news = activity.findViewById(R.id.news_list);
        // The news list gets its adapter only after the tab's request returns.
        waitUntil(() -> news.getAdapter() != null);
        assertEquals(2, news.getAdapter().getCount());
        // Row 1 is the channel's second insertion, id 102.
        clickRow(news, 1);
        Intent insertion = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(InsertionActivity.class.getName(), insertion.getComponent().getClassName());
        assertEquals("102", insertion.getStringExtra("com.dalteria.insertion.id"));

        // Mini map: the channel's pin, and a tap beside it opens the channel map.
        MapView map = activity.findViewById(R.id.map);
        // Markers are added asynchronously once the channel's position is known.
        waitUntil(() -> !map.getMarkers().isEmpty());
        // The pin is drawn at its own size: the bitmap's centre is opaque.
        Bitmap pin = map.getMarkers().get(0).getIcon().getBitmap();
        // Full alpha at the centre shows that the pin bitmap was actually drawn, which needs the
        // native graphics mode.
        assertEquals(255, Color.alpha(pin.getPixel(pin.getWidth() / 2, pin.getHeight() / 2)));
        // (5, 5) on the map's first child is away from the centred pin, so the tap hits the map
        // itself.
        tap(map.getChildAt(0), 5, 5);
        Intent maps = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());

        // Related tab: the linked channel opens as a new profile and this one closes.
        activity.findViewById(R.id.related_btn).performClick();
        clickRow(activity.findViewById(R.id.related_list), 0);
        assertEquals("5", Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("com.dalteria.channel.id"));
        // After starting the related channel's profile, the screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guestIsAskedToSignInAndFollowsOnceSignedInFromThePrompt() {
        signIn("guest-token-local");
        ChannelDetailActivity activity = open(2);
        View follow = activity.findViewById(R.id.btn_follow);
        // A guest starts with the unfollowed icon.
        assertEquals(R.mipmap.follow_btn, imageRes(follow));
        activity.findViewById(R.id.btn_booking).performClick();
        // A guest's follow tap shows the LoginDialogFragment prompt instead of following.
        follow.performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment") != null);

        // Signed in from the prompt, the open screen's requests carry the new token.
        LoginDialog prompt = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment");
        // The prompt's login button signs in; the test waits until the dialog fragment is removed.
        prompt.getDialog().findViewById(R.id.tw_custom_login_button).performClick();
        waitUntil(() -> !prompt.isAdded());
        // With the new token the follow succeeds, and the settings icon (calendarIcon) becomes
        // visible only once the channel is followed.
        follow.performClick();
        View settings = actionBar(activity, R.id.calendarIcon);
        waitUntil(() -> settings.getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.following_btn, imageRes(follow));
        // My channels reads the followed channels from the backend.
        List<Channel> mine = CompositionRoot.getChannelManager(app).getMyChannels().blockingGet();
        assertTrue(mine.stream().anyMatch(c -> c.getId() == 2));
        // The settings screen gets the new subscription id.
        settings.performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("com.dalteria.subscription.channel.id"));
    }

    @Test
    public void settingsStorePushChoiceAndUnfollowReturnsToProfile() {
        signIn("mario-token-local");
        ChannelDetailActivity detail = open(4);
        actionBar(detail, R.id.calendarIcon).performClick();
        Intent intent = Shadows.shadowOf(detail).getNextStartedActivity();
        // For channel 4 the backend's subscription id is 1002, passed to the settings screen as a
        // String extra.
        assertEquals("1002", intent.getStringExtra("com.dalteria.subscription.channel.id"));

        ChannelSettingsActivity settings = Robolectric.buildActivity(ChannelSettingsActivity.class, intent).setup().get();
        Switch push = settings.findViewById(R.id.channelNotification);
        // The switch starts from the stored "False"; the click must store "True" as the first
        // preference value.
        waitUntil(() -> !push.isChecked());   // stored as False for channel 4
        push.performClick();
        waitUntil(() -> "True".equals(CompositionRoot.getChannelManager(app).getChannelPreferences(4).blockingGet().get(0).getValue()));

        settings.findViewById(R.id.unfollowImg).performClick();
        // Unfollowing finishes the settings screen and starts an intent with the unfollow extra
        // set to "YES".
        waitUntil(settings::isFinishing);
        Intent back = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals("YES", back.getStringExtra("com.dalteria.channel.unfollow"));
        assertTrue(CompositionRoot.getChannelManager(app).getMyChannels().blockingGet().stream().noneMatch(c -> c.getId() == 4));

        // Delivering that intent to the same detail activity resets the follow icon and hides the
        // settings icon.
        controller.pause().newIntent(back).resume();
        assertEquals(R.mipmap.follow_btn, imageRes(detail.findViewById(R.id.btn_follow)));
        assertEquals(View.GONE, actionBar(detail, R.id.calendarIcon).getVisibility());
    }

    @Test
    public void settingsOfflineShowTheToast() {
        signIn("mario-token-local");
        Intent intent = new Intent(app, ChannelSettingsActivity.class).putExtra("com.dalteria.channel.id", "1")
                .putExtra("com.dalteria.subscription.channel.id", "1001");
        ChannelSettingsActivity settings = Robolectric.buildActivity(ChannelSettingsActivity.class, intent).setup().get();
        waitUntil(() -> true);
        // A null active network makes connectivity report offline, so the switch click shows the
        // no-internet toast.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settings.findViewById(R.id.channelNotification).performClick();
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheEncryptedLinkOrReportsAMissingApp() throws Exception {
        signIn("mario-token-local");
        ChannelDetailActivity activity = open(1);
        actionBar(activity, R.id.image).performClick();
        AdapterView<?> apps = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // Row 0's app is not installed in the test environment, so an alert reports the share
        // error.
        clickRow(apps, 0);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(error).getMessage().toString().contains(app.getString(R.string.share_error_message)));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing a package under that name lets row 3 share through it; the sent intent is
        // restricted to that package.
        Shadows.shadowOf(app.getPackageManager()).installPackage(whatsapp);
        clickRow(apps, 3);
        Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // Expected link: the share base URL, "channels/", the encrypted channel id and a trailing
        // slash, at the end of the shared text.
        String link = app.getString(R.string.base_url_share) + "channels/" + new CryptoHandler().encrypt("1") + "/";
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void bookingCompletesTheProfileWithThePersonalCodeThenOpensTheBookingPage() {
        signIn("luca-token-local");
        ChannelDetailActivity activity = open(1);
        activity.findViewById(R.id.btn_booking).performClick();
        View sheet = activity.findViewById(R.id.bottom_sheet);
        waitUntil(() -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED);
        // This user's profile already has a first name; only the missing fields are shown, so
        // firstname is absent.
        assertNull(sheet.findViewById(R.id.firstname));   // only the missing fields are asked
        ((EditText) sheet.findViewById(R.id.lastname)).setText("Neri");
        ((EditText) sheet.findViewById(R.id.email)).setText("mario.rossi@mail.example");
        sheet.findViewById(R.id.confirm).performClick();
        // An email that belongs to another account is refused with a toast, and the sheet stays
        // open.
        waitUntil(() -> app.getString(R.string.email_already_registered).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) sheet.findViewById(R.id.email)).setText("luca@mail.example");
        // A free email moves on to the personal code sheet; a wrong code gives the invalid toast,
        // and the second code is accepted.
        sheet.findViewById(R.id.confirm).performClick();
        View codeSheet = activity.findViewById(R.id.confirm_email_bottom_sheet);
        waitUntil(() -> BottomSheetBehavior.from(codeSheet).getState() == BottomSheetBehavior.STATE_EXPANDED);
        EditText code = codeSheet.findViewById(R.id.personal_code);
        code.setText("0000");
        codeSheet.findViewById(R.id.confirm).performClick();
        waitUntil(() -> app.getString(R.string.personal_code_invalid).equals(ShadowToast.getTextOfLatestToast()));
        code.setText("2468");
        codeSheet.findViewById(R.id.confirm).performClick();

        // After the code is accepted, the booking page opens in the info container, and the cached
        // profile carries the new email.
        WebViewFragment booking = webView(activity, R.id.container_info_channel);
        assertEquals("luca@mail.example", SharedPreferenceUtil.GetCurrentUserProfile().getEmail());
        assertEquals("http://localhost:18080/shop/booking/1?_mba=" + token("luca-token-local"),
                loadedUrl(booking));
    }

    @Test
    public void storeOpensItsWebViewWhileBookingNeedsTheChannelToEnableIt() throws Exception {
        signIn("mario-token-local");
        ChannelDetailActivity activity = open(2);
        // Channel 2 has booking disabled, so a dialog titled booking_not_available appears instead
        // of a page.
        activity.findViewById(R.id.btn_booking).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals(app.getString(R.string.booking_not_available), title.getText().toString());
        activity.findViewById(R.id.btn_store).performClick();
        WebViewFragment store = webView(activity, R.id.container_for_store);
        assertEquals("http://localhost:18080/shop/store/2?_mba=" + token("mario-token-local"), loadedUrl(store));
        // The store uses its own container, so the info container stays empty.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_info_channel));
        // The store page's bridge thread shows the cart, then hides it: views change on the UI thread.
        View cart = actionBar(activity, R.id.cartIcon);
        // showCartIcon is called from another thread; get() only waits for the call to return,
        // while the view change is posted to the UI thread.
        Executors.newSingleThreadExecutor().submit(() -> activity.showCartIcon(null, true, 2, null)).get();
        waitUntil(() -> cart.getVisibility() == View.VISIBLE);
        Executors.newSingleThreadExecutor().submit(() -> activity.showCartIcon(null, false, 0, null)).get();
        // Right after the call the icon is still visible, because the hide has been posted but not
        // run.
        assertEquals(View.VISIBLE, cart.getVisibility());
        waitUntil(() -> cart.getVisibility() == View.INVISIBLE);

        // A new window's page shows in the view; a page elsewhere gets no token, on back nor on sign-in.
        WebView web = store.getView().findViewById(R.id.web_view);
        // The transport carries the new WebView that onCreateWindow creates for a page opened in a
        // new window.
        WebView.WebViewTransport window = web.new WebViewTransport();
        Shadows.shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(), 0, window));
        // The new window's client is handed a page on another host. The final assertion shows the
        // store view loaded it as given, with no token added.
        Shadows.shadowOf(window.getWebView()).getWebViewClient().shouldOverrideUrlLoading(window.getWebView(), "http://other.example/b?_mba=1");
        store.goBack();
        new WebViewFragment.AnalyticsWebInterface(activity, activity, null, web, null).goToLogin();
        // Runs the work posted by goBack and goToLogin before the address is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://other.example/b?_mba=1", loadedUrl(store));
    }

    @Test
    public void digitalMenuLinkOpensTheStoreWebViewWithItsRedirect() {
        signIn("mario-token-local");
        // Opening straight to the store with a redirect loads the channel's menu base page with
        // the token; the redirect is kept as a fragment argument.
        ChannelDetailActivity activity = open(new Intent(app, ChannelDetailActivity.class)
                .putExtra("com.dalteria.channel.id", "1").putExtra("com.dalteria.go.to_store", true)
                .putExtra("com.dalteria.redirect.url", "http://localhost:18080/shop/menu/1/dessert"));
        WebViewFragment store = webView(activity, R.id.container_for_store);
        assertEquals("http://localhost:18080/shop/menu/1?_mba=" + token("mario-token-local"), loadedUrl(store));
        assertEquals("http://localhost:18080/shop/menu/1/dessert", store.getArguments().getString("com.dalteria.redirect.url"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_for_store).getVisibility());
    }

    @Test
    public void sideMenuMyBookingsOpensTheShopBookingsPage() {
        signIn("mario-token-local");
        // The controller is kept so the activity can be recreated, as on rotation.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = rotated.get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof BirdMenuFragment);
        ListView menu = ((BirdMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        actionBar(main, R.id.drawer).performClick();
        // The menu needs at least five rows, because the My bookings entry is row 4.
        waitUntil(() -> menu.getChildCount() > 4);
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        assertEquals("http://localhost:18080/shop/my-account/bookings?_mba=" + token("mario-token-local"),
                loadedUrl(webView(main, R.id.content_frame)));
        // A cart update from a bridge without a web view comes before recreation; the bookings
        // fragment must survive recreation in content_frame.
        new WebViewFragment.AnalyticsWebInterface(main, main, null, null, null).showCartIcon(true, 1, null);
        rotated.recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rotated.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebViewFragment);

        // The "my_bookings" extra opens the same bookings page directly on launch.
        MainActivity fromExtra = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("com.dalteria.my.bookings", "my_bookings")).setup().get();
        assertEquals("http://localhost:18080/shop/my-account/bookings?_mba=" + token("mario-token-local"),
                loadedUrl(webView(fromExtra, R.id.content_frame)));
    }

    @Test
    public void mapDrawsTheWalkingRouteWhenNearAndTheDrivingRouteOnRequest() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("mario-token-local");
        Channel channel = CompositionRoot.getChannelManager(app).getChannelDetail(1).blockingGet();
        // Two device fixes: the first, with longitude below 9.2, counts as near the channel and
        // the second as far.
        for (double[] where : new double[][]{{45.4730, 9.1890}, {45.4400, 9.2300}}) {
            // The device's fix (near, then far) is known before the map opens.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(where[0]);
            fix.setLongitude(where[1]);
            fix.setTime(System.currentTimeMillis());
            // The fix is simulated before MapsActivity starts, so the map knows the device's
            // position when it opens.
            Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            Intent intent = new Intent(app, MapsActivity.class).putExtra("com.dalteria.channel.object", channel);
            MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
            MapView map = maps.findViewById(R.id.map);
            waitUntil(() -> layer(map, "markers").size() > 0);
            assertEquals(1, layer(map, "markers").size());
            View route = actionBar(maps, R.id.image);
            // Near, the walking route is drawn at once; far, the route button appears and no
            // polyline exists until it is clicked.
            boolean near = where[1] < 9.2;
            if (!near) {
                waitUntil(() -> route.getVisibility() == View.VISIBLE);
                assertTrue(layer(map, "polylines").isEmpty());
                route.performClick();
            }
            waitUntil(() -> !layer(map, "polylines").isEmpty());
            // The route runs from the device's fix to the channel: the first point's latitude
            // matches the fix and the last point's matches the channel's, within 1e-4.
            List<?> points = ((com.google.android.gms.maps.model.Polyline) layer(map, "polylines").get(0)).getPoints();
            assertEquals(where[0], ((com.google.android.gms.maps.model.LatLng) points.get(0)).latitude, 1e-4);
            assertEquals(channel.getLatitude(), ((com.google.android.gms.maps.model.LatLng) points.get(points.size() - 1)).latitude, 1e-4);
        }
    }

    /** A directions request that fails (no route, or not JSON) reports one failure, on the main thread. */
    @Test
    public void failedDirectionsReportOneFailureOnTheMainThread() {
        // "nothing" yields no route and "web/page" returns a non-JSON page; each must produce
        // exactly one failure callback.
        for (String path : new String[]{"nothing", "web/page"}) {
            List<Thread> failures = new ArrayList<>();
            new LoadGoogleDirectionsManager(app, "http://localhost:18080/" + path, new LoadGoogleDirectionsManagerCallback() {
                public void OnLoadGoogleDirectionsSuccess(PolylineOptions options) {
                }

                public void OnLoadGoogleDirectionsFailure() {
                    failures.add(Thread.currentThread());
                }

                public void OnLoadGoogleDirectionsNoPoints() {
                }

                public void OnLoadGoogleDirectionsError(String error) {
                }
            });
            waitUntil(() -> !failures.isEmpty());
            // Comparing the whole list to a single main-thread entry checks the count of failures
            // and the calling thread in one step.
            assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), failures);
        }
    }
}
