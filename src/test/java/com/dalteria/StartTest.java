/*
 * Tests the app's first screens against the local backend: which activity the splash screen starts
 * for a new, guest or logged-in user, and the dialogs shown when the backend is unreachable or
 * asks for an upgrade. Helpers wait for the next started intent, read the side-menu titles by
 * binding each adapter row, and find and click the latest alert dialog, idling the main looper so
 * the click's listener runs. Tests that build two activities reset ShadowAlertDialog between them,
 * so dialog returns the second activity's own dialog. Backend behaviour is switched through
 * BackendServer's settings or by stopping the server.
 */
package com.dalteria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.SplashScreenActivity;
import com.dalteria.core.activity.walkthrough.WalkthroughActivity;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.backgroundService.LocationSettingsChangedBroadcastReceiver;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.application_lifecycle.MyLifecycleHandler;
import com.dalteria.home.HomePageFragment;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: launcher → walkthrough, guest → home, logged in → home; the backend
 * unreachable or asking for an upgrade at start, and a 412 on another screen.
 */
public class StartTest extends BackendTest {

    /** Waits until the activity starts another one and returns that intent. */
    private static Intent nextStarted(Activity activity) {
        // peek leaves the intent queued while polling, and get then removes it, so the intent is
        // consumed only once it exists.
        ShadowActivity shadow = Shadows.shadowOf(activity);
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /**
     * The intent must be explicit; with a null component this call throws.
     */
    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Side-menu rows as the user reads them (the header row has no title). */
    private static List<String> menuRows(FragmentActivity activity) {
        BirdMenuFragment menu = (BirdMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the header row, so the list has one entry fewer than the adapter
        // count.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            // Each row is bound fresh from the adapter with no recycled view, so rows off screen
            // are read too.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.drawerTitle);
            rows.add(title.getText().toString());
        }
        return rows;
    }

    @Test
    public void newUserLaunchReachesTheWalkthrough() {
        // setup runs the full start. The checks below confirm application-level setup done by the
        // time the splash screen is up.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The application has joined its parts on start.
        assertNotNull(TwitterCore.getInstance());
        // The splash activity is resumed after setup, so the lifecycle handler reports the app in
        // the foreground.
        assertTrue(MyLifecycleHandler.isApplicationInForeground());
        // The location-settings receiver must already be registered on the application.
        assertTrue(Shadows.shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof LocationSettingsChangedBroadcastReceiver));

        // With no token stored, the splash screen starts the walkthrough, finishes itself and
        // leaves no user logged in.
        assertEquals(WalkthroughActivity.class.getName(), target(nextStarted(splash)));
        assertTrue(splash.isFinishing());
        assertFalse(SharedPreferenceUtil.isUserLogged());
    }

    @Test
    public void guestReachesHomeWithTheSideMenu() {
        Activity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        // Continuing without registration signs in as guest, stores the guest token and starts
        // MainActivity.
        walkthrough.findViewById(R.id.without_registration).performClick();
        Intent main = nextStarted(walkthrough);
        assertEquals(MainActivity.class.getName(), target(main));
        assertEquals("guest-token-local", SharedPreferenceUtil.GetUserAccessToken());
        assertTrue(SharedPreferenceUtil.isGuestUser());

        // The intent the walkthrough built is replayed on MainActivity, so any extras it set are
        // kept.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The side-menu fragment arrives after an asynchronous load; once it is there, the content
        // frame must hold the home page.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.menu_frame) != null);
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(content instanceof HomePageFragment);
        // Without a location the feed loads around the default place and lists its insertions.
        ListView feed = home.findViewById(R.id.insertionListView);
        // A count over two with an Insertion at position 1 means the feed response has been bound;
        // position 0 is not checked.
        waitUntil(() -> feed.getAdapter().getCount() > 2 && feed.getAdapter().getItem(1) instanceof Insertion);
        // Seven titled rows for a guest, header excluded, in menu order.
        assertEquals(Arrays.asList("Home", "Discover channels", "My channels", "My bookings", "Chat", "Sign up or log in", "Info"),
                menuRows(home));
    }

    @Test
    public void loggedInLaunchGoesStraightToHome() {
        // A user token and the matching profile are stored as a login would store them, so the
        // splash screen sees a logged-in user.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "mario-token-local");
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile", ObjectUtil.convertToString(
                CompositionRoot.getUserManager(app).getProfile().blockingGet()));
        // A phone that ran this version before: no first-run clean-up.
        SharedPreferenceUtil.needToUpdateSharedPreferences();

        // The splash screen goes straight to MainActivity, and the stored token and profile
        // survive the start.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), target(nextStarted(splash)));
        assertEquals("mario-token-local", SharedPreferenceUtil.GetUserAccessToken());
        assertEquals("mario", SharedPreferenceUtil.GetCurrentUserProfile().getUsername());
    }

    /** The open alert dialog, once one shows. */
    private static AlertDialog dialog() {
        // Polls for a dialog that is both the latest one created and currently showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        // The button click posts the dialog's listener to the main looper, so idle runs it before
        // the caller checks the result.
        dialog.getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        // Reads the message the shadow recorded from setMessage.
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void backendDownAtStartOffersRetryAndClose() {
        // Stopped before any activity, so the first request at start fails. The finally block
        // starts it again even when an assertion fails, so later tests find it up.
        BackendServer.stop();
        try {
            Activity closed = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            AlertDialog error = dialog();
            assertEquals(app.getString(R.string.server_error_message), message(error));
            // The negative button closes: the splash screen finishes.
            click(error, AlertDialog.BUTTON_NEGATIVE);
            assertTrue(closed.isFinishing());

            // reset clears the remembered latest dialog, so dialog waits for the second splash
            // screen's own dialog.
            ShadowAlertDialog.reset();
            Activity retried = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            error = dialog();
            // The backend is back before Retry is pressed, so the retried start reaches the
            // walkthrough as it does for a new user.
            BackendServer.start();
            click(error, AlertDialog.BUTTON_POSITIVE);
            assertEquals(WalkthroughActivity.class.getName(), target(nextStarted(retried)));
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void upgradeAskedAtStartOpensTheStoreOrCloses() {
        // Setting forceUpgrade in the backend's settings makes the start check answer with an
        // upgrade request, shown as the upgrade dialog.
        BackendServer.state().settings().addProperty("forceUpgrade", true);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog upgrade = dialog();
        assertEquals(app.getString(R.string.upgrade_app_message), message(upgrade));
        // Upgrade opens the store page and leaves the splash screen running, unlike Close.
        click(upgrade, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.dalteria", nextStarted(splash).getDataString());
        assertFalse(splash.isFinishing());

        ShadowAlertDialog.reset();
        // A second splash screen with the same setting: its Close button finishes it.
        Activity other = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    @Test
    public void preconditionFailedElsewhereShowsTheUpgradeDialog() {
        // The guest token lets MainActivity make requests without the splash screen. With
        // forceUpgrade set, those requests fail with a 412, and the same upgrade dialog appears.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "guest-token-local");
        BackendServer.state().settings().addProperty("forceUpgrade", true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog precondition = dialog();
        assertEquals(app.getString(R.string.upgrade_app_message), message(precondition));
        click(precondition, AlertDialog.BUTTON_POSITIVE);
        // Upgrade from this dialog starts the store page from MainActivity itself.
        assertEquals("market://details?id=com.dalteria", nextStarted(home).getDataString());
    }
}
