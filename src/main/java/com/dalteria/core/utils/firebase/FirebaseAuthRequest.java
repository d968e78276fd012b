/*
 * Makes sure a Firebase Auth session exists for the locally stored user profile and reports the
 * outcome through FirebaseAuthRequestCallback. If Firebase already has a current user, the
 * callback fires at once. Otherwise a custom token is fetched from UserManager on an io thread and
 * used to sign in. The profile is then written to the Firestore users collection before success is
 * reported. Each failure, including having no stored profile, ends in onRequestFailure.
 */
package com.dalteria.core.utils.firebase;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.model.chat.UserForChat;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.firebase.callbacks.FirebaseAuthRequestCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class FirebaseAuthRequest {

    /**
     * Returns null when nobody is signed in to Firebase Auth.
     */
    public FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public void loginFirebaseUser(final Context context, final FirebaseAuthRequestCallback callback) {
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        if (firebaseAuth.getCurrentUser() != null) {
            callback.onLoginSuccess(firebaseAuth.getCurrentUser());
        }
        else {
			final UserProfile currentUser = SharedPreferenceUtil.GetCurrentUserProfile();

			if(currentUser != null) {
				final UserManager userManager = CompositionRoot.getUserManager(context);

				CompositeDisposable compositeDisposable = new CompositeDisposable();
				final ProgressDialog progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getString(R.string.loading));

				// The progress dialog covers only the token fetch. doFinally dismisses it when
				// that stream ends, before the sign-in and the Firestore write below have
				// finished.
				Disposable disposable = userManager
						.getFirebaseToken()
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.doOnSubscribe(disposable1 -> progressDialog.show())
						.doFinally(progressDialog::dismiss)
						.subscribe(token -> {
							firebaseAuth.signInWithCustomToken(token)
									.addOnCompleteListener(task -> {
										if (task.isSuccessful()) {
											final FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

											UserForChat userForChat = new UserForChat(currentUser.getUserId(),
													currentUser.getUsername(),
													currentUser.getFirstname(),
													currentUser.getLastname(),
													currentUser.getEmail(),
													currentUser.getProfilePictureUrl());

											// The document id is the app's user id, so a later
											// sign-in overwrites the same users document instead
											// of adding a new one.
											firebaseFirestore
													.collection("users")
													.document(String.valueOf(userForChat.getId()))
													.set(userForChat)
													.addOnSuccessListener(aVoid -> {
														callback.onLoginSuccess(firebaseAuth.getCurrentUser());
													})
													.addOnFailureListener(e -> {
														callback.onRequestFailure(e);
													});
										} else {
											try {
												// Rethrowing lets one catch pass on any failure. If
												// getException() is null, throw null raises a
												// NullPointerException, which is caught and passed
												// on in the same way.
												throw task.getException();
											} catch (Exception e) {
												callback.onRequestFailure(e);
											}
										}
									});

						}, throwable -> {
							System.out.println("error");
							throwable.printStackTrace();
							// The Rx error is a Throwable but the callback takes an Exception, so
							// it is wrapped and kept as the cause.
							callback.onRequestFailure(new Exception(throwable.getMessage(), throwable));
						});

				compositeDisposable.add(disposable);
			}
			else {
				// With no stored profile no token can be requested, and this exception carries no
				// message.
				callback.onRequestFailure(new Exception());
			}
        }
    }

    /**
     * Ends only the Firebase Auth session and leaves the locally stored profile untouched.
     */
    public static void logoutFirebaseUser() {
        FirebaseAuth.getInstance().signOut();
    }
}
