/*
 * Holds the OAuth token, token secret, user id and screen name from a Twitter login. The user id
 * is a String here, while TwRegistrationModel stores it as a long.
 * DalteriaApi.twitterAuthentication sends only the token and the secret, as form fields, not this
 * object.
 */
package com.dalteria.core.model.requests.twitter;

public class TwLoginModel {
    public String Oauth_Token;
    public String Oauth_Token_Secret;
    public String User_Id;
    public String Screen_Name;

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

    public String getUser_Id() {
        return User_Id;
    }

    public void setUser_Id(String user_Id) {
        this.User_Id = user_Id;
    }

    public String getScreen_Name() {
        return Screen_Name;
    }

    public void setScreen_Name(String screen_Name) {
        this.Screen_Name = screen_Name;
    }
}
