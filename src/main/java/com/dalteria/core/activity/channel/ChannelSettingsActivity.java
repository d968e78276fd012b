/*
 * Drives the settings screen for one channel, which is identified by channel and subscription ids
 * that arrive as string extras. onCreate reads those extras and starts an asynchronous fetch of
 * the channel's preferences, which SetSwitchValue later applies to the switch. The switch listener
 * sends each real toggle to OneSignal and to the server. The unfollow button sends the
 * subscription id to the server, and on success it clears the local push tag and stored
 * subscription, then returns to ChannelDetailActivity. Every request runs on the io scheduler and
 * delivers its result on the main thread.
 */
package com.dalteria.core.activity.channel;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.dto.preferences.Preference;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.OneSignalPushUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Activity for the Channel Settings
 * 1) Handles Push Notification setting From Switch: Alert users for different channels. If users want
 * to turn notifications on or off for a channel, they can simply Toggle the switch and Notifications
 * for that channel will be Added/Removed from the Server/OneSignal.
 * 2) Lets the user unfollow the channel.
 */
public class ChannelSettingsActivity extends BaseActivity {

    /**
     * Taken from CompositionRoot in onCreate and used for the preference fetch, the preference
     * updates and the unsubscribe call.
     */
    ChannelManager channelManager;
    TextView customActionBarTitle;
    private Switch pushNotification;
    /**
     * Starts true so that the first checked-change callback after the listener is attached only
     * clears the flag, with no OneSignal tag or server update for that event.
     */
    private boolean isFirstNotificationSet = true;
    private Button unfollowImg;
    /**
     * Parsed from the subscription extra and sent when unfollowing; it stays 0 if that extra is
     * missing or empty.
     */
    private int subscriptionId;
    /**
     * Parsed from the channel id extra and used for preference calls, OneSignal tags and the
     * shared-preference update; when it is 0, no preference fetch is made.
     */
    private int channelId;
    /**
     * A new dialog is built on each unfollow tap, and it is visible only while that request runs.
     */
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_settings);
        // This must be set before getDataFromExtras, which uses it for the preference request.
        channelManager = CompositionRoot.getChannelManager(this);
        actionbarCustomization();
        // The preference result is delivered through observeOn on the main thread, so
        // SetSwitchValue runs only after onCreate has attached the switch listener and set the
        // default checked state.
        this.getDataFromExtras();
        pushNotification = findViewById(R.id.channelNotification);
        pushNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The first state change is swallowed here; each later change, including one caused by
            // SetSwitchValue flipping the switch, reaches the branches below.
            if (isFirstNotificationSet == true) {
                isFirstNotificationSet = false;
            } else {
                //On/Off Push Notifications for individual channel : Add/Remove Tag To OneSignal
                if (isChecked) {
                    // The OneSignal tag is changed before the connectivity check, so it changes
                    // even when the server update is skipped offline.
                    OneSignalPushUtil.ChannelSubscription(this.channelId);
                    //Send Requenst To Server
                    if (NetworkUtil.isOnline()) {
                        // The server receives the preference as the string "True". Success needs
                        // no handling, and an error is only logged unless it is a
                        // PreconFailedException.
                        cd().add(channelManager.updateChannelPreferences(this.channelId, "True")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(result -> {
                                        },
                                        error -> {
                                            System.out.println("Channel Subscribe error");
                                            error.printStackTrace();

                                            if (error instanceof AppManager.PreconFailedException) {
                                                ApiErrorUtils.showPreconFailedExceptionDialog(this);
                                            }
                                        }));
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // This mirrors the enabling branch: the tag is removed and "False" is sent.
                    OneSignalPushUtil.ChannelUnSubscribe(this.channelId);
                    //Send Requenst To Server
                    if (NetworkUtil.isOnline()) {
                        cd().add(channelManager.updateChannelPreferences(this.channelId, "False")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(result -> {
                                        },
                                        error -> {
                                            System.out.println("Channel UnSubscribe error");
                                            error.printStackTrace();

                                            if (error instanceof AppManager.PreconFailedException) {
                                                ApiErrorUtils.showPreconFailedExceptionDialog(this);
                                            }
                                        }));
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        //Default Notification On
        pushNotification.setChecked(true);
        unfollowImg=findViewById(R.id.unfollowImg);
        unfollowImg.setOnClickListener(v -> {
            if (NetworkUtil.isOnline()) {
                // The dialog is created per tap, so each request shows and dismisses its own
                // instance.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.channel_settings_unfollow));
                // doOnSubscribe shows the dialog when the request starts, and doFinally dismisses
                // it after success, error or disposal.
                cd().add(channelManager.unsubscribeChannel(this.subscriptionId)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> progressDialog.show())
                        .doFinally(progressDialog::dismiss)
                        .subscribe(
                                result -> {
                                    //Remove Notification Tag From OneSignal Server
                                    OneSignalPushUtil.ChannelUnSubscribe(this.channelId);
                                    //update SharedPreferences
                                    SharedPreferenceUtil.updateChannelForUnsubscriptionByChannelId(this.channelId);
                                    // Local push and stored-subscription state are cleared above
                                    // before the detail screen is brought forward with the
                                    // unfollow extra set to "YES".
                                    Intent intent = new Intent(this, ChannelDetailActivity.class);
                                    //Bring the existing detail screen to the front
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    intent.putExtra("com.dalteria.channel.unfollow", "YES");
                                    startActivity(intent);
                                    // Finishing removes the settings screen, so back from the
                                    // detail screen does not return here.
                                    finish();
                                },
                                error -> {
                                    System.out.println("Channel UnSubscribe error");
                                    error.printStackTrace();

                                    // Unlike the toggle handlers, any other unfollow error is
                                    // reported with a long toast.
                                    if (error instanceof AppManager.PreconFailedException) {
                                        ApiErrorUtils.showPreconFailedExceptionDialog(this);
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.channel_settings_unfollow_error_message, Toast.LENGTH_LONG).show();
                                    }
                                }));
            } else {
                Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Below method will handle custom pop animation on back press.
     */
    @Override
    public void onBackPressed() {
        // super already finishes the activity. The transition is set afterwards so the pull and
        // push animation replaces the default one, matching the action bar back arrow.
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.animator.pull_bottom_from_top, R.animator.push_bottom_to_top);
    }
    /**
     * Inflates the custom bar without a parent and installs it as the platform action bar's custom
     * view. DISPLAY_SHOW_CUSTOM is passed as the whole option mask, so only this view is shown.
     */
    public void actionbarCustomization() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.custom_actionbar, null);
        customActionBarTitle = v.findViewById(R.id.title_text);
        customActionBarTitle.setTextColor(getResources().getColor(R.color.white));
        customActionBarTitle.setText(getString(R.string.channel_settings_title));

        ImageView back = v.findViewById(R.id.drawer);
        back.setImageResource(R.mipmap.back_icon);
        // Uses the same finish and animation pair as onBackPressed.
        back.setOnClickListener(v1 -> {
            ChannelSettingsActivity.this.finish();
            overridePendingTransition(R.animator.pull_bottom_from_top, R.animator.push_bottom_to_top);
        });

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(v);
    }
    /**
     * Set switch value
     * @param preferences - List of Preferences
     */
    private void SetSwitchValue(List<Preference> preferences) {
        // Names and values are compared case-insensitively. Only the exact value "FALSE" unchecks
        // the switch: "false" unchecks it, while "True" or any other text checks it. If several
        // entries match, the last one wins, and an empty list leaves the default checked state.
        for (Preference pre : preferences) {
               if (pre.getName().toUpperCase().equals("ALLOWPUSHNOTIFICATIONS")) {
                    if (pre.getValue().toUpperCase().equals("FALSE")) {
                        pushNotification.setChecked(false);
                    } else {
                        pushNotification.setChecked(true);
                    }
                }
        }
    }

    /**
     * Get data from extras.
     */
    private void getDataFromExtras() {
        // Both ids arrive as strings. Integer.parseInt throws NumberFormatException for
        // non-numeric text such as "abc".
        final Bundle BundleObj = getIntent().getExtras();
        if (BundleObj != null) {
            //Get Channel
            if (BundleObj.containsKey("com.dalteria.channel.id")) {
                String channelIdString = BundleObj.getString("com.dalteria.channel.id");
                if (StringUtils.hasLength(channelIdString)) {
                    this.channelId = Integer.parseInt(channelIdString);
                    // A channel id of 0 skips the fetch, and the switch keeps its default checked
                    // state.
                    if (this.channelId != 0) {
                        //Get ChannelPreferences
                        if (NetworkUtil.isOnline()) {
                            cd().add(channelManager.getChannelPreferences(this.channelId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            this::SetSwitchValue,
                                            error -> {
                                                System.out.println("Channel Preferences error");
                                                error.printStackTrace();

                                                if (error instanceof AppManager.PreconFailedException) {
                                                    ApiErrorUtils.showPreconFailedExceptionDialog(this);
                                                }
                                            }));
                        } else {
                            // When offline, no fetch is made and the switch stays at its default.
                            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            //Subscription ID
            if (BundleObj.containsKey("com.dalteria.subscription.channel.id")) {
                // The subscription id is read independently of the channel id, so either one can
                // be set without the other.
                String subscriptionIdString = BundleObj.getString("com.dalteria.subscription.channel.id");
                if (StringUtils.hasLength(subscriptionIdString)) {
                    this.subscriptionId = Integer.parseInt(subscriptionIdString);
                }
            }
        }
    }
}
