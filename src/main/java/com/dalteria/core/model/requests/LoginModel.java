/*
 * Holds the username and password for a sign-in request, filled through the constructor or the
 * setters with no checks.
 */
package com.dalteria.core.model.requests;

/**
 * Body of POST account/authenticate.
 */
public class LoginModel {

    /**
     * Default field-based JSON naming keeps this capitalised spelling in the keys.
     */
    private String Username;
    private String Password;

    public LoginModel() {
    }

    public LoginModel(String username, String password) {
        this.Username = username;
        this.Password = password;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        this.Username = username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        this.Password = password;
    }
}
