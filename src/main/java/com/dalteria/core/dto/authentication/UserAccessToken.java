/*
 * Session data returned on login: the access token plus its expiry and the last-request,
 * last-login and user-creation times, all kept as unparsed strings.
 */
package com.dalteria.core.dto.authentication;

public class UserAccessToken {

    private String accessToken;
    /**
     * This is raw server text that nothing here parses or checks, so any expiry comparison must
     * convert it first.
     */
    private String accessExpiresOn;
    private String lastUserRequestOn;
    private String lastUserLoginOn;
    private String userCreatedOn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessExpiresOn() {
        return accessExpiresOn;
    }

    public void setAccessExpiresOn(String accessExpiresOn) {
        this.accessExpiresOn = accessExpiresOn;
    }

    public String getLastUserRequestOn() {
        return lastUserRequestOn;
    }

    public void setLastUserRequestOn(String lastUserRequestOn) {
        this.lastUserRequestOn = lastUserRequestOn;
    }

    public String getLastUserLoginOn() {
        return lastUserLoginOn;
    }

    public void setLastUserLoginOn(String lastUserLoginOn) {
        this.lastUserLoginOn = lastUserLoginOn;
    }

    public String getUserCreatedOn() {
        return userCreatedOn;
    }

    public void setUserCreatedOn(String userCreatedOn) {
        this.userCreatedOn = userCreatedOn;
    }
}
