/*
 * Drives the account screen of the side menu end to end against the local backend: the profile
 * editor, change password and logout. Each test signs in by writing an access token to shared
 * preferences; accountScreen also stores the profile fetched from the backend, builds MainActivity
 * and opens the account entry of the side menu. Activities the app starts are rebuilt by hand from
 * their intents through start, and results are checked in the backend's state, in stored
 * preferences and in shown dialogs or toasts. TorinoGeocoder replaces the geocoder so that the
 * city search can resolve one place.
 */
package com.dalteria.home.SlidingMenu.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.ChangePasswordActivity;
import com.dalteria.core.activity.ProfileActivity;
import com.dalteria.core.activity.SearchCityActivity;
import com.dalteria.core.activity.walkthrough.WalkthroughActivity;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile, change password and logout, from the account screen of the side menu
 * (signed in as mario). A phone-sized screen, so that the whole side menu is laid out.
 */
@Config(qualifiers = "w360dp-h780dp")
public class AccountScreensTest extends BackendTest {

    /** The device's geocoder: Robolectric's does not answer the blocking name lookup. */
    @Implements(Geocoder.class)
    public static class TorinoGeocoder {
        /**
         * Resolves only names starting with "Tor", to one Italian address at 45.07, 7.69; any
         * other name gives an empty list, so "Rom" finds nothing.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address torino = new Address(Locale.ITALY);
            torino.setLatitude(45.07);
            torino.setLongitude(7.69);
            return name.startsWith("Tor") ? Collections.singletonList(torino) : Collections.emptyList();
        }
    }

    /**
     * Signed in as luca: a one-letter first name must be refused with a toast before any progress
     * dialog; the names and the city are then saved and checked in the backend and in the stored
     * profile.
     */
    @Test
    @Config(shadows = TorinoGeocoder.class)
    public void profileWithoutAPictureRefusesAOneLetterNameThenSavesTheNamesAndTheCity() {
        MainActivity main = accountScreen("luca-token-local");
        main.findViewById(R.id.layoutProfile).performClick();
        ProfileActivity profile = start(main, ProfileActivity.class);
        type(profile, R.id.firstname, "A");
        // The text view in the action bar's custom view is clicked as the save action.
        profile.getActionBar().getCustomView().findViewById(R.id.text).performClick();
        assertEquals(profile.getString(R.string.registration_error_firstname_message), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        type(profile, R.id.firstname, "Maria");
        type(profile, R.id.lastname, "Neri");
        profile.findViewById(R.id.city).performClick();
        // SearchCityActivity is built from the intent the profile started for a result; that same
        // intent is reused at the receiveResult step to route the result back.
        Intent search = shadowOf(profile).getNextStartedActivityForResult().intent;
        SearchCityActivity city = Robolectric.buildActivity(SearchCityActivity.class, search).setup().get();
        // A place the geocoder can't find leaves the search open.
        ListView places = city.findViewById(R.id.listViewPlaces);
        // "Rom" gives an empty geocoder answer, so the search must stay open; "Tor" resolves and
        // must finish, which is what the isFinishing assertion checks each time round.
        for (String text : new String[]{"Rom", "Tor"}) {
            type(city, R.id.etxtPlaces, text);
            // Waits for a suggestion containing the typed text, so that a row left over from the
            // previous text is never clicked.
            waitUntil(() -> places.getCount() > 0 && places.getItemAtPosition(0).toString().contains(text));
            places.performItemClick(null, 0, 0);
            assertEquals(text.equals("Tor"), city.isFinishing());
        }
        // Robolectric does not return the result by itself, so the city's result intent is handed
        // to the profile here.
        shadowOf(profile).receiveResult(search, Activity.RESULT_OK, shadowOf(city).getResultIntent());
        assertEquals("Torino", ((EditText) profile.findViewById(R.id.city)).getText().toString());

        profile.getActionBar().getCustomView().findViewById(R.id.text).performClick();
        waitForDialog(profile.getString(R.string.change_profile_success_message));
        assertEquals("Neri", BackendServer.state().user("luca").get("lastname").getAsString());
        assertEquals("Torino", BackendServer.state().user("luca").get("city").getAsString());
        // The latitude comes from TorinoGeocoder's 45.07, compared within 1e-6.
        assertEquals(45.07, BackendServer.state().user("luca").get("latitude").getAsDouble(), 1e-6);
        // The locally stored profile must follow the save too, not only the backend.
        assertEquals("Maria", SharedPreferenceUtil.GetCurrentUserProfile().getFirstname());
    }

    @Test
    public void changedPasswordIsTheOnlyOneThatLogsInAfterwards() {
        MainActivity main = accountScreen("mario-token-local");
        main.findViewById(R.id.layoutPassword).performClick();
        ChangePasswordActivity change = start(main, ChangePasswordActivity.class);
        // "password1" is mario's current password, as wrongCurrentPasswordIsRefused confirms in
        // the backend.
        changePassword(change, "password1", "newpass1");
        waitForDialog(change.getString(R.string.sc_change_password_success_message));
        UserManager users = CompositionRoot.getUserManager(app);
        assertNotNull(users.authentication("mario", "newpass1").blockingGet());
        // test() with awaitDone lets the expected failure be asserted instead of being thrown as
        // blockingGet would.
        users.authentication("mario", "password1").test().awaitDone(10, TimeUnit.SECONDS)
                .assertError(UserManager.InvalidPasswordException.class);
    }

    @Test
    public void wrongCurrentPasswordIsRefused() {
        // Only the token is stored; the activity is built directly, without the side menu.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "mario-token-local");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        changePassword(change, "wrong1", "newpass1");
        waitForDialog(change.getString(R.string.sc_change_password_failed_message));
        // A refused change must leave the backend password as it was.
        assertEquals("password1", BackendServer.state().user("mario").get("password").getAsString());
    }

    @Test
    public void logoutForgetsTheSessionAndReturnsToTheWalkthrough() {
        MainActivity main = accountScreen("mario-token-local");
        // The subscription made by accountScreen is the precondition that logout must undo.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("user_1"));
        main.findViewById(R.id.layout_logout).performClick();
        assertTrue(main.isFinishing());
        Intent walk = shadowOf(main).getNextStartedActivity();
        assertEquals(WalkthroughActivity.class.getName(), walk.getComponent().getClassName());
        assertFalse(SharedPreferenceUtil.isUserLogged());
        assertNull(SharedPreferenceUtil.GetCurrentUserProfile());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("user_1"));
    }

    /** Signed in with the token, MainActivity with the account screen opened from the side menu. */
    private MainActivity accountScreen(String token) {
        // Location permissions are granted before MainActivity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", token);
        // The profile is fetched from the backend with the same token and stored as a string
        // beside it.
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile",
                ObjectUtil.convertToString(CompositionRoot.getUserManager(app).getProfile().blockingGet()));
        FirebaseMessaging.getInstance().subscribeToTopic("user_1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper while the activity was set up.
        shadowOf(Looper.getMainLooper()).idle();
        main.getActionBar().getCustomView().findViewById(R.id.drawer).performClick();
        // Advances the main looper clock by 300 ms so that delayed work started by opening the
        // menu runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = ((BirdMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        // getChildAt(6) needs row 6 to be laid out, which the phone-sized screen of the class
        // configuration provides.
        list.performItemClick(list.getChildAt(6), 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.layout_logout));
        return main;
    }

    /**
     * The confirmation always repeats the new password.
     */
    private static void changePassword(ChangePasswordActivity change, String old, String newPassword) {
        type(change, R.id.sc_change_password_old, old);
        type(change, R.id.sc_change_password_new, newPassword);
        type(change, R.id.sc_change_password_confirm, newPassword);
        change.findViewById(R.id.sc_change_password_button).performClick();
    }

    /**
     * Takes the next started intent, checks that it targets cls, and builds that activity from the
     * same intent so its extras are kept.
     */
    private static <T extends Activity> T start(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The view under id must be an EditText, or the cast throws ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits for a showing dialog that is not a progress dialog and has exactly this message; a
     * null message becomes "null" through String.valueOf and never matches.
     */
    private static void waitForDialog(String message) {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }
}
