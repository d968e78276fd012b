/*
 * Lets a user ask for a password reset by typing either an email address or a username into one
 * field. A text watcher enables the reset button only while the trimmed field is non-empty.
 * resetPassword checks connectivity, logs an analytics event, decides whether the input is an
 * email and calls userManager.recoveryPassword on an IO thread, with a progress dialog shown for
 * the request's lifetime. Success shows a dialog whose button closes this screen and restarts
 * LoginActivity; failure shows either a precondition dialog or a generic error dialog.
 */
package com.dalteria.core.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.DeviceLanguage;
import com.dalteria.core.utils.NetworkUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PasswordRecoveryActivity extends BaseActivity {

    private EditText username_email;
    private Button resetButton;
    private ProgressDialog progressDialog;
    /**
     * Set from CompositionRoot in onCreate; resetPassword relies on it being set first.
     */
    private UserManager userManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.mipmap.bg_login);
        setContentView(R.layout.activity_password_recovery);

        userManager = CompositionRoot.getUserManager(this);

        ImageView backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // Same exit animation as onBackPressed.
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });


        username_email = findViewById(R.id.username_email);//can be email address or username of the user

        username_email.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so the button always reflects the field's current
                // text.
                enableSubmitIfReady();
            }
        });

        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 resetPassword();
            }
        });
    }


    /**
     * Whitespace-only input counts as empty: "  " trims to length 0, so the button is disabled and
     * dimmed to 40% opacity.
     */
    private void enableSubmitIfReady() {

        if(isEmpty(username_email)){
            resetButton.setEnabled(false);
            resetButton.setAlpha(0.4f);
        } else{
            resetButton.setEnabled(true);
            resetButton.setAlpha(1.0f);
        }
    }

    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() == 0;
    }

    public void resetPassword() {

        if (NetworkUtil.isOnline()) {

            AnalyticsUtils.logAnalyticsEvent(
                    PasswordRecoveryActivity.this,
                    "onboarding",
                    "",
                    "recoveryPsw");

            // A new dialog is made on each call. It is shown when the request is subscribed and
            // dismissed in doFinally, which runs on success, error or disposal.
            progressDialog = new ProgressDialog(PasswordRecoveryActivity.this);
            progressDialog.setMessage("");

            // Exactly one of email and username is non-null when the request is made.
            String email = null;
            String username = null;

            // Input that matches Patterns.EMAIL_ADDRESS goes in email and username stays null;
            // anything else goes in username and email stays null.
            if(isValidEmail(username_email)){
                email = username_email.getText().toString();
            }
            else{
                username = username_email.getText().toString();
            }

            // Added to the container from cd() so the subscription can be disposed with the
            // activity; the request runs on Schedulers.io and the results and dialogs come back on
            // the main thread.
            cd().add(userManager.recoveryPassword(email, username, DeviceLanguage.getCurrentLanguage())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> progressDialog.show())
                    .doFinally(progressDialog::dismiss)
                    .subscribe(this::onRecoveryPassword,
                            throwable -> {
                        System.out.println("recovery password error");
                        throwable.printStackTrace();
                        // A PreconFailedException gets its own dialog from ApiErrorUtils; every
                        // other error gets the generic recovery error dialog.
                        if (throwable instanceof AppManager.PreconFailedException){
                            ApiErrorUtils.showPreconFailedExceptionDialog(this);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getResources().getString(R.string.password_recovery_error_message))
                                    .setTitle(getResources().getString(R.string.password_recovery_error_title));
                            builder.setPositiveButton(R.string.positive_alert_dialog, (dialog, id) -> dialog.dismiss());
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }));
            } else {
            // Offline: nothing is sent and no analytics event is logged.
            Toast.makeText(PasswordRecoveryActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The Boolean value is not inspected, so any successful emission shows the success dialog.
     */
    private void onRecoveryPassword(Boolean res) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.password_recovery_success_message)).setTitle(getResources().getString(R.string.password_recovery_success_title));
        // Confirming closes this screen, finishes the activity held in LoginActivity.instance and
        // starts a new LoginActivity, so the user lands on a fresh login screen.
        builder.setPositiveButton(R.string.positive_alert_dialog, (dialog, which) -> {
            dialog.dismiss();
            finish();

            LoginActivity.instance.finish();

            Intent intent = new Intent(PasswordRecoveryActivity.this,LoginActivity.class);
            startActivity(intent);
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The text is trimmed before matching, so surrounding spaces do not stop an email from being
     * recognised.
     */
    public boolean isValidEmail(EditText etText) {

        String emailInput = etText.getText().toString().trim();

        return Patterns.EMAIL_ADDRESS.matcher(emailInput).matches();
    }

    @Override
    public void onBackPressed() {
        // Plays the same slide animation as the back arrow after the default back handling.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
