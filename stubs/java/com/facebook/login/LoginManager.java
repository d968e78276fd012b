/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service that is replaced by a local
 * stand-in here): a login completes at once, on the main looper, with a fixed local identity
 * (user id "fb-local-1", token "fb-token-fb-local-1", email "fb.local@localhost"), through the
 * callback the app registered last. An activity result with the SDK's login request code,
 * forwarded to the CallbackManager, completes a login the same way (or cancels it).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Logs the local stand-in identity in and out.
 */
public class LoginManager {

    /** The SDK's request code for login results (0xface). */
    static final int LOGIN_REQUEST_CODE = 0xface;

    static final String LOCAL_USER_ID = "fb-local-1";
    static final String LOCAL_APPLICATION_ID = "fb-local-app";
    private static final String LOCAL_FIRST_NAME = "Local";
    private static final String LOCAL_LAST_NAME = "Facebook User";
    private static final String LOCAL_EMAIL = "fb.local@localhost";

    private static final LoginManager INSTANCE = new LoginManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The Graph "me" fields of a local stand-in user: id, name, first_name, last_name, email.
     */
    public static JSONObject localIdentity(String userId) {
        JSONObject me = new JSONObject();
        try {
            me.put("id", userId);
            me.put("name", LOCAL_FIRST_NAME + " " + LOCAL_LAST_NAME);
            me.put("first_name", LOCAL_FIRST_NAME);
            me.put("last_name", LOCAL_LAST_NAME);
            me.put("email", LOCAL_EMAIL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }

    /** Login outcomes go to this callback, also when they arrive through the callback manager. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        ((CallbackManager.Impl) callbackManager).registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.Impl.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(signIn(Collections.<String>emptySet()));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /** Signs the local identity in and reports it to the registered callback on the main looper. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Set<String> granted = permissions == null ? Collections.<String>emptySet() : new HashSet<>(permissions);
        // No login screen is shown and the activity is ignored, whereas the SDK opens a login
        // activity whose result returns through the callback manager.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoginResult result = signIn(granted);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private static LoginResult signIn(Set<String> permissions) {
        AccessToken token = new AccessToken("fb-token-" + LOCAL_USER_ID, LOCAL_APPLICATION_ID, LOCAL_USER_ID, permissions);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(LOCAL_USER_ID, LOCAL_FIRST_NAME, LOCAL_LAST_NAME, LOCAL_FIRST_NAME + " " + LOCAL_LAST_NAME));
        return new LoginResult(token);
    }
}
