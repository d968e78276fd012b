/*
 * Gathers the Twitter OAuth token and secret, numeric user id, screen name, and first and last
 * name for a Twitter sign-up. DalteriaApi.twitterRegistration sends a whole instance as the
 * request body. String fields left unset stay null.
 */
package com.dalteria.core.model.requests.twitter;

public class TwRegistrationModel {
    public String Oauth_Token;
    public String Oauth_Token_Secret;
    /**
     * This is a long, unlike the String user id in TwLoginModel, so moving a value between the two
     * needs a parse or String.valueOf. An unset value reads 0.
     */
    public long User_Id;
    public String Screen_Name;
    public String Firstname;
    public String Lastname;

    public String getOauth_Token() {
        return Oauth_Token;
    }

    public void setOauth_Token(String oauth_Token) {
        this.Oauth_Token = oauth_Token;
    }

    public String getOauth_Token_Secret() {
        return Oauth_Token_Secret;
    }

    public void setOauth_Token_Secret(String oauth_token_secret) {
        this.Oauth_Token_Secret = oauth_token_secret;
    }

    public long getUser_Id() {
        return User_Id;
    }

    public void setUser_Id(long user_Id) {
        this.User_Id = user_Id;
    }

    public String getScreen_Name() {
        return Screen_Name;
    }

    public void setScreen_Name(String screen_Name) {
        this.Screen_Name = screen_Name;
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
}
