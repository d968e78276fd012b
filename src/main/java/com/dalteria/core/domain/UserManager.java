/*
 * Declares account operations as RxJava Singles: email registration and login, Facebook and
 * Twitter sign-up and sign-in, profile reads and edits, password change and recovery, and fetching
 * a Firebase token. Email registration yields an EntityIdentifier, while every login and every
 * social registration yields a UserAccessToken.
 */
package com.dalteria.core.domain;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.dalteria.core.dto.authentication.UserAccessToken;
import com.dalteria.core.dto.registration.EntityIdentifier;
import com.dalteria.core.dto.userprofile.UpdateUserProfile;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.model.requests.facebook.FbAdditionalUserDataField;
import com.twitter.sdk.android.core.TwitterSession;

import io.reactivex.Single;

public interface UserManager {

    Single<EntityIdentifier> registration (String firstname, String lastname, String email,
                                           String username, String password,
                                           String language);

    Single<UserAccessToken> authentication (String email, String password);

    /**
     * Takes the Facebook SDK profile and access token plus extra user data fields.
     * facebookAuthentication below has the same parameters.
     */
    Single<UserAccessToken> facebookRegistration (Profile profile, AccessToken accessToken, FbAdditionalUserDataField userDataField);

    Single<UserAccessToken> facebookAuthentication (Profile profile, AccessToken accessToken, FbAdditionalUserDataField userDataField);

    /**
     * Both Twitter methods take only the Twitter SDK session.
     */
    Single<UserAccessToken> twitterRegistration (TwitterSession twitterSession);

    Single<UserAccessToken> twitterAuthentication (TwitterSession twitterSession);


    Single<UserProfile> getProfile ();

    /**
     * Takes an UpdateUserProfile and emits the resulting UserProfile, the same type that
     * getProfile returns.
     */
    Single<UserProfile> editProfile (UpdateUserProfile updateUserProfile);

    Single<Boolean> changePassword (String oldPassword, String newPassword);

    Single<Boolean> recoveryPassword (String email, String username, String language);

    Single<String> getFirebaseToken ();

    /**
     * These four exceptions are unchecked and have no fields or messages, so callers can tell the
     * failures apart only by their type.
     */
    class InvalidUserNamePasswordException extends RuntimeException {
    }

    class InvalidPasswordException extends RuntimeException {
    }

    class EmailAlreadyRegisteredException extends RuntimeException {
    }

    class InvalidPersonalCodeException extends RuntimeException {
    }

}
