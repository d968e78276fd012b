/*
 * Application entry point. It sets up the Twitter and OneSignal SDKs, records the application
 * context and itself in static fields for code that has no context of its own, and registers the
 * lifecycle handler and the location settings receiver. MultiDex is installed in
 * attachBaseContext, before onCreate runs.
 */
package com.dalteria;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.dalteria.core.backgroundService.LocationSettingsChangedBroadcastReceiver;
import com.dalteria.core.utils.application_lifecycle.MyLifecycleHandler;
import com.onesignal.OneSignal;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

public class MyApplication extends MultiDexApplication {

    private static Context context;
    private static MyApplication instance;
    /**
     * Null until setCurrentActivity is called; after that it holds whichever activity was passed
     * last.
     */
    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();

        TwitterAuthConfig authConfig = new TwitterAuthConfig(getResources().getString(R.string.tw_consumer_key), getResources().getString(R.string.tw_consumer_secret));
        Twitter.initialize(new TwitterConfig.Builder(this)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(authConfig)
                .debug(true)
                .build());

        OneSignal.startInit(this).init();

        // Until this line runs, getAppContext returns null, and both CompositionRoot and the push
        // code read it.
        MyApplication.context = getApplicationContext();
        instance = this;

        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        LocationSettingsChangedBroadcastReceiver.register(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }


    public static Context getAppContext() {
        return MyApplication.context;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }
}
