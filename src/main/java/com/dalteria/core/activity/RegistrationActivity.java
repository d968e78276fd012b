/*
 * Registration screen that collects first name, last name, username, email and password and
 * submits them through UserManager. The register button is enabled only while all five fields hold
 * non-blank text. A click checks local rules in a fixed order and shows only the first failure in
 * a dialog, logging it as an analytics event. When every rule passes and the device is online, the
 * call runs on an IO thread behind a progress dialog, and its subscription is added to the
 * container from cd(). Success shows a dialog that relaunches LoginActivity; failures map to
 * dialogs by exception type.
 */
package com.dalteria.core.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.dto.registration.EntityIdentifier;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.DeviceLanguage;
import com.dalteria.core.utils.NetworkUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RegistrationActivity extends BaseActivity {

    TextView usernametext,passwordtext,emailtext,nametext,surnametext;
    EditText username, firstname, lastname, email;
    EditText password;
    Button btn_register;
    TextView link;
    /**
     * A new instance is created on each online submit; the Rx chain that uses it shows it on
     * subscribe and dismisses it when the call ends.
     */
    ProgressDialog progressDialog;
    /**
     * Set from CompositionRoot in onCreate before any click handler can run, and used only for the
     * registration call.
     */
    UserManager userManager;

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, "Registration View");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView or Android throws, so this call
        // has to stay above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_registration);
        userManager = CompositionRoot.getUserManager(this);
        getWindow().setBackgroundDrawableResource(R.mipmap.bg_login);

        ImageView backimage = findViewById(R.id.back);
        backimage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });
        // Each clickable range is taken from the builder length right after its label is appended.
        // For example, if acceptStr were 14 characters and termsofStr 5, termofend is 19 and the
        // terms span covers offsets 14 to 19; the same subtraction gives the privacy range at the
        // end.
        SpannableStringBuilder sb = new SpannableStringBuilder();

        String acceptStr = getString(R.string.accept_the) + "  ";
        String termsofStr = getString(R.string.terms_of_service);
        String conjunctionStr = "  " + getString(R.string.and_the) + " ";
        String privacyStr = getString(R.string.privacy);

        sb.append(acceptStr);

        sb.append(termsofStr);
        final int termofend = sb.length();

        sb.append(conjunctionStr);
        sb.append(privacyStr);
        final int privacyend = sb.length();

        ClickableSpan privacySpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(RegistrationActivity.this, WebViewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", RegistrationActivity.this.getString(R.string.privacy_policy));
                intent.putExtra("WEBVIEW_URL", RegistrationActivity.this.getString(R.string.privacy_policy_url));
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        };
        final ClickableSpan termsSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {

                Intent intent = new Intent(RegistrationActivity.this, WebViewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", RegistrationActivity.this.getString(R.string.terms));
                intent.putExtra("WEBVIEW_URL", RegistrationActivity.this.getString(R.string.terms_url));
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);

            }
        };

        // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at its edges; the
        // builder is not edited afterwards, so the bounds stay on the label.
        sb.setSpan(privacySpan, privacyend - privacyStr.length(), privacyend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.setSpan(termsSpan, termofend - termsofStr.length(), termofend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int textColor = getResources().getColor(R.color.white);
        ForegroundColorSpan textColorSpan = new ForegroundColorSpan(textColor);
        // Flags 0 over the full range colour the whole sentence white, both link labels included.
        sb.setSpan(textColorSpan, 0, sb.length(), 0);

        link = findViewById(R.id.link);
        link.setText(sb);

        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan.onClick, so
        // neither link would respond.
        link.setMovementMethod(LinkMovementMethod.getInstance());

        usernametext = findViewById(R.id.usernametext);
        emailtext = findViewById(R.id.emailtext);
        nametext = findViewById(R.id.nametext);
        surnametext = findViewById(R.id.surnametext);
        passwordtext = findViewById(R.id.passwordtext);
        firstname = findViewById(R.id.name);
        lastname = findViewById(R.id.surname);
        email = findViewById(R.id.email);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);


        // One watcher for all five fields: each edit refreshes the button.
        TextWatcher submitWhenReady = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                enableSubmitIfReady();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        };
        // The same watcher instance is attached to all five fields, so a change in any of them
        // re-evaluates the button.
        firstname.addTextChangedListener(submitWhenReady);
        lastname.addTextChangedListener(submitWhenReady);
        username.addTextChangedListener(submitWhenReady);
        email.addTextChangedListener(submitWhenReady);
        password.addTextChangedListener(submitWhenReady);

        btn_register = findViewById(R.id.btn_registration);


        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String eventName;
                // The chain stops at the first failing rule, so a click yields at most one error
                // dialog and one event. eventName is empty only on the submit path, whose success
                // event is logged from onRegistration instead.
                if (isInvalidUsername(username)) {
                    ShowError(getResources().getString(R.string.registration_error_title), getResources().getString(R.string.registration_error_username_message));
                    eventName="RegisterUsernameError";
                } else if (isInvalidPassword(password)) {
                    ShowError(getResources().getString(R.string.registration_error_title), getResources().getString(R.string.registration_error_password_message));
                    eventName="RegisterPswError";
                } else if (!isValidEmail(email)) {
                    ShowError(getResources().getString(R.string.registration_error_title), getResources().getString(R.string.registration_error_email_message));
                    eventName="RegisterEmailError";
                } else if (isInvalidName(firstname)) {
                    ShowError(getResources().getString(R.string.registration_error_title), getResources().getString(R.string.registration_error_firstname_message));
                    eventName="RegisterNameError";
                } else if (isInvalidName(lastname)) {
                    ShowError(getResources().getString(R.string.registration_error_title), getResources().getString(R.string.registration_error_lastname_message));
                    eventName="RegisterLastnameError";
                } else {
                    eventName="";
                    // Connectivity is checked only here, before the request; when offline only a
                    // toast appears and nothing is logged, because eventName is already empty.
                    if (NetworkUtil.isOnline()) {
                        progressDialog = new ProgressDialog(RegistrationActivity.this);
                        progressDialog.setMessage(RegistrationActivity.this.getString(R.string.registration_loading));
                        // subscribeOn moves the call to the IO scheduler and observeOn returns
                        // results to the main thread for the dialogs. doOnSubscribe runs as
                        // subscribe is called from this click, so the progress dialog appears at
                        // once. progressDialog::dismiss binds the dialog instance present when the
                        // chain is built, and doFinally calls it after success, error or disposal.
                        cd().add(userManager.registration(
                                firstname.getText().toString(),
                                lastname.getText().toString(),
                                email.getText().toString(),
                                username.getText().toString(),
                                password.getText().toString(),
                                DeviceLanguage.getCurrentLanguage())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe(disposable -> progressDialog.show())
                                .doFinally(progressDialog::dismiss)
                                .subscribe(
                                        entityIdentifier -> onRegistration(entityIdentifier),
                                        throwable -> {
                                            System.out.println("registration error");
                                            throwable.printStackTrace();
                                            // A precondition failure gets the shared dialog from
                                            // ApiErrorUtils, an invalid username/password
                                            // exception gets the registration-specific message,
                                            // and any other error falls back to the generic login
                                            // error text.
                                            if (throwable instanceof AppManager.PreconFailedException) {
                                                ApiErrorUtils.showPreconFailedExceptionDialog(RegistrationActivity.this);
                                            } else if (throwable instanceof UserManager.InvalidUserNamePasswordException) {
                                                ShowServiceErrorDescription(getResources().getString(R.string.registration_service_error_title), getResources().getString(R.string.registration_service_error_message));
                                            } else {
                                                ShowServiceErrorDescription(getResources().getString(R.string.registration_service_error_title), getResources().getString(R.string.login_generic_error_message));
                                            }
                                        }
                                ));

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    }

                }

                if(!eventName.isEmpty()) {
                    AnalyticsUtils.logAnalyticsEvent(RegistrationActivity.this, "onboarding", "", eventName);
                }
            }
        });
    }


    /**
     * Logs RegisterConfirmed and shows a confirmation dialog; the screen is left only when its
     * positive button is pressed.
     */
    private void onRegistration(EntityIdentifier entityIdentifier){
        AnalyticsUtils.logAnalyticsEvent(RegistrationActivity.this, "onboarding", "", "RegisterConfirmed");
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setMessage(getResources().getString(R.string.registration_success_message))
                .setTitle(getResources().getString(R.string.registration_success_title));
        builder.setPositiveButton(R.string.positive_alert_dialog, (dialog, id) -> {
            dialog.dismiss();
            // Finishing the static LoginActivity instance before starting a new one closes the
            // existing login screen so the fresh one replaces it.
            if (LoginActivity.instance != null) {
                LoginActivity.instance.finish();
            }
            Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
            // FROM_LOGIN_DIALOG is forwarded only when this activity's extras set it to true;
            // missing extras or a false value leave the new intent without it.
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BundleConstant.FROM_LOGIN_DIALOG)) {
                intent.putExtra(BundleConstant.FROM_LOGIN_DIALOG, true);
            }
            startActivity(intent);
            RegistrationActivity.this.finish();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Shown for failures reported by the registration call; its single positive button only
     * dismisses the dialog.
     */
    private void ShowServiceErrorDescription(String title, String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setMessage(description)
                .setTitle(title);
        builder.setPositiveButton(R.string.positive_alert_dialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown for the local validation failures in the click handler, with the same one-button
     * layout.
     */
    private void ShowError(String title, String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setMessage(description)
                .setTitle(title);
        builder.setPositiveButton(R.string.positive_alert_dialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The button is enabled only when all five fields hold non-whitespace text. Each watcher calls
     * this on every edit.
     */
    private void enableSubmitIfReady() {
        boolean isReady = !isEmpty(email) && !isEmpty(username) && !isEmpty(password) &&
                !isEmpty(lastname) && !isEmpty(firstname);
        if (isReady) {
            btn_register.setEnabled(true);
            btn_register.setAlpha(1f);
        } else {
            btn_register.setEnabled(false);
            btn_register.setAlpha(0.4f);
        }
    }

    /**
     * Trimming first means whitespace-only input, such as three spaces, counts as empty and keeps
     * the button disabled.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() == 0;
    }

    /**
     * The trimmed text must be 6 to 32 characters and use only ASCII letters, digits, the symbols
     * - . @ # ! $ _ and characters U+00C0 to U+017F. For example "abc12" fails on length, and
     * "pass word1" fails because the inner space is outside the class.
     */
    public boolean isInvalidPassword(EditText editText) {
        boolean invalid = editText.getText().toString().trim().length() < 6 || editText.getText().toString().trim().length() > 32;
        if (!editText.getText().toString().trim().matches("[-a-zA-Z0-9.@#!$_\\u00C0-\\u017F]+"))
            invalid = true;
        return invalid;
    }

    /**
     * Same shape as the password rule but 3 to 32 characters and without @ # ! $, so "jo" is too
     * short and "jo@x" is rejected for the at sign.
     */
    private boolean isInvalidUsername(EditText editText) {
        boolean invalid = editText.getText().toString().trim().length() < 3 || editText.getText().toString().trim().length() > 32;
        if (!editText.getText().toString().trim().matches("[-a-zA-Z0-9._\\u00C0-\\u017F]+"))
            invalid = true;
        return invalid;
    }

    /**
     * Uses Android's EMAIL_ADDRESS pattern on the trimmed text; unlike its neighbours it returns
     * true for valid input, hence the negation at the call site.
     */
    public boolean isValidEmail(EditText editText) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString().trim()).matches();
    }

    /**
     * Names must be 2 to 32 letters, ASCII or in U+00C0 to U+017F. Hyphens, apostrophes, digits
     * and spaces fall outside the class, so "Anne Marie" is rejected while "Zoë" passes.
     */
    private boolean isInvalidName(EditText editText) {
        boolean invalid = editText.getText().toString().trim().length() < 2 || editText.getText().toString().trim().length() > 32;
        if (!editText.getText().toString().trim().matches("[a-zA-Z\\u00C0-\\u017F]+"))
            invalid = true;
        return invalid;
    }

    /**
     * Alla chiusura (back damento) della Activity, la faccio tornare indietro alla Activity
     * chiamante con una animazione front-back
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
