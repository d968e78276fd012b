/*
 * Gates app startup: on each resume it asks AppManager.startupCheck whether the app may run. An
 * error shows a retry/quit dialog, and a not-allowed result shows an upgrade/quit dialog. When the
 * app is allowed, it looks for a Firebase dynamic link. A link sends the user to MainActivity at
 * once with the link attached. With no link or a failed lookup, after a 3-second delay it clears
 * outdated shared preferences and opens MainActivity for logged-in users or the walkthrough
 * otherwise.
 */
package com.dalteria.core.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.activity.walkthrough.WalkthroughActivity;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.configuration.Constant;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.firebaseMessaging.FirebaseMessagingUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Delay in milliseconds before navigating when no dynamic link is found, or when the lookup
     * fails.
     */
    private int SPLASH_DISPLAY_LENGTH = 3000;   // to simulate the bootstrapping of the app, we sleep a number of milliseconds

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppManager appManager = CompositionRoot.getAppManager(this);
        // Running the check in onResume repeats it each time the screen comes back, for instance
        // after a visit to the store.
        this.cd().add(appManager.startupCheck()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(allowed -> goAhead(allowed), e -> {
                    e.printStackTrace();
                    showServiceError(getString(R.string.app_name), getString(R.string.server_error_message),
                            (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                // Retry re-runs the whole check by calling onResume again.
                                onResume();
                            },
                            (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                this.finish();
                            });
                }));

    }

    private void goAhead(Boolean allowed) {
        if (allowed) {
            getDataFromDeepLinking();
        } else {
            showServiceError(getString(R.string.app_name), getString(R.string.upgrade_app_message),
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        try {
                            // Opens the store app for this package, and falls back to the web
                            // store page when no app handles market links.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    },
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        this.finish();
                    });
        }
    }

    private void showServiceError(String title, String message, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnClickListener negativeOnClickListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with back or an outside tap, so the user has to pick a
        // button.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message).setTitle(title);
        if (positiveOnClickListener != null) {
            alertDialog.setPositiveButton(R.string.positive_alert_dialog, positiveOnClickListener);
        }
        if (positiveOnClickListener != null) {
            alertDialog.setNegativeButton(R.string.negative_notification_button, negativeOnClickListener);
        }
        alertDialog.create().show();
    }

    private void getDataFromDeepLinking() {

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> {
                    // With a link and nobody logged in, the authenticated client is dropped and the
                    // guest token stored before MainActivity receives the link as a string.
                    if (pendingDynamicLinkData != null) {
                        if (!SharedPreferenceUtil.isUserLogged()) {
                            CompositionRoot.unsetAuthenticatedClientProvider();
                            SharedPreferenceUtil.addToSharedPreferencesByKey(Constant.CURRENT_USER_ACCESS_TOKEN,
                                    getString(R.string.guest_access_token));
                        }
                        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                        // MainActivity receives the link as a string under
                        // BundleConstant.DYNAMIC_LINK.
                        intent.putExtra(BundleConstant.DYNAMIC_LINK, pendingDynamicLinkData.getLink().toString());
                        startActivity(intent);
                        finish();
                    } else {
                        //Set current screen to Walkthrough
                        new Handler().postDelayed(() -> {
                            runUpdatesIfNecessary();

                            if (SharedPreferenceUtil.isUserLogged()) {
                                // Logged-in users are subscribed to their channel topics before
                                // the main screen opens.
                                FirebaseMessagingUtils.subscribeToChannelTopics(SplashScreenActivity.this);
                                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                            } else {
                                startActivity(new Intent(SplashScreenActivity.this, WalkthroughActivity.class));
                            }

                            finish();
                        }, SPLASH_DISPLAY_LENGTH);
                    }
                })
                .addOnFailureListener(this, e -> {
                    // A failed lookup is treated like no link, except that no topic subscription
                    // is made.
                    Log.w("TAG", "getDynamicLink:onFailure", e);
                    //Set current screen to Walkthrough
                    new Handler().postDelayed(() -> {
                        runUpdatesIfNecessary();
                        Intent intent = SharedPreferenceUtil.isUserLogged() ? new Intent(SplashScreenActivity.this, MainActivity.class) :
                                new Intent(SplashScreenActivity.this, WalkthroughActivity.class);

                        startActivity(intent);
                        finish();
                    }, SPLASH_DISPLAY_LENGTH);
                });
    }

    private void runUpdatesIfNecessary() {
        //Update shared preferences
        if (SharedPreferenceUtil.needToUpdateSharedPreferences()) {
            // Any error from the cleanup is swallowed, so the splash screen still moves on.
            try {
                SharedPreferenceUtil.cleanSharedPreferences();
            } catch (Throwable ignored) {
            }
        }
    }
}
