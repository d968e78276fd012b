/*
 * Turns the raw HTTP responses of DalteriaApiService into RxJava Singles that carry either a
 * domain value or a typed exception. Each method sends one request and then, inside flatMap,
 * checks the response in order: a successful response yields its payload (or true), HTTP 412
 * becomes AppManager.PreconFailedException in most methods, and some methods read a numeric code
 * from the JSON error body to pick a specific exception. Anything else becomes a retrofit
 * HttpException. Twitter and Facebook login fall back to their own registration on error code
 * 1008, and a successful registration logs in again, so one subscription can issue several
 * requests in sequence.
 */
package com.dalteria.core.domain.impl;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.dto.authentication.FirebaseTokenResponse;
import com.dalteria.core.dto.authentication.LoginResponse;
import com.dalteria.core.dto.authentication.UserAccessToken;
import com.dalteria.core.dto.registration.EntityIdentifier;
import com.dalteria.core.dto.registration.RegistrationResponse;
import com.dalteria.core.dto.userprofile.UpdateUserProfile;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.dto.userprofile.UserProfileResponse;
import com.dalteria.core.model.requests.facebook.FbAdditionalUserDataField;
import com.dalteria.core.network.api.service.DalteriaApiService;
import com.twitter.sdk.android.core.TwitterSession;

import io.reactivex.Single;

import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Implementación del manager de los usuarios.
 */
public class UserManagerImpl implements UserManager {

    /**
     * Servicio utilizado para realizar los envíos de las peticiones al servidor.
     */
    private DalteriaApiService dalteriaApiService;

    /**
     * Constructor.
     *
     * @param dalteriaApiService Servicio utilizado para realizar los envíos de las peticiones al servidor.
     */
    public UserManagerImpl(DalteriaApiService dalteriaApiService) {
        this.dalteriaApiService = dalteriaApiService;
    }

    /**
     * Resolves to the UserAccessToken taken from the login body. The 412 check comes before the
     * error body is parsed, so a 412 never reaches the code test. After that, error code 1011
     * gives InvalidPasswordException, 1009 gives InvalidUserNamePasswordException and any other
     * code gives HttpException.
     */
    @Override
    public Single<UserAccessToken> authentication(String username, String password) {
        // The service yields the whole Response, so non-2xx statuses arrive here as values rather
        // than as errors; that is what lets the lambda inspect code() and errorBody().
        final Single<Response<LoginResponse>> dalteriaRepositoryResult = dalteriaApiService.authentication(username, password);
        return dalteriaRepositoryResult.flatMap(loginResponseResponse -> {
            // A 2xx response with a null body is not treated as success and falls through to the
            // branches below.
            if (loginResponseResponse.isSuccessful() && loginResponseResponse.body() != null) {
                return Single.just(loginResponseResponse.body().getAccessToken());
            } else if (loginResponseResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                // errorBody() is a stream that can be read only once, so it is read once into
                // jObjError. If the body is not JSON or has no integer code, the JSONException
                // thrown here inside the mapper is emitted as the Single's error instead of a
                // typed exception.
                final JSONObject jObjError = new JSONObject(loginResponseResponse.errorBody().string());
                // Example: code 1011 passes both this test and the inner one, giving
                // InvalidPasswordException; code 1009 passes only this outer test.
                if(jObjError.getInt("code") == 1009 || jObjError.getInt("code") == 1011) {
                    if(jObjError.getInt("code") == 1011) {
                        return Single.error(new InvalidPasswordException());
                    } else {
                        return Single.error(new InvalidUserNamePasswordException());
                    }
                } else {
                    // HttpException keeps the Response, so subscribers can still read its status
                    // code.
                    return Single.error(new HttpException(loginResponseResponse));
                }
            }
        });
    }

    /**
     * Uses the same success and 412 handling as authentication, but error code 1008 triggers
     * twitterRegistration. That call runs this method again on success, so the subscriber receives
     * the token from the second login.
     */
    @Override
    public Single<UserAccessToken> twitterAuthentication(TwitterSession twitterSession) {
        final Single<Response<LoginResponse>> dalteriaRepositoryResult = dalteriaApiService.twitterAuthentication(twitterSession);
        return dalteriaRepositoryResult.flatMap(loginResponseResponse -> {
            if (loginResponseResponse.isSuccessful() && loginResponseResponse.body() != null) {
                return Single.just(loginResponseResponse.body().getAccessToken());
            } else if (loginResponseResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                final JSONObject jObjError = new JSONObject(loginResponseResponse.errorBody().string());
                if (jObjError.getInt("code") == 1008) {
                    // The returned Single takes the place of the failed login in the chain; its
                    // result or error becomes this method's result.
                    return twitterRegistration(twitterSession);
                } else {
                    return Single.error(new HttpException(loginResponseResponse));
                }
            }
        });
    }

    /**
     * Follows the pattern of twitterAuthentication. The login request uses only profile and
     * accessToken; mAdditionalUserDataField is carried along solely so that a 1008 error can pass
     * it to facebookRegistration.
     */
    @Override
    public Single<UserAccessToken> facebookAuthentication(Profile profile, AccessToken accessToken, FbAdditionalUserDataField mAdditionalUserDataField) {
        final Single<Response<LoginResponse>> dalteriaRepositoryResult = dalteriaApiService.facebookAuthentication(profile, accessToken);
        return dalteriaRepositoryResult.flatMap(loginResponseResponse -> {
            if (loginResponseResponse.isSuccessful() && loginResponseResponse.body() != null) {
                return Single.just(loginResponseResponse.body().getAccessToken());
            } else if (loginResponseResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                final JSONObject jObjError = new JSONObject(loginResponseResponse.errorBody().string());
                if (jObjError.getInt("code") == 1008) {
                    return facebookRegistration(profile, accessToken, mAdditionalUserDataField);
                } else {
                    return Single.error(new HttpException(loginResponseResponse));
                }
            }
        });
    }

    /**
     * Returns no registration payload: a successful response with a body triggers
     * facebookAuthentication with the same arguments, so subscribers get a UserAccessToken. No
     * error-body code is parsed here.
     */
    @Override
    public Single<UserAccessToken> facebookRegistration(Profile profile, AccessToken accessToken, FbAdditionalUserDataField mAdditionalUserDataField) {
        final Single<Response<RegistrationResponse>> dalteriaRepositoryResult = dalteriaApiService.facebookRegistration(profile, accessToken, mAdditionalUserDataField);
        return dalteriaRepositoryResult.flatMap(registrationResponseResponse -> {
            if (registrationResponseResponse.isSuccessful() && registrationResponseResponse.body() != null) {
                return facebookAuthentication(profile, accessToken, mAdditionalUserDataField);
            } else if (registrationResponseResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                return Single.error(new HttpException(registrationResponseResponse));
            }
        });
    }

    /**
     * Mirrors facebookRegistration for a TwitterSession: success leads straight into
     * twitterAuthentication, so registration and login complete as one Single.
     */
    @Override
    public Single<UserAccessToken> twitterRegistration(TwitterSession twitterSession) {
        final Single<Response<RegistrationResponse>> dalteriaRepositoryResult = dalteriaApiService.twitterRegistration(twitterSession);
        return dalteriaRepositoryResult.flatMap(registrationResponseResponse -> {
            if (registrationResponseResponse.isSuccessful() && registrationResponseResponse.body() != null) {
                return twitterAuthentication(twitterSession);
            } else if (registrationResponseResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                return Single.error(new HttpException(registrationResponseResponse));
            }
        });
    }

    /**
     * Resolves to the UserProfile the server returns after the update, not the UpdateUserProfile
     * that was sent. Error code 1006 maps to EmailAlreadyRegisteredException, 8001 maps to
     * InvalidPersonalCodeException, and other codes become HttpException.
     */
    @Override
    public Single<UserProfile> editProfile(UpdateUserProfile updateProfile) {
        final Single<Response<UserProfileResponse>> dalteriaRepositoryResult = dalteriaApiService.updateProfile(updateProfile);
        return dalteriaRepositoryResult.flatMap(userProfileResponseResponse -> {
            if (userProfileResponseResponse.isSuccessful() && userProfileResponseResponse.body() != null) {
                return Single.just(userProfileResponseResponse.body().getUserProfile());
            } else if (userProfileResponseResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                final JSONObject jObjError = new JSONObject(userProfileResponseResponse.errorBody().string());
                if (jObjError.getInt("code") == 1006) {
                    return Single.error(new EmailAlreadyRegisteredException());
                } else if (jObjError.getInt("code") == 8001) {
                    return Single.error(new InvalidPersonalCodeException());
                } else {
                    return Single.error(new HttpException(userProfileResponseResponse));
                }
            }

        });
    }

    /**
     * Emits true for any 2xx status and never emits false, since failures arrive only as errors.
     * The body is not checked because the response type is Void.
     */
    @Override
    public Single<Boolean> changePassword(String oldPass, String newPass) {
        final Single<Response<Void>> dalteriaRepositoryResult = dalteriaApiService.changePassword(oldPass, newPass);
        return dalteriaRepositoryResult.flatMap(voidResponse -> {
            if (voidResponse.isSuccessful()) {
                return Single.just(true);
            } else if (voidResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                return Single.error(new HttpException(voidResponse));
            }
        });
    }

    /**
     * Follows the same contract as changePassword: true on any 2xx, an error otherwise, with no
     * error-body codes inspected.
     */
    @Override
    public Single<Boolean> recoveryPassword(String email, String username, String language) {
        final Single<Response<Void>> dalteriaRepositoryResult = dalteriaApiService.recoveryPassword(email, username, language);
        return dalteriaRepositoryResult.flatMap(voidResponse -> {
            if (voidResponse.isSuccessful()) {
                return Single.just(true);
            } else if (voidResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                return Single.error(new HttpException(voidResponse));
            }
        });
    }

    /**
     * Unlike the social registrations, this does not log in afterwards; it resolves to the
     * EntityIdentifier in the body. Error code 1007 maps to InvalidUserNamePasswordException, the
     * same type authentication uses for code 1009.
     */
    @Override
    public Single<EntityIdentifier> registration(String firstname, String lastname, String email, String username, String password, String language) {
        final Single<Response<RegistrationResponse>> dalteriaRepositoryResult = dalteriaApiService.registration(firstname, lastname, email, username, password, language);
        return dalteriaRepositoryResult.flatMap(registrationResponseResponse -> {
            if (registrationResponseResponse.isSuccessful() && registrationResponseResponse.body() != null) {
                return Single.just(registrationResponseResponse.body().getId());
            } else if (registrationResponseResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                final JSONObject jObjError = new JSONObject(registrationResponseResponse.errorBody().string());
                if (jObjError.getInt("code") == 1007) {
                    return Single.error(new InvalidUserNamePasswordException());
                } else {
                    return Single.error(new HttpException(registrationResponseResponse));
                }
            }
        });
    }

    /**
     * The error body is never parsed here, so every failure other than 412 is a plain
     * HttpException.
     */
    @Override
    public Single<UserProfile> getProfile() {
        final Single<Response<UserProfileResponse>> dalteriaRepositoryResult = dalteriaApiService.getProfile();
        return dalteriaRepositoryResult.flatMap(userProfileResponseResponse -> {
            if (userProfileResponseResponse.isSuccessful() && userProfileResponseResponse.body() != null) {
                return Single.just(userProfileResponseResponse.body().getUserProfile());
            } else if (userProfileResponseResponse.code() == 412) {
                return Single.error(new AppManager.PreconFailedException());
            } else {
                return Single.error(new HttpException(userProfileResponseResponse));
            }
        });
    }

    /**
     * Returns only the token string, which sits two levels inside the body. There is no 412
     * branch, so a 412 arrives as HttpException rather than PreconFailedException.
     */
    @Override
    public Single<String> getFirebaseToken() {
        final Single<Response<FirebaseTokenResponse>> dalteriaRepositoryResult = dalteriaApiService.getFirebaseToken();
        return dalteriaRepositoryResult.flatMap(firebaseTokenResponseResponse -> {
            if (firebaseTokenResponseResponse.isSuccessful() && firebaseTokenResponseResponse.body() != null) {
                // If getFirebaseToken() is null, the NullPointerException thrown in the mapper
                // becomes the Single's error; a null token also fails, because Single.just rejects
                // null.
                return Single.just(firebaseTokenResponseResponse.body().getFirebaseToken().getToken());
            } else {
                return Single.error(new HttpException(firebaseTokenResponseResponse));
            }
        });
    }

}
