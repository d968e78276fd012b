/*
 * Drives the guest sign-in paths through Robolectric: guestMain stores a guest token and starts
 * MainActivity, and openDialogFromMenu opens the LoginDialog from the side menu. The tests then
 * click buttons in that dialog or in a fresh WalkthroughActivity and check what ends up stored.
 * They check the stored profile and token in SharedPreferenceUtil and the user that
 * BackendServer.state() maps the token to. next takes the intent an activity started and checks
 * its target class, and the inherited waitUntil holds each test until asynchronous sign-in work
 * has shown its effect.
 */
package com.dalteria.core.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dalteria.BackendTest;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.LoginActivity;
import com.dalteria.core.activity.RegistrationActivity;
import com.dalteria.core.activity.walkthrough.WalkthroughActivity;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in dialog for guests, login from the dialog, Facebook and Twitter from the
 * Walkthrough and from the dialog. A phone-sized screen, so that the whole side menu is laid out.
 */
@Config(qualifiers = "w360dp-h780dp")
public class SignInTest extends BackendTest {

    @Test
    public void guestMenuOpensTheDialogAndItsLoginClosesBackToIt() {
        ActivityController<MainActivity> controller = guestMain();
        LoginDialog dialog = openDialogFromMenu(controller.get());
        // The registration button is clicked first; the same dialog is then reused for the login
        // button, so each click's started intent is read right after it.
        dialog.getDialog().findViewById(R.id.btn_registration).performClick();
        Intent registration = next(controller.get(), RegistrationActivity.class);
        assertTrue(registration.getBooleanExtra("com.dalteria.from.login_dialog", false));
        dialog.getDialog().findViewById(R.id.btn_login).performClick();
        Intent intent = next(controller.get(), LoginActivity.class);
        assertTrue(intent.getBooleanExtra("com.dalteria.from.login_dialog", false));

        // LoginActivity is built from the intent the dialog started, so it sees the from-dialog
        // extra; with that extra the test expects it to finish with RESULT_OK and start nothing
        // further.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.sc_login_username_email)).setText("mario");
        ((EditText) login.findViewById(R.id.sc_login_password)).setText("password1");
        login.findViewById(R.id.sc_login_button).performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("mario", SharedPreferenceUtil.GetCurrentUserProfile().getUsername());
        // The pause and resume lets MainActivity react to the finished login; the dialog must then
        // no longer be added.
        controller.pause().resume();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void facebookFromWalkthroughRegistersFirstThenLogsStraightIn() {
        // Runs twice: the first run registers the Facebook account, and after preferences are
        // cleared the second must log straight into the same backend user id instead of creating
        // another.
        int userId = socialFromWalkthrough(R.id.fb_custom_login_button);
        assertEquals("fb.local@localhost", BackendServer.state().user("fb.local@localhost").get("email").getAsString());
        assertEquals("FB", SharedPreferenceUtil.GetCurrentUserProfile().getType());
        SharedPreferenceUtil.cleanSharedPreferences();
        assertEquals(userId, socialFromWalkthrough(R.id.fb_custom_login_button));
    }

    @Test
    public void twitterFromWalkthroughRegistersFirstThenLogsStraightIn() {
        int userId = socialFromWalkthrough(R.id.tw_custom_login_button);
        assertEquals("TW", SharedPreferenceUtil.GetCurrentUserProfile().getType());
        assertEquals("tw_local_user", SharedPreferenceUtil.GetCurrentUserProfile().getUsername());
        SharedPreferenceUtil.cleanSharedPreferences();
        assertEquals(userId, socialFromWalkthrough(R.id.tw_custom_login_button));
    }

    @Test
    public void facebookAndTwitterFromTheDialogSignInAndDismissIt() {
        // Each pass starts its own guest MainActivity and clears preferences at the end, so the
        // Twitter pass begins as a guest again.
        for (int button : new int[] {R.id.fb_custom_login_button, R.id.tw_custom_login_button}) {
            ActivityController<MainActivity> controller = guestMain();
            LoginDialog dialog = openDialogFromMenu(controller.get());
            dialog.getDialog().findViewById(button).performClick();
            // The dialog removing itself marks a completed sign-in; the stored token must then
            // resolve to a backend user.
            waitUntil(() -> !dialog.isAdded());
            assertTrue(SharedPreferenceUtil.isSocialUser());
            assertNotNull(BackendServer.state().userIdForToken(SharedPreferenceUtil.GetUserAccessToken()));
            SharedPreferenceUtil.cleanSharedPreferences();
        }
        // Closed while signing in, it signs nobody in.
        LoginDialog dialog = openDialogFromMenu(guestMain().get());
        // Dismissing right after the click races the sign-in; the fixed one-second wall-clock wait
        // gives any started work time to finish before checking that the guest token is untouched.
        dialog.getDialog().findViewById(R.id.tw_custom_login_button).performClick();
        dialog.dismiss();
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals("guest-token-local", SharedPreferenceUtil.GetUserAccessToken());
    }

    @Test
    public void offlineTwitterShowsTheToastAndFacebookNothing() {
        // A null active network makes the connectivity check see the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WalkthroughActivity walk = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walk.findViewById(R.id.tw_custom_login_button).performClick();
        // Idling the main looper runs the posted work, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(walk.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        walk.findViewById(R.id.fb_custom_login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Offline Facebook must show neither a dialog nor a toast; the single shown toast is
        // Twitter's.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(SharedPreferenceUtil.isUserLogged());
    }

    /** Signs in from a new Walkthrough; returns the backend user id of the stored token. */
    private int socialFromWalkthrough(int button) {
        // Every topic is dropped first, so the contains check below proves this sign-in subscribed
        // to user_<id> (user 7 gives user_7) rather than an earlier run.
        FirebaseMessaging topics = FirebaseMessaging.getInstance();
        topics.getSubscribedTopics().forEach(topics::unsubscribeFromTopic);
        WalkthroughActivity walk = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walk.findViewById(button).performClick();
        waitUntil(walk::isFinishing);
        // A finished Walkthrough must have started MainActivity; getNextStartedActivity removes
        // the intent it returns from the queue.
        Intent main = shadowOf(walk).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The stored token is looked up in the backend; a token it does not know gives null and
        // fails the next assertion.
        Integer userId = BackendServer.state().userIdForToken(SharedPreferenceUtil.GetUserAccessToken());
        assertEquals(userId, SharedPreferenceUtil.GetCurrentUserProfile().getUserId());
        assertTrue(topics.getSubscribedTopics().contains("user_" + userId));
        return userId;
    }

    private ActivityController<MainActivity> guestMain() {
        // Location permissions are granted up front so MainActivity does not open its location
        // permission dialog over the menu.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The guest token must be stored before MainActivity is built, since the activity reads
        // its session while starting.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "guest-token-local");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static LoginDialog openDialogFromMenu(MainActivity main) {
        // The menu fragment is taken before the drawer opens; its ListView is read only after the
        // drawer has been laid out.
        BirdMenuFragment menu = (BirdMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        main.getActionBar().getCustomView().findViewById(R.id.drawer).performClick();
        // 300 ms of looper time lets the drawer open before the list rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = menu.getListView();
        // Row 6 is the guest menu's sign-in entry; getChildAt(6) only works while at least seven
        // rows are laid out, which the phone-sized screen in @Config provides.
        list.performItemClick(list.getChildAt(6), 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its fragment tag; a missing dialog gives null and the isShowing
        // check fails with a NullPointerException.
        LoginDialog dialog = (LoginDialog) main.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * getNextStartedActivity consumes the intent, so consecutive calls walk the started activities
     * in order; the first assertion fails with a message when nothing was started.
     */
    private static Intent next(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

}
