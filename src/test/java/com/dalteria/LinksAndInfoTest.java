/*
 * Tests how share links are routed, the Info screen reached through the side menu, the drawer
 * adapters' icons, and the walkthrough. A link reaches the app either as data on the splash
 * screen's intent or as an extra on MainActivity. opened builds MainActivity with such an intent
 * and returns the first activity queued on the application. The 400dp-tall qualifier makes the
 * eight-row side menu taller than the screen, so openInfo has to scroll before the Info row has a
 * view. IDs in links are encrypted with the app's own CryptoHandler so the link parser can decrypt
 * them; app and waitUntil are inherited from BackendTest.
 */
package com.dalteria;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalteria.core.activity.SplashScreenActivity;
import com.dalteria.core.activity.WebViewActivity;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.activity.walkthrough.ScreenSlidePageFragment;
import com.dalteria.core.activity.walkthrough.WalkthroughActivity;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.encryption.CryptoHandler;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.dalteria.home.SlidingMenu.fragment.InfoFragment;
import com.dalteria.home.SlidingMenu.utils.CustomLoggedDrawerAdapter;
import com.dalteria.home.SlidingMenu.utils.DrawerItem;
import com.dalteria.home.SlidingMenu.utils.LogoAdapter;
import com.dalteria.home.SlidingMenu.utils.LogoItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Links into the app, the walkthrough and the Info screen, on a screen short enough that the side menu scrolls. */
@Config(qualifiers = "w360dp-h400dp")
public class LinksAndInfoTest extends BackendTest {

    /**
     * Prefix of every share link built in these tests; the encrypted channel or insertion IDs
     * follow it.
     */
    private static final String LINKS = "http://localhost:18080/share/";

    /**
     * Encrypts the decimal text of the ID, the form the link parser expects; e.g. enc(1) encrypts
     * the string "1".
     */
    private static String enc(int id) throws Exception {
        return new CryptoHandler().encrypt(String.valueOf(id));
    }

    /** Opens MainActivity as MainActivity is opened for a link, and returns what it starts, if anything. */
    private Intent opened(Intent main) {
        // Granted on every call, so a test can open a link without setting permissions first.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Idling runs the link handling MainActivity posted, before the started-activity queue is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Reads the application's queue rather than the activity's and consumes one entry; null
        // means the link started nothing.
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    /**
     * Puts the link in the extra MainActivity reads, skipping the splash screen.
     */
    private Intent openedByExtra(String link) {
        return opened(new Intent(app, MainActivity.class).putExtra("com.dalteria.dynamic.link", link));
    }

    @Test
    public void launchLinkOpensTheChannelAsGuestAndKeepsASignedInUsersToken() throws Exception {
        // setClass sends the VIEW intent straight to the splash screen instead of resolving it by
        // action, with the link as its data.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS + "channels/" + enc(1))).setClass(app, SplashScreenActivity.class);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, view).setup().get();
        // The splash screen starts MainActivity asynchronously. The test polls with peek, which
        // leaves the intent queued, and then takes it with get.
        waitUntil(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With no token stored, following the link signs in as guest and stores the guest token.
        assertEquals("guest-token-local", SharedPreferenceUtil.GetUserAccessToken());

        // The intent the splash screen built is handed to MainActivity, which opens channel 1's
        // detail with the decrypted ID "1" as an extra.
        Intent channel = opened(main);
        assertEquals(ChannelDetailActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("1", channel.getStringExtra("com.dalteria.channel.id"));
        // A plain channel link carries no store flag, unlike the /store form in the next test.
        assertFalse(channel.hasExtra("com.dalteria.go.to_store"));

        // Signed in, the link keeps the user's token.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "mario-token-local");
        // The same link is opened again with a user token stored; after this start the stored
        // token is unchanged.
        Activity signedIn = Robolectric.buildActivity(SplashScreenActivity.class, view).setup().get();
        waitUntil(() -> Shadows.shadowOf(signedIn).peekNextStartedActivity() != null);
        assertEquals("mario-token-local", SharedPreferenceUtil.GetUserAccessToken());
    }

    @Test
    public void storeMenuAndInsertionLinksOpenTheirScreens() throws Exception {
        // A /store suffix opens the channel detail with the store flag set.
        Intent store = openedByExtra(LINKS + "channels/" + enc(2) + "/store");
        assertEquals("2", store.getStringExtra("com.dalteria.channel.id"));
        assertTrue(store.getBooleanExtra("com.dalteria.go.to_store", false));

        // A digital-menu link for table 4 also opens the store, carrying a redirect URL to the
        // shop page for the same table number.
        Intent menu = openedByExtra(LINKS + "channels/" + enc(1) + "/digital-menu/table/4");
        assertEquals(ChannelDetailActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("com.dalteria.go.to_store", false));
        assertEquals("http://localhost:18080/shop/table/4", menu.getStringExtra("com.dalteria.redirect.url"));

        // An insertion link joins two encrypted IDs with a dot, the insertion (102) first and then
        // its channel (1).
        Intent insertion = openedByExtra(LINKS + "insertions/" + enc(102) + "." + enc(1));
        assertEquals(InsertionActivity.class.getName(), insertion.getComponent().getClassName());
        assertEquals("102", insertion.getStringExtra("com.dalteria.insertion.id"));
        assertEquals("1", insertion.getStringExtra("com.dalteria.channel.id"));
    }

    @Test
    public void malformedLinksOpenNothing() throws Exception {
        // A channel part that is not an encrypted ID, and an insertion link with no channel part
        // after a dot, both start nothing.
        assertNull(openedByExtra(LINKS + "channels/zz12"));
        assertNull(openedByExtra(LINKS + "insertions/" + enc(102)));
    }

    /** Home screen (as guest, or as the user of the token with the profile stored), side menu opened and scrolled to its end, row 7 (Info) tapped through its visible row. */
    private ListView openInfo(String token, boolean withProfile) {
        // The token decides guest or user mode. The profile is stored only for a user and is
        // fetched from the backend with that token.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", token);
        if (withProfile) {
            SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile", ObjectUtil.convertToString(
                    CompositionRoot.getUserManager(app).getProfile().blockingGet()));
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu fragment is added after an asynchronous step, so the test waits for it before
        // touching the action bar.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.menu_frame) != null);
        // The drawer button in the action bar's custom view opens the sliding menu.
        home.getActionBar().getCustomView().findViewById(R.id.drawer).performClick();
        ListView menu = ((BirdMenuFragment) home.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        // Waits until the menu is open, holds all eight rows and has laid out at least one row
        // view.
        waitUntil(() -> home.getSlidingMenu().isMenuShowing() && menu.getCount() == 8 && menu.getChildCount() > 0);
        // setSelection scrolls row 7 into view. On this short screen the first visible position
        // then moves past 0, which the next assertion checks.
        menu.setSelection(7);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.getFirstVisiblePosition() > 0);
        // A ListView's children are only its visible rows, so the child index is the position
        // minus the first visible position; e.g. with position 2 first visible, row 7 is child 5.
        View info = menu.getChildAt(7 - menu.getFirstVisiblePosition());
        // Passing the real row view lets the adapter mark that view activated.
        menu.performItemClick(info, 7, 7);
        assertTrue(info.isActivated());
        // Binding row 1 into the recycled Info view must reset its activated state, so a reused
        // view does not keep the highlight.
        assertFalse(menu.getAdapter().getView(1, info, menu).isActivated());
        waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof InfoFragment);
        // The list is looked up in the activity after InfoFragment has replaced the content frame.
        return home.findViewById(R.id.list);
    }

    /**
     * A null view triggers only the item click listener. Returns, and consumes, the next intent
     * started on the application, or null.
     */
    private Intent tap(ListView rows, int row) {
        rows.performItemClick(null, row, row);
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void infoShowsVersionAndOpensItsLinks() {
        // Info rows as these assertions show them: version, rate, feedback, share, three web
        // pages, and row 7 for the walkthrough.
        ListView rows = openInfo("mario-token-local", true);
        View version = rows.getAdapter().getView(0, null, rows);
        // Row 0 shows the app version in its value field; its view is built straight from the
        // adapter.
        assertEquals("1.0", ((TextView) version.findViewById(R.id.value)).getText().toString());

        // Row 1 opens the store page for the app's package.
        assertEquals("market://details?id=com.dalteria", tap(rows, 1).getDataString());
        // Row 2 builds a SENDTO email to the feedback address; the body contains the signed-in
        // username followed by a newline.
        Intent feedback = tap(rows, 2);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains(" mario\n"));
        // Row 3 shares text that ends with the site URL.
        assertTrue(tap(rows, 3).getStringExtra(Intent.EXTRA_TEXT).endsWith("http://localhost:18080/web/web_site"));
        List<String> pages = new ArrayList<>();
        // Rows 4 to 6 open WebViewActivity with the support, terms and privacy pages, in that
        // order.
        for (int row = 4; row <= 6; row++) {
            Intent page = tap(rows, row);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            pages.add(page.getStringExtra("WEBVIEW_URL"));
        }
        assertEquals(List.of("http://localhost:18080/web/support", "http://localhost:18080/web/terms",
                "http://localhost:18080/web/privacy_policy"), pages);
        // The terms page is opened as row 5 would open it, to check that its WebView loads the
        // URL.
        Activity terms = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("WEBVIEW_TITLE", "Terms").putExtra("WEBVIEW_URL", pages.get(1))).setup().get();
        WebView web = terms.findViewById(R.id.genericWebView);
        assertEquals(pages.get(1), Shadows.shadowOf(web).getLastLoadedUrl());
        // A mailto URL is not loaded in the page. The client hands it on as a SENDTO intent whose
        // address is the URI's scheme-specific part.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@mail.example");
        Intent mail = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("help@mail.example", mail.getData().getSchemeSpecificPart());

        // The logo image on the Info screen opens the site in a VIEW intent.
        rows.getRootView().findViewById(R.id.dalteriaImg).performClick();
        assertEquals("http://localhost:18080/web/web_site", Shadows.shadowOf(app).getNextStartedActivity().getDataString());

        // No email app: Send Feedback and Share say so.
        Shadows.shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // each of these taps takes the app's error path. The count of two means each row showed
        // exactly one toast and no earlier tap showed any.
        tap(rows, 2);
        tap(rows, 3);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void menuRowsShowTheirOwnIcons() {
        // A bare Activity gives the adapters a context and theme to inflate rows with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The logo row is built with a null parent; its image must come from the item's mipmap.
        View logo = new LogoAdapter(activity, R.layout.custom_spinner_item, List.of(new LogoItem(R.mipmap.logo_dalteria_side))).getView(0, null, null);
        assertNotNull(((ImageView) logo.findViewById(R.id.left_pic)).getDrawable());

        // Row 0 has a badge icon and row 1 has none.
        CustomLoggedDrawerAdapter menu = new CustomLoggedDrawerAdapter(activity, R.layout.custom_drawer_item, List.of(
                new DrawerItem("Chat", R.drawable.badge_circle_notification_to_read), new DrawerItem("Mario", null)), 1);
        // Row 0's view is reused to bind row 1, so the right-hand drawable left by the badge must
        // be cleared. Index 2 of getCompoundDrawables is the right one.
        View row = menu.getView(0, null, null);
        menu.getView(1, row, null);
        assertNull(((TextView) row.findViewById(R.id.drawer_itemName)).getCompoundDrawables()[2]);
    }

    @Test
    public void walkthroughHasThreeSlidesAndFromInfoOnlyTheSlidesAndBack() {
        // A first-run walkthrough has three pages and one dot per page.
        WalkthroughActivity first = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        ViewPager pager = first.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) first.findViewById(R.id.SliderDots)).getChildCount());
        // Moving to page 2 and idling makes the pager create that page's fragment.
        pager.setCurrentItem(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The cast inside the filter expects every fragment of the activity to be a slide page.
        // The third page's title must equal the intro_3 string rendered from HTML.
        ScreenSlidePageFragment third = (ScreenSlidePageFragment) first.getSupportFragmentManager().getFragments().stream()
                .filter(f -> ((ScreenSlidePageFragment) f).getPageNumber() == 2).findFirst().get();
        assertEquals(Html.fromHtml(app.getString(R.string.intro_3)).toString(),
                ((TextView) third.getView().findViewById(R.id.title)).getText().toString());

        // Row 7 on the Info screen, opened as guest, replays the walkthrough with FROM_INFO set.
        Intent fromInfo = tap(openInfo("guest-token-local", false), 7);
        assertTrue(fromInfo.getBooleanExtra("FROM_INFO", false));
        Activity replay = Robolectric.buildActivity(WalkthroughActivity.class, fromInfo).setup().get();
        // When opened from Info, the sign-up and login controls are gone while the three slides
        // stay.
        assertEquals(View.GONE, replay.findViewById(R.id.without_registration).getVisibility());
        assertEquals(View.GONE, replay.findViewById(R.id.btn_registration).getVisibility());
        assertEquals(View.GONE, replay.findViewById(R.id.social_login).getVisibility());
        assertEquals(3, ((ViewPager) replay.findViewById(R.id.viewPager)).getAdapter().getCount());
        // The action bar's drawer button then finishes the walkthrough to go back.
        replay.getActionBar().getCustomView().findViewById(R.id.drawer).performClick();
        assertTrue(replay.isFinishing());
    }
}
