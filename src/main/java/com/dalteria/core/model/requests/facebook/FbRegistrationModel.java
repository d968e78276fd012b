/*
 * Collects the Facebook user id, access token, Facebook username, first and last name, and email
 * for a Facebook sign-up, and DalteriaApi.facebookRegistration sends a whole instance as the
 * request body. All six values are public Strings with matching accessors. Each setter assigns the
 * field directly, so the field and its accessor always agree. Nothing here checks input, so any
 * value left unset stays null.
 */
package com.dalteria.core.model.requests.facebook;

public class FbRegistrationModel {

    public String FacebookUserId;

    public String FacebookAccessToken;

    public String FacebookUsername;

    public String Firstname;

    public String Lastname;

    public String Email;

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

    public String getFacebookUsername() {
        return FacebookUsername;
    }

    public void setFacebookUsername(String facebookUsername) {
        FacebookUsername = facebookUsername;
    }

    public String getFirstname() {
        return Firstname;
    }

    public void setFirstname(String firstname) {
        Firstname = firstname;
    }

    public String getLastname() {
        return Lastname;
    }

    public void setLastname(String lastname) {
        Lastname = lastname;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }
}
