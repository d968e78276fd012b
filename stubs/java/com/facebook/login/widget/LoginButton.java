/*
 * Stand-in for the Facebook SDK's LoginButton (a sign-in service that is replaced by a local
 * stand-in here): a plain Button that logs in through LoginManager when clicked, or logs out when
 * someone is signed in. It reads no custom XML attributes.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * "Log in with Facebook" button.
 */
public class LoginButton extends Button {

    private static final String LOG_IN_TEXT = "Continue with Facebook";
    private static final String LOG_OUT_TEXT = "Log out";

    private final List<String> readPermissions = new ArrayList<>();
    private OnClickListener externalListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0) {
            setText(AccessToken.getCurrentAccessToken() != null ? LOG_OUT_TEXT : LOG_IN_TEXT);
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    // Logs out at once, whereas the SDK button by default asks for confirmation
                    // first.
                    LoginManager.getInstance().logOut();
                    setText(LOG_IN_TEXT);
                } else {
                    // The text keeps saying log in until the next click, whereas the SDK button
                    // follows token changes.
                    LoginManager.getInstance().logInWithReadPermissions(activity(), readPermissions);
                }
                if (externalListener != null) {
                    externalListener.onClick(v);
                }
            }
        });
    }

    /** An extra listener, called after the button's own login handling. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalListener = listener;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions.clear();
        if (permissions != null) {
            readPermissions.addAll(permissions);
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
