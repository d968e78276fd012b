/*
 * Replaces the account password. Three fields share one text watcher that turns the save button on
 * or off. Pressing save runs local checks and then calls userManager.changePassword on an IO
 * thread. A progress dialog opens on subscribe and closes in doFinally after success or failure.
 * Results arrive on the main thread as one-button alerts from showDialog, and only the success
 * alert closes the screen.
 */
package com.dalteria.core.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NetworkUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Change of the account password (current, new and confirmation). The new password follows the
 * registration rules: 6 to 32 characters, letters, digits, -.@#!$_ and the Latin range
 * U+00C0 to U+017F.
 */
public class ChangePasswordActivity extends BaseActivity {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button saveButton;
    private ProgressDialog progressDialog;
    private UserManager userManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_change_password);
        backArrowActionBar(getString(R.string.sc_change_password_title));

        userManager = CompositionRoot.getUserManager(this);

        oldPassword = findViewById(R.id.sc_change_password_old);
        newPassword = findViewById(R.id.sc_change_password_new);
        confirmPassword = findViewById(R.id.sc_change_password_confirm);
        saveButton = findViewById(R.id.sc_change_password_button);

        // One watcher serves all three fields, so an edit in any of them re-checks the whole form
        // rather than just the field that changed.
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
        oldPassword.addTextChangedListener(watcher);
        newPassword.addTextChangedListener(watcher);
        confirmPassword.addTextChangedListener(watcher);

        saveButton.setOnClickListener(v -> changePassword());
        // Sets the button's first state from the text the fields hold now, so the screen opens
        // with save disabled at 0.4 alpha when all three are blank.
        enableSubmitIfReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, "Change Password View");
    }

    private void enableSubmitIfReady() {
        // A field holding only spaces counts as empty here, but changePassword still reads the
        // untrimmed text.
        boolean ready = !isEmpty(oldPassword) && !isEmpty(newPassword) && !isEmpty(confirmPassword);
        saveButton.setEnabled(ready);
        saveButton.setAlpha(ready ? 1.0f : 0.4f);
    }

    private boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    /**
     * True when the password breaks the registration rules (the same check as
     * RegistrationActivity.isInvalidPassword).
     */
    static boolean isInvalidPassword(String password) {
        // The length and character checks use the trimmed text. For example, "  abc123  " trims to
        // six characters and passes, while "abc" (3), any 33-character value, or "pass word"
        // (inner space, outside the class) is invalid.
        String trimmed = password.trim();
        return trimmed.length() < 6 || trimmed.length() > 32
                || !trimmed.matches("[-a-zA-Z0-9.@#!$_\\u00C0-\\u017F]+");
    }

    /**
     * Checks the fields in order (rules, confirmation, difference from the current password) and
     * reports only the first failure; then sends the change when online.
     */
    private void changePassword() {
        // These values are read as typed, with no trimming, so the confirmation and same-as-old
        // checks compare exact strings including surrounding spaces.
        String oldValue = oldPassword.getText().toString();
        String newValue = newPassword.getText().toString();
        String confirmValue = confirmPassword.getText().toString();

        // The order decides which single message the user sees. For example, a short new password
        // that also differs from the confirmation reports only the invalid rule.
        if (isInvalidPassword(newValue)) {
            showDialog(getString(R.string.sc_change_password_error_title),
                    getString(R.string.sc_change_password_invalid_message), false);
            return;
        }
        if (!newValue.equals(confirmValue)) {
            showDialog(getString(R.string.sc_change_password_error_title),
                    getString(R.string.sc_change_password_mismatch_message), false);
            return;
        }
        // Compared only when the new value already matches the confirmation, so this catches
        // reusing the current password.
        if (newValue.equals(oldValue)) {
            showDialog(getString(R.string.sc_change_password_error_title),
                    getString(R.string.sc_change_password_same_message), false);
            return;
        }
        // Offline, nothing is sent and only a toast appears, so no progress dialog is created.
        if (!NetworkUtil.isOnline()) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        // A new dialog is built on each attempt and stored in the field that the doOnSubscribe and
        // doFinally callbacks refer to.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sc_change_password_loading));
        cd().add(userManager.changePassword(oldValue, newValue)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> progressDialog.show())
                .doFinally(progressDialog::dismiss)
                .subscribe(result -> {
                    AnalyticsUtils.logAnalyticsEvent(this, "account", "", "changePassword");
                    showDialog(getString(R.string.sc_change_password_success_title),
                            getString(R.string.sc_change_password_success_message), true);
                }, throwable -> {
                    System.out.println("change password error");
                    throwable.printStackTrace();
                    // This exception type gets the shared dialog from ApiErrorUtils. Every other
                    // failure gets the generic failed message.
                    if (throwable instanceof AppManager.PreconFailedException) {
                        ApiErrorUtils.showPreconFailedExceptionDialog(this);
                    } else {
                        showDialog(getString(R.string.sc_change_password_error_title),
                                getString(R.string.sc_change_password_failed_message), false);
                    }
                }));
    }

    /**
     * One-button alert; after a success the button also closes the screen.
     */
    private void showDialog(String title, String message, boolean closeOnDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(R.string.positive_alert_dialog, (dialog, id) -> {
            dialog.dismiss();
            if (closeOnDismiss) {
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });
        // A success alert cannot be cancelled with back or an outside touch, so its button, which
        // finishes the screen, is the only way out. Error alerts stay cancellable and leave the
        // form open for another try.
        builder.setCancelable(!closeOnDismiss);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so that leaving with the back key uses the same slide-out as the
        // success path.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
