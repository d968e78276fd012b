/*
 * Stand-in for Twitter Kit's TwitterAuthClient (a discontinued sign-in SDK that is not served
 * here): authorize() signs in a fixed local identity (user id 1, screen name "tw_local_user",
 * token "tw-token-tw-local-1", secret "tw-secret-tw-local-1") and reports it on the main looper,
 * storing it as the active session. An activity result with the SDK's request code, forwarded
 * through onActivityResult, settles a pending authorization the same way (or fails it when
 * cancelled).
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Signs a Twitter user in for the app.
 */
public class TwitterAuthClient {

    /** Twitter Kit's request code for authorization results. */
    static final int REQUEST_CODE = 140;

    private static final long LOCAL_USER_ID = 1L;
    private static final String LOCAL_USER_NAME = "tw_local_user";
    private static final String LOCAL_TOKEN = "tw-token-tw-local-1";
    private static final String LOCAL_SECRET = "tw-secret-tw-local-1";

    private final TwitterCore twitterCore;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback<TwitterSession> pending;

    /** @throws IllegalStateException when Twitter.initialize has not run */
    public TwitterAuthClient() {
        twitterCore = TwitterCore.getInstance();
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        if (activity.isFinishing()) {
            return;
        }
        if (pending != null) {
            callback.failure(new TwitterException("Authorize already in progress"));
            return;
        }
        pending = callback;
        // Unlike Twitter Kit, which opens the Twitter app or a web sign-in, this stub shows no
        // screen and settles on the next main-loop turn.
        handler.post(new Runnable() {
            @Override
            public void run() {
                complete(true);
            }
        });
    }

    /** Settles a pending authorization from an activity result with the SDK's request code. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        complete(resultCode == Activity.RESULT_OK);
    }

    private void complete(boolean authorized) {
        Callback<TwitterSession> callback = pending;
        pending = null;
        if (callback == null) {
            return;
        }
        if (!authorized) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(LOCAL_TOKEN, LOCAL_SECRET), LOCAL_USER_ID, LOCAL_USER_NAME);
        twitterCore.getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }
}
