package com.dalteria.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.configuration.Constant;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.dto.authentication.UserAccessToken;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.firebaseMessaging.FirebaseMessagingUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Login with username or email and password. On success the token and the profile are stored and
 * the user goes to the main screen, or back to the screen that opened the login dialog when the
 * "com.dalteria.from.login_dialog" extra is true. The running instance is kept in
 * {@link #instance} so that registration and password recovery can close it.
 */
public class LoginActivity extends BaseActivity {

    /**
     * The latest login screen created, or null before the first one; other screens finish it
     * before opening a new one. It is not cleared on destroy, because PasswordRecoveryActivity
     * calls finish() on it without a null check (finishing a finished activity does nothing).
     */
    public static Activity instance;

    private EditText usernameEmail;
    private EditText password;
    private Button loginButton;
    private ProgressDialog progressDialog;
    private UserManager userManager;
    private boolean fromLoginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.mipmap.bg_login);
        setContentView(R.layout.activity_sc_login);

        // Set on every creation, so it always points to the newest login screen.
        instance = this;
        userManager = CompositionRoot.getUserManager(this);

        Bundle extras = getIntent().getExtras();
        // A missing extra counts as a normal login, which goes to the main screen.
        fromLoginDialog = extras != null && extras.getBoolean(BundleConstant.FROM_LOGIN_DIALOG, false);

        ImageView backButton = findViewById(R.id.sc_login_back);
        backButton.setImageResource(R.mipmap.back_icon);
        backButton.setOnClickListener(v -> {
            // Closes without setting a result, so a caller waiting on the login dialog gets
            // RESULT_CANCELED.
            finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        });

        usernameEmail = findViewById(R.id.sc_login_username_email);
        password = findViewById(R.id.sc_login_password);
        loginButton = findViewById(R.id.sc_login_button);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableSubmitIfReady();
            }
        };
        usernameEmail.addTextChangedListener(watcher);
        password.addTextChangedListener(watcher);
        // The keyboard's Done logs in only when the button would be enabled. Otherwise the event
        // goes on to the default handling.
        password.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled()) {
                login();
                return true;
            }
            return false;
        });

        loginButton.setOnClickListener(v -> login());

        TextView forgotPassword = findViewById(R.id.sc_login_forgot_password);
        forgotPassword.setOnClickListener(v -> {
            Intent intent = new Intent(this, PasswordRecoveryActivity.class);
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        });
        enableSubmitIfReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, "Login View");
    }

    /**
     * The button is enabled only when both fields hold text other than spaces.
     */
    private void enableSubmitIfReady() {
        boolean ready = !isEmpty(usernameEmail) && !isEmpty(password);
        loginButton.setEnabled(ready);
        loginButton.setAlpha(ready ? 1.0f : 0.4f);
    }

    private boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    /**
     * Sends the trimmed username or email with the password as typed. Offline, only a toast is
     * shown and nothing is sent.
     */
    private void login() {
        // Guards both entry points, the button and the keyboard action, against blank fields.
        if (isEmpty(usernameEmail) || isEmpty(password)) {
            return;
        }
        if (!NetworkUtil.isOnline()) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsUtils.logAnalyticsEvent(this, "onboarding", "", "login");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sc_login_loading));
        // Only the username or email is trimmed. Spaces typed in the password are sent as they
        // are.
        cd().add(userManager.authentication(usernameEmail.getText().toString().trim(),
                password.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> progressDialog.show())
                .doFinally(progressDialog::dismiss)
                .subscribe(this::getUserInfo, throwable -> {
                    System.out.println("login error");
                    throwable.printStackTrace();
                    if (throwable instanceof AppManager.PreconFailedException) {
                        ApiErrorUtils.showPreconFailedExceptionDialog(this);
                    } else if (throwable instanceof UserManager.InvalidPasswordException) {
                        showServiceErrorDescription(getString(R.string.sc_login_error_title),
                                getString(R.string.sc_login_invalid_password_message));
                    } else if (throwable instanceof UserManager.InvalidUserNamePasswordException) {
                        showServiceErrorDescription(getString(R.string.sc_login_error_title),
                                getString(R.string.sc_login_invalid_user_message));
                    } else {
                        showServiceErrorDescription(getString(R.string.sc_login_error_title),
                                getString(R.string.login_generic_error_message));
                    }
                }));
    }

    /**
     * Saves the token and drops the cached authenticated client before the profile request is
     * built, so users/me goes out with the new token.
     */
    private void getUserInfo(UserAccessToken accessToken) {
        SharedPreferenceUtil.addToSharedPreferencesByKey(
                Constant.CURRENT_USER_ACCESS_TOKEN, accessToken.getAccessToken());
        CompositionRoot.unsetAuthenticatedClientProvider();

        // A fresh manager is obtained after the cached client is dropped. The field was obtained
        // in onCreate, before the token existed.
        UserManager userManager = CompositionRoot.getUserManager(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        cd().add(userManager.getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> progressDialog.show())
                .doFinally(progressDialog::dismiss)
                .subscribe(this::goToMain, throwable -> {
                    System.out.println("getProfile error");
                    throwable.printStackTrace();
                    if (throwable instanceof AppManager.PreconFailedException) {
                        ApiErrorUtils.showPreconFailedExceptionDialog(this);
                    } else {
                        Toast.makeText(this, getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
                    }
                }));
    }

    /**
     * Subscribes the per-user topic and the channel topics, stores the profile, then either
     * returns to the screen under the login dialog (which closes itself once a profile is stored)
     * or opens the main screen on a fresh task.
     */
    private void goToMain(UserProfile profile) {
        // One topic per user, e.g. user id 42 gives "/topics/user_42".
        FirebaseMessaging.getInstance().subscribeToTopic(String.format("/topics/user_%d", profile.getUserId()));
        FirebaseMessagingUtils.subscribeToChannelTopics(this);
        // The profile is stored last. The screen under the login dialog waits for a stored profile
        // before it closes.
        SharedPreferenceUtil.addToSharedPreferencesByKey(Constant.CURRENT_USER_PROFILE, ObjectUtil.convertToString(profile));

        if (fromLoginDialog) {
            // RESULT_OK tells the caller the login succeeded.
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // Clearing the task means back from the main screen does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void showServiceErrorDescription(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(R.string.positive_alert_dialog, (dialog, id) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
