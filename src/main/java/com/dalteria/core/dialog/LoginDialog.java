/*
 * Shows a full-screen login dialog that offers email login, registration, Facebook login and
 * Twitter login. Email login and registration each open another activity with FROM_LOGIN_DIALOG
 * set and leave the dialog open. A successful social login goes to UserManager, which exchanges
 * the credentials for a UserAccessToken; getUserInfo stores that token and loads the profile, and
 * goToMain subscribes to messaging topics, stores the profile and dismisses. All requests run on
 * io threads, deliver on the main thread and are tracked in one CompositeDisposable that onDestroy
 * disposes. Social results arrive only if the host sends them through onActivityResult, and
 * onResume closes the dialog when a stored profile is found.
 */
package com.dalteria.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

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
import com.dalteria.R;
import com.dalteria.core.activity.LoginActivity;
import com.dalteria.core.activity.RegistrationActivity;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.configuration.Constant;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.dto.authentication.UserAccessToken;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.model.requests.facebook.FbAdditionalUserDataField;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.firebaseMessaging.FirebaseMessagingUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends DialogFragment {
    private TextView login;
    private Button register;
    private LoginButton fbLoginButton;
    /**
     * Set in onCreateDialog and read by every listener and callback, so none of them can run
     * usefully before the dialog is created.
     */
    Context context;
    private Button fb_custom_login_button;
    private Button tw_custom_login_button;
    private DialogInterface.OnDismissListener onDismissListener;
    private TwitterAuthClient client;
    /**
     * Created in onCreateDialog and holds every login and profile subscription, so onDestroy can
     * cancel all of them at once.
     */
    CompositeDisposable compositeDisposable;
    /**
     * Each request replaces this with a new instance; doFinally binds progressDialog::dismiss to
     * the instance current when the chain is built, so each request hides its own spinner.
     */
    protected ProgressDialog progressDialog;
    /**
     * Rebuilt from each Graph response before the email is read, so a response without an email
     * leaves an object with no email set instead of null.
     */
    private FbAdditionalUserDataField fbAdditionalUserData;

    /**
     * Shared by fbLoginButton and the LoginManager call on the custom button, so both paths end in
     * the same FacebookCallback.
     */
    private CallbackManager callbackManager;
    /**
     * Filled in onCreateDialog from a string resource and used by both Facebook login paths.
     */
    private List<String> facebookPermissionList = new ArrayList<>();

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = getContext();

        compositeDisposable = new CompositeDisposable();

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.login_dialog);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> {
            dismiss();
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        // The SDK is initialized before the callback manager is created and before the login
        // button is configured.
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
        // onActivityResult uses this client, so it must exist before any Twitter login result
        // comes back.
        client = new TwitterAuthClient();


        register = dialog.findViewById(R.id.btn_registration);
        login = dialog.findViewById(R.id.btn_login);
        login.setOnClickListener(view -> {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(BundleConstant.FROM_LOGIN_DIALOG, true);
            context.startActivity(intent);
        });
        register.setOnClickListener(view -> {
            AnalyticsUtils.logAnalyticsEvent(context,
                    "onboarding",
                    "",
                    "RegisterFromHome");
            Intent intent = new Intent(context, RegistrationActivity.class);
            intent.putExtra(BundleConstant.FROM_LOGIN_DIALOG, true);
            context.startActivity(intent);
        });

        fbLoginButton = dialog.findViewById(R.id.fb_login_button);
        // The resource is split on bare commas with no trimming, so a value holding two
        // comma-separated names gives two permissions, and any spaces stay in the names.
        String[] permissions = context.getString(R.string.fb_permissions).split(",");
        facebookPermissionList.addAll(Arrays.asList(permissions));
        fbLoginButton.setReadPermissions(facebookPermissionList);
        fbLoginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // After the SDK login succeeds, this "me" request is sent asynchronously
                        // asking only for the email field (set below), and the lambda runs when
                        // the response arrives.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                (object, response) -> {
                                    JSONObject jsonObject = response.getJSONObject();
                                    try {
                                        // A JSONException from a missing email is only printed,
                                        // and the flow goes on with whatever fields were set.
                                        fbAdditionalUserData = new FbAdditionalUserDataField();
                                        fbAdditionalUserData.setEmail(jsonObject.getString("email"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Offline, the Graph result is dropped with no message and the
                                    // dialog stays open.
                                    if (NetworkUtil.isOnline()) {

                                        // Profile and token come from the SDK's current global
                                        // state, not from loginResult.
                                        Profile profile = Profile.getCurrentProfile();
                                        AccessToken accessToken = AccessToken.getCurrentAccessToken();

                                        UserManager userManager = CompositionRoot
                                                .getUserManager(context);

                                        progressDialog = new ProgressDialog(context);
                                        progressDialog.setMessage(context.getString(R.string.loading));

                                        // The spinner shows on subscribe and hides on success,
                                        // error or dispose; a token is passed on to getUserInfo to
                                        // load the profile.
                                        compositeDisposable.add(userManager.facebookAuthentication(profile,accessToken,fbAdditionalUserData)
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .doOnSubscribe((disposable) -> progressDialog.show())
                                                        .doFinally(progressDialog::dismiss)
                                                        .subscribe(LoginDialog.this::getUserInfo, throwable -> {
                                                                    System.out.println("facebook login error");
                                                                    throwable.printStackTrace();
                                                                    // A PreconFailedException gets its own shared
                                                                    // dialog; any other error shows the generic Facebook
                                                                    // registration alert.
                                                                    if (throwable instanceof AppManager.PreconFailedException) {
                                                                        ApiErrorUtils.showPreconFailedExceptionDialog(LoginDialog.this.getContext());
                                                                    } else {
                                                                        ShowServiceErrorDescription(context.getResources().getString(R.string.fb_registration_error_title),
                                                                                context.getResources().getString(R.string.fb_registration_generic_error_message));
                                                                    }
                                                                }
                                                        ));
                                    }

                                });

                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // Errors from the SDK itself, before any server call, show the Facebook
                        // login alert, not the registration one.
                        ShowServiceErrorDescription(context.getResources().getString(R.string.fb_login_error_title),
                                context.getResources().getString(R.string.fb_login_generic_error_message));
                    }
                });

        tw_custom_login_button = dialog.findViewById(R.id.tw_custom_login_button);
        tw_custom_login_button.setOnClickListener(view -> {
            AnalyticsUtils.logAnalyticsEvent(context,
                    "onboarding",
                    "",
                    "twitterLogin");
            // The cast needs the dialog to be hosted directly by an Activity context, or the click
            // throws ClassCastException.
            client.authorize((Activity) context, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> twitterSessionResult) {

                    if (NetworkUtil.isOnline()) {

                        UserManager userManager = CompositionRoot
                                .getUserManager(context);

                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getString(R.string.loading));

                        // Same chain as the Facebook path, but the session from the Twitter result
                        // goes straight to the server with no extra profile request.
                        compositeDisposable.add(userManager.twitterAuthentication(twitterSessionResult.data)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe((disposable) -> progressDialog.show())
                                .doFinally(progressDialog::dismiss)
                                .subscribe(LoginDialog.this::getUserInfo, throwable -> {
                                            System.out.println("twitter login error");
                                            throwable.printStackTrace();
                                            if (throwable instanceof AppManager.PreconFailedException) {
                                                ApiErrorUtils.showPreconFailedExceptionDialog(LoginDialog.this.getContext());
                                            } else {
                                                ShowServiceErrorDescription(context.getResources().getString(R.string.tw_registration_error_title),
                                                        context.getResources().getString(R.string.tw_registration_generic_error_message));
                                             }
                                        }
                                ));
                    } else {
                        // Unlike the Facebook path, being offline here is reported with a short
                        // toast.
                        Toast.makeText(context,
                                R.string.no_internet_connection,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(TwitterException e) {
                    e.printStackTrace();
                    // Twitter authorization failures show the login alert; server-side failures
                    // above show the registration alert.
                    ShowServiceErrorDescription(context.getResources().getString(R.string.tw_login_error_title),
                            context.getResources().getString(R.string.tw_login_generic_error_message));
                }
            });
        });

        // The custom button starts the same Facebook login through LoginManager. Its result
        // reaches the callback registered on fbLoginButton through the shared callback manager.
        fb_custom_login_button = dialog.findViewById(R.id.fb_custom_login_button);
        fb_custom_login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtils.logAnalyticsEvent(context,
                        "onboarding",
                        "",
                        "facebookLogin");
                LoginManager.getInstance().logInWithReadPermissions((Activity) context, facebookPermissionList);
            }
        });

        return dialog;
    }

    /**
     * Stores the new token first, then calls unsetAuthenticatedClientProvider, and only then gets
     * a UserManager and asks for the profile, so the profile request comes after both steps.
     * Success goes to goToMain. Errors show the precondition dialog or a long server-error toast
     * and leave this dialog open, with the token already stored.
     */
    final void getUserInfo(UserAccessToken userAccessToken) {
        SharedPreferenceUtil.addToSharedPreferencesByKey(Constant.CURRENT_USER_ACCESS_TOKEN,
                userAccessToken.getAccessToken());
        CompositionRoot.unsetAuthenticatedClientProvider();

        UserManager userManager = CompositionRoot.getUserManager(context);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        compositeDisposable.add(userManager.getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((disposable) -> progressDialog.show())
                .doFinally(progressDialog::dismiss)
                .subscribe(this::goToMain, throwable -> {
                            System.out.println("getProfile error");
                            throwable.printStackTrace();
                            if (throwable instanceof AppManager.PreconFailedException) {
                                ApiErrorUtils.showPreconFailedExceptionDialog(LoginDialog.this.getContext());
                            } else {
                                Toast.makeText(context, context.getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
                            }
                        }
                ));
    }

    /**
     * With a user id of 42, the first topic is "/topics/user_42". The channel topics are
     * subscribed next, the serialized profile is stored under CURRENT_USER_PROFILE, and only then
     * is the dialog dismissed.
     */
    private void goToMain(UserProfile userProfile) {
        FirebaseMessaging.getInstance().subscribeToTopic(String.format("/topics/user_%d", userProfile.getUserId()));
        FirebaseMessagingUtils.subscribeToChannelTopics(context);
        SharedPreferenceUtil.addToSharedPreferencesByKey(Constant.CURRENT_USER_PROFILE,
                ObjectUtil.convertToString(userProfile));
        dismiss();
    }

    /**
     * Shows a plain alert on top of this dialog; its single positive button closes only the alert,
     * so the login dialog stays open for another try.
     */
    final void ShowServiceErrorDescription(String errorTitle, String msg) {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(context);
        a_builder.setMessage(msg)
                .setTitle(errorTitle);

        a_builder.setPositiveButton(R.string.positive_alert_dialog, (dialog, which) -> dialog.dismiss());

        AlertDialog alert = a_builder.create();
        alert.show();
    }

    /**
     * Every result goes to both the Facebook callback manager and the Twitter client, each left to
     * act on what is its own. Without this call neither login callback would fire.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        client.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The null check covers destruction before onCreateDialog ran. Disposing also triggers each
     * chain's doFinally, so a spinner still showing gets hidden.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    /**
     * Whenever a stored user profile exists on resume, the dialog closes itself, so it does not
     * stay over a session that is already logged in.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (SharedPreferenceUtil.GetCurrentUserProfile() != null) {
            dismiss();
        }
    }
}
