/*
 * Shows a three-page swipeable walkthrough with dot indicators and offers several ways in: guest
 * access, email login or registration, and Facebook or Twitter sign-in. A social sign-in first
 * gets a provider token, then exchanges it through UserManager for an app access token.
 * getUserInfo stores that token and fetches the profile, and goToMain then opens MainActivity with
 * the task cleared. Provider SDK results come back through onActivityResult, which forwards them
 * to the callback manager and Twitter client created in onCreate, so both must exist before any
 * login button is used. When started with the FROM_INFO extra, all sign-in controls are hidden and
 * a custom action bar with a back button is shown instead.
 */
package com.dalteria.core.activity.walkthrough;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.activity.LoginActivity;
import com.dalteria.core.activity.RegistrationActivity;
import com.dalteria.core.configuration.Constant;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.dto.authentication.UserAccessToken;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.model.requests.facebook.FbAdditionalUserDataField;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.firebaseMessaging.FirebaseMessagingUtils;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Page count for the adapter; setupViewPager derives the number of dots from it.
     */
    int NUM_PAGES = 3;
    /**
     * One indicator per page, rebuilt by setupViewPager. onPageSelected indexes it by page
     * position, so its length has to match the adapter count.
     */
    private ImageView[] dots;
    private int dotscount;
    private LinearLayout sliderDotspanel;
    private Button register;
    private TextView login;
    private TextView loginText;
    private LoginButton fbLoginButton;
    private CallbackManager callbackManager;
    private Button fb_custom_login_button;
    private Button tw_custom_login_button;
    private TwitterAuthClient client;
    /**
     * Filled once in onCreate from a comma-separated string resource, and shared by the stock
     * LoginButton and the custom Facebook button.
     */
    private List<String> facebookPermissionList = new ArrayList<>();
    /**
     * Created again on each Graph callback and passed to facebookAuthentication together with the
     * profile and token.
     */
    private FbAdditionalUserDataField fbAdditionalUserData;
    /**
     * Replaced by each login or profile request. The show lambda reads the field when the
     * subscription starts, while the bound dismiss reference keeps the instance current when its
     * chain was built.
     */
    protected ProgressDialog progressDialog;

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so returning from login or registration is tracked again.
        AnalyticsUtils.trackAnalyticsScreen(this, "Walkthrough View");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        boolean fromInfo = false;
        // Only the presence of the key matters; its value is never read.
        if(extras != null && extras.containsKey("FROM_INFO")){
            fromInfo = true;
        }
        if(!fromInfo) {
            // Must precede setContentView. Info mode keeps the title bar because
            // actionbarCustomization needs getActionBar().
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // SDK setup and the callback manager come before the layout and before registerCallback
        // below uses them.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        client = new TwitterAuthClient();

        setContentView(R.layout.activity_walkthrough);

        register = findViewById(R.id.btn_registration);
        login = findViewById(R.id.btn_login);
        loginText= findViewById(R.id.login_text);
        Button withoutRegistration = findViewById(R.id.without_registration);

        withoutRegistration.setOnClickListener((view)->{
            // Guest entry drops the authenticated client provider and stores the guest token as
            // the current token. goToMain(null) then skips all profile-based topic subscriptions.
            CompositionRoot.unsetAuthenticatedClientProvider();
            SharedPreferenceUtil.addToSharedPreferencesByKey(
                    Constant.CURRENT_USER_ACCESS_TOKEN, getString(R.string.guest_access_token));
            goToMain(null);
        });

        if(fromInfo){
            // Info mode hides every entry path. The listeners below are still attached, but their
            // views are gone.
            findViewById(R.id.social_login).setVisibility(View.GONE);
            register.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
            loginText.setVisibility(View.GONE);
            withoutRegistration.setVisibility(View.GONE);
            actionbarCustomization();
        }

        login.setOnClickListener((View v) -> {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        });

        register.setOnClickListener((View v) -> {
            AnalyticsUtils.logAnalyticsEvent(this, "onboarding", "","RegisterFromHome");
            Intent intent = new Intent(this, RegistrationActivity.class);
            startActivity(intent);
        });

        //FACEBOOK LOGIN START
        fbLoginButton = findViewById(R.id.fb_login_button);
        // A value of "a,b" yields two permissions. Parts are not trimmed, so a space after a comma
        // stays in the name.
        String[] facebookPermissions = getString(R.string.fb_permissions).split(",");
        facebookPermissionList.addAll(Arrays.asList(facebookPermissions));
        fbLoginButton.setReadPermissions(facebookPermissionList);
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // Asks the Graph "me" endpoint for the email. The app-side exchange only starts
                // inside this callback, after the response arrives.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
                    JSONObject json = response.getJSONObject();
                    try {
                        // The object is created before the email is read. If getString throws, the
                        // flow continues with an object that has no email set.
                        fbAdditionalUserData = new FbAdditionalUserDataField();
                        fbAdditionalUserData.setEmail(json.getString("email"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // When offline, this branch does nothing further, while the Twitter path shows
                    // a toast.
                    if (NetworkUtil.isOnline()) {
                        Profile profile = Profile.getCurrentProfile();
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        UserManager userManager = CompositionRoot.getUserManager(WalkthroughActivity.this);
                        progressDialog = new ProgressDialog(WalkthroughActivity.this);
                        progressDialog.setMessage(getString(R.string.loading));
                        // The request runs on the io scheduler and results are handled on the main
                        // thread. The dialog is dismissed on success or error, and success hands
                        // the app token to getUserInfo, which starts a second request.
                        cd().add(userManager.facebookAuthentication(profile, accessToken, fbAdditionalUserData)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe(disposable -> progressDialog.show())
                                .doFinally(progressDialog::dismiss)
                                .subscribe(WalkthroughActivity.this::getUserInfo, (e) -> {

                                    System.out.println("facebook login error");
                                    e.printStackTrace();
                                    // A PreconFailedException gets its own dialog; every other
                                    // error gets the generic Facebook registration message.
                                    if(e instanceof AppManager.PreconFailedException)
                                    {
                                        ApiErrorUtils.showPreconFailedExceptionDialog(WalkthroughActivity.this);
                                    }
                                    else
                                    {
                                        ShowServiceErrorDescription(getResources().getString(R.string.fb_registration_error_title), getResources().getString(R.string.fb_registration_generic_error_message));
                                    }
                                }));
                    }

                });
                Bundle parameters = new Bundle();
                // Parameters are set after the callback is defined but before executeAsync, so the
                // request asks only for the email field.
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                request.executeAsync();

            }

            // Cancelling leaves the user on this screen with no message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                // Provider-side login failure; this is different from the registration error shown
                // when the app exchange fails.
                ShowServiceErrorDescription(getResources().getString(R.string.fb_login_error_title),getResources().getString(R.string.fb_login_generic_error_message));
            }
        });
        //FACEBOOK LOGIN END

        //TWITTER LOGIN START
        tw_custom_login_button = findViewById(R.id.tw_custom_login_button);
        tw_custom_login_button.setOnClickListener((View view) -> {

            AnalyticsUtils.logAnalyticsEvent(this, "onboarding", "","twitterLogin");
            // Opens Twitter authorization. Its result comes back through onActivityResult into
            // client.onActivityResult.
            client.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> twitterSessionResult) {
                    if (NetworkUtil.isOnline()) {
                        UserManager userManager = CompositionRoot.getUserManager(WalkthroughActivity.this);
                        progressDialog = new ProgressDialog(WalkthroughActivity.this);
                        progressDialog.setMessage(getString(R.string.loading));
                        // The authorized session itself is handed to UserManager; success
                        // continues in getUserInfo, as in the Facebook flow.
                        cd().add(userManager.twitterAuthentication(twitterSessionResult.data)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe(disposable -> progressDialog.show())
                                .doFinally(progressDialog::dismiss)
                                .subscribe(WalkthroughActivity.this::getUserInfo, (e) -> {
                                    System.out.println("twitter login error");
                                    e.printStackTrace();
                                    if(e instanceof AppManager.PreconFailedException)
                                    {
                                        ApiErrorUtils.showPreconFailedExceptionDialog(WalkthroughActivity.this);
                                    }
                                    else
                                    {
                                        ShowServiceErrorDescription(getResources().getString(R.string.tw_registration_error_title),getResources().getString(R.string.tw_registration_generic_error_message));
                                    }
                                }));
                    }else{
                        // getApplication() is used as the toast context.
                        Toast.makeText(getApplication(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(TwitterException e) {
                    e.printStackTrace();
                    ShowServiceErrorDescription(getResources().getString(R.string.tw_login_error_title),getResources().getString(R.string.tw_login_generic_error_message));
                }
            });


        });
        //TWITTER LOGIN END

        //CUSTOM FACEBOOK BUTTON START
        fb_custom_login_button = findViewById(R.id.fb_custom_login_button);
        fb_custom_login_button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                AnalyticsUtils.logAnalyticsEvent(WalkthroughActivity.this, "onboarding", "","facebookLogin");
                // Starts the same Facebook login with the shared permission list, through
                // LoginManager instead of the stock button.
                LoginManager.getInstance().logInWithReadPermissions(WalkthroughActivity.this, facebookPermissionList);
            }

        });
        //CUSTOM FACEBOOK BUTTON END

        viewPager = findViewById(R.id.viewPager);
        sliderDotspanel = findViewById(R.id.SliderDots);
        // The first slide is logged directly here; onPageSelected logs later pages as position +
        // 1.
        AnalyticsUtils.logAnalyticsEvent(this, "onboarding", "", "Slide1Walkthrough");
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Every dot is reset before the selected one is highlighted. Example:
                        // position 2 turns the third dot active and logs "Slide3Walkthrough".
                        for (int i = 0; i< dotscount; i++){
                            dots[i].setImageDrawable(ContextCompat.getDrawable(WalkthroughActivity.this, R.drawable.non_active_dot));
                        }
                        dots[position].setImageDrawable(ContextCompat.getDrawable(WalkthroughActivity.this, R.drawable.active_dot));

                        AnalyticsUtils.logAnalyticsEvent(WalkthroughActivity.this, "onboarding", "", String.format("Slide%dWalkthrough", position + 1));
                    }
                });
        setupViewPager();
    }

    /**
     * Builds each page with ScreenSlidePageFragment.create(position) for positions 0 to NUM_PAGES
     * - 1. FragmentPagerAdapter keeps created page fragments in the given FragmentManager.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ScreenSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Needs viewPager and sliderDotspanel assigned, so onCreate calls it last.
     */
    private void setupViewPager(){
        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        // Read from the adapter so the dots track NUM_PAGES: 3 pages give 3 dots.
        dotscount = pagerAdapter.getCount();
        dots = new ImageView[dotscount];

        // Clears any existing indicators so a repeated call does not duplicate dots.
        sliderDotspanel.removeAllViews();

        for (int i = 0; i < dotscount; i++){
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.non_active_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            // LayoutParams margins are in pixels, giving 8px on each side of every dot.
            params.setMargins(8, 0, 8, 0);

            sliderDotspanel.addView(dots[i], params);
        }

        // Marks the starting page, index 0 after setCurrentItem(0), as active.
        dots[viewPager.getCurrentItem()].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.active_dot));
    }

    /**
     * Called only in info mode. It puts a titled custom view in the action bar whose back icon
     * finishes the activity with a slide-out animation.
     */
    public void actionbarCustomization()
    {
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        TextView mTitleTextView = mCustomView.findViewById(R.id.title_text);
        mTitleTextView.setText(R.string.walkthrough);
        ImageView mDrawer = mCustomView.findViewById(R.id.drawer);
        mDrawer.setImageResource(R.mipmap.back_icon);
        mDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });
        // Shows only the custom view, dropping the default title and home display.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(mCustomView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both handlers, Facebook first, then Twitter.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        client.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the app token before unsetting the client provider and before UserManager is fetched,
     * so the profile request below is made after the new token is saved.
     */
    final void getUserInfo(UserAccessToken accessToken) {

        SharedPreferenceUtil.addToSharedPreferencesByKey(
                        Constant.CURRENT_USER_ACCESS_TOKEN, accessToken.getAccessToken());
        CompositionRoot.unsetAuthenticatedClientProvider();

        UserManager userManager = CompositionRoot.getUserManager(WalkthroughActivity.this);
        progressDialog = new ProgressDialog(WalkthroughActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        cd().add(userManager.getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> progressDialog.show())
                .doFinally(progressDialog::dismiss)
                .subscribe(this::goToMain, (e) -> {
            System.out.println("getProfile error");
            e.printStackTrace();
            if(e instanceof AppManager.PreconFailedException)
            {
                ApiErrorUtils.showPreconFailedExceptionDialog(WalkthroughActivity.this);
            }
            else
            {
                // For other errors the token stays stored, but the user remains on this screen.
                Toast.makeText(this, getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
            }
        }));
    }

    private void goToMain(UserProfile profile)
    {
        // Only the guest path passes null. Example: a profile with id 42 subscribes to
        // "/topics/user_42" before the serialized profile is stored.
        if(profile != null)
        {
            FirebaseMessaging.getInstance().subscribeToTopic(String.format("/topics/user_%d", profile.getUserId()));
            FirebaseMessagingUtils.subscribeToChannelTopics(this);
            SharedPreferenceUtil.addToSharedPreferencesByKey(Constant.CURRENT_USER_PROFILE, ObjectUtil.convertToString(profile));
        }
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity does not
        // return to the walkthrough or the login screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A single-button dialog shared by the provider login and registration error paths; the button
     * only dismisses it.
     */
    final void ShowServiceErrorDescription(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title);
        builder.setPositiveButton(R.string.positive_alert_dialog, (dialog, id) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
