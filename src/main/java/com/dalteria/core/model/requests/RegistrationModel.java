/*
 * Gathers the six values of a new-account request in one object. They are filled in one go through
 * the constructor or one at a time through the setters; nothing is validated or derived.
 */
package com.dalteria.core.model.requests;

/**
 * Body of POST users: a new own account. Language is the device language code, used by the
 * server for its e-mails.
 */
public class RegistrationModel {

    /**
     * These field names keep their leading capital, which default field-based JSON naming writes
     * out as the keys.
     */
    private String Firstname;
    private String Lastname;
    private String Email;
    private String Username;
    private String Password;
    private String Language;

    public RegistrationModel() {
    }

    /**
     * Six String parameters in a fixed order. Because they all share one type, swapping two
     * arguments compiles and silently sends the wrong values.
     */
    public RegistrationModel(String firstname, String lastname, String email, String username, String password, String language) {
        this.Firstname = firstname;
        this.Lastname = lastname;
        this.Email = email;
        this.Username = username;
        this.Password = password;
        this.Language = language;
    }

    public String getFirstname() {
        return Firstname;
    }

    public void setFirstname(String firstname) {
        this.Firstname = firstname;
    }

    public String getLastname() {
        return Lastname;
    }

    public void setLastname(String lastname) {
        this.Lastname = lastname;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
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

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        this.Language = language;
    }
}
