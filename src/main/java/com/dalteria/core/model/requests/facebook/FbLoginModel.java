/*
 * Pairs a Facebook user id with its access token. DalteriaApi.facebookAuthentication takes the
 * same two values as separate form fields rather than this object.
 */
package com.dalteria.core.model.requests.facebook;

public class FbLoginModel {
    public String FacebookUserId;
    public String FacebookAccessToken;

    public String getFacebookUserId() {
        return FacebookUserId;
    }

    public void setFacebookUserId(String facebookUserId) {
        FacebookUserId = facebookUserId;
    }

    public String getFacebookAccessToken() {
        return FacebookAccessToken;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        FacebookAccessToken = facebookAccessToken;
    }
}
