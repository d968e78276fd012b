/*
 * Stand-in for the Facebook SDK's FacebookCallback (a sign-in service that is replaced by a local
 * stand-in here).
 */
package com.facebook;

/**
 * The outcome of a Facebook operation such as a login.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
