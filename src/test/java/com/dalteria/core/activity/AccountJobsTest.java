/*
 * Drives the guest, login, registration and recovery screens end to end under Robolectric against
 * the BackendTest backend. Each test builds an activity, types into EditText fields, clicks
 * buttons and follows the intent each screen starts through next, which also builds the target
 * screen. Results are then checked both in the backend's records via BackendServer.state() and in
 * the session kept by SharedPreferenceUtil. Server replies arrive asynchronously, so tests wait
 * with the inherited waitUntil, usually until a given dialog message or activity finish appears.
 */
package com.dalteria.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalteria.BackendTest;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.walkthrough.WalkthroughActivity;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Guest, login, registration and password recovery, through the screens.
 */
public class AccountJobsTest extends BackendTest {

    @Test
    public void guestEntryStoresTheGuestTokenAndOpensMain() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // respond to clicks.
        WalkthroughActivity walk = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walk.findViewById(R.id.without_registration).performClick();
        next(walk, MainActivity.class);
        assertEquals("guest-token-local", SharedPreferenceUtil.GetUserAccessToken());
        assertTrue(SharedPreferenceUtil.isGuestUser());
    }

    @Test
    public void loginFromWalkthroughStoresTheSessionAndOpensMain() {
        // Drops any subscription left from an earlier test, so the final topic check passes only
        // if this login subscribed.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("user_1");
        WalkthroughActivity walk = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walk.findViewById(R.id.btn_login).performClick();
        LoginActivity login = next(walk, LoginActivity.class);
        // The username is padded with spaces, yet login still resolves to user 1 and profile
        // "mario", so the padding must not break the lookup.
        logIn(login, " mario ", "password1");
        // The login reply is asynchronous; the started intent is read only after the screen has
        // finished.
        waitUntil(login::isFinishing);
        Intent main = next(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking isolates the clear-task bit, so the check holds whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The stored token must map to user 1 on the server, proving the session was saved from a
        // live login.
        assertEquals(Integer.valueOf(1), BackendServer.state().userIdForToken(SharedPreferenceUtil.GetUserAccessToken()));
        assertEquals("mario", SharedPreferenceUtil.GetCurrentUserProfile().getUsername());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("user_1"));
    }

    @Test
    public void loginErrorsShowTheirMessagesAndStoreNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // One screen takes both attempts; each wait matches only its own message, so a stale first
        // dialog cannot satisfy the second.
        logIn(login, "mario", "wrong-password");
        waitForDialog(login.getString(R.string.sc_login_invalid_password_message));
        logIn(login, "nobody", "password1");
        waitForDialog(login.getString(R.string.sc_login_invalid_user_message));
        assertFalse(login.isFinishing());
        assertFalse(SharedPreferenceUtil.isUserLogged());
    }

    @Test
    public void registrationChecksTheFieldsThenCreatesTheAccountAndLoginFollows() {
        WalkthroughActivity walk = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walk.findViewById(R.id.btn_registration).performClick();
        RegistrationActivity reg = next(walk, RegistrationActivity.class);
        // The short username is rejected locally: the message is read right after the click with
        // no wait, and the backend has no such user.
        fillRegistration(reg, "ab", "anna@mail.example");
        reg.findViewById(R.id.btn_registration).performClick();
        assertEquals(reg.getString(R.string.registration_error_username_message), dialogMessage());
        assertNull(BackendServer.state().user("ab"));

        // Only the username changes; the other fields keep what fillRegistration typed.
        type(reg, R.id.username, "anna.n");
        reg.findViewById(R.id.btn_registration).performClick();
        waitForDialog(reg.getString(R.string.registration_success_message));
        assertEquals("anna@mail.example", BackendServer.state().user("anna.n").get("email").getAsString());
        // Confirming the success dialog finishes registration and starts LoginActivity.
        clickOk();
        assertTrue(reg.isFinishing());
        LoginActivity login = next(reg, LoginActivity.class);
        // Logs in by email instead of username, with the password set in fillRegistration.
        logIn(login, "anna@mail.example", "secret1");
        waitUntil(login::isFinishing);
        assertEquals("anna.n", SharedPreferenceUtil.GetCurrentUserProfile().getUsername());
    }

    @Test
    public void registrationServerErrorsShowTheirDialogs() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // 1007 (username taken) has its own message; any other code (1006, email taken) the generic one
        fillRegistration(reg, "mario", "anna@mail.example");
        reg.findViewById(R.id.btn_registration).performClick();
        waitForDialog(reg.getString(R.string.registration_service_error_message));
        // A free username but an email already held by mario, which gets the generic message.
        fillRegistration(reg, "anna.n", "mario.rossi@mail.example");
        reg.findViewById(R.id.btn_registration).performClick();
        waitForDialog(reg.getString(R.string.login_generic_error_message));
        // Neither failed attempt created the account.
        assertNull(BackendServer.state().user("anna.n"));
    }

    @Test
    public void passwordRecoveryFromLoginSendsTheRequestAndReopensLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sc_login_forgot_password).performClick();
        PasswordRecoveryActivity recovery = next(login, PasswordRecoveryActivity.class);
        type(recovery, R.id.username_email, "mario.rossi@mail.example");
        recovery.findViewById(R.id.resetButton).performClick();
        waitForDialog(recovery.getString(R.string.password_recovery_success_message));
        // The recovery entry holds userId 1, resolved from the email typed.
        assertEquals(1, BackendServer.state().passwordRecoveries().get(0).get("userId").getAsInt());
        clickOk();
        assertTrue(recovery.isFinishing());
        // Login was finished too, so recovery starts a fresh LoginActivity instead of returning to
        // the old one.
        assertTrue(login.isFinishing());
        next(recovery, LoginActivity.class);
    }

    @Test
    public void passwordRecoveryByUnknownUsernameShowsTheError() {
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get();
        type(recovery, R.id.username_email, "nobody");
        recovery.findViewById(R.id.resetButton).performClick();
        waitForDialog(recovery.getString(R.string.password_recovery_error_message));
        // An unknown name records no recovery request at all.
        assertTrue(BackendServer.state().passwordRecoveries().isEmpty());
    }

    private static void fillRegistration(RegistrationActivity reg, String username, String email) {
        type(reg, R.id.name, "Anna");
        type(reg, R.id.surname, "Neri");
        type(reg, R.id.email, email);
        type(reg, R.id.password, "secret1");
        // The username typed last still enables the button.
        type(reg, R.id.username, username);
        // Every caller relies on a complete form, so an invalid field here fails early rather than
        // as a silent no-op click.
        assertTrue(reg.findViewById(R.id.btn_registration).isEnabled());
    }

    private static void logIn(LoginActivity login, String user, String password) {
        type(login, R.id.sc_login_username_email, user);
        type(login, R.id.sc_login_password, password);
        login.findViewById(R.id.sc_login_button).performClick();
    }

    /**
     * The cast throws ClassCastException if the id is not an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call yields
        // the next started activity; null means none was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = next(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The new activity is built with the captured intent so any extras it carries reach it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The message of the latest alert, or null while none or only a progress dialog is up. */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so an old message cannot satisfy a later wait.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()
                ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void clickOk() {
        // Fails with a NullPointerException if no alert was ever shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running queued main-thread work lets the click's effects, such as finishing the
        // activity, happen before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForDialog(String message) {
        // Calling equals on the expected message keeps a null from dialogMessage a plain false
        // while polling.
        waitUntil(() -> message.equals(dialogMessage()));
    }
}
