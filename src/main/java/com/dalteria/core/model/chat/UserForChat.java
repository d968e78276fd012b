/*
 * A serializable holder of a user's chat-facing identity: a numeric id plus names, e-mail and
 * picture URL. It has a no-argument constructor for object mappers and a full constructor that
 * copies all six values in order.
 */
package com.dalteria.core.model.chat;

import java.io.Serializable;

/**
 * The chat copy of a user profile, kept in the Firestore "users" collection. Serializable because
 * screens pass it in intents.
 */
public class UserForChat implements Serializable {

    /**
     * A fixed serialization version. Changing it makes instances serialized with the old value
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so an unset id reads as 0 rather than null.
     */
    private int id;
    private String username;
    private String firstname;
    private String lastname;
    private String email;
    private String profilePictureUrl;

    public UserForChat() {
    }

    /**
     * The arguments follow the field order. Five of them are Strings, so swapping two still
     * compiles and stores the wrong values.
     */
    public UserForChat(int id, String username, String firstname, String lastname, String email, String profilePictureUrl) {
        this.id = id;
        this.username = username;
        this.firstname = firstname;
        this.lastname = lastname;
        this.email = email;
        this.profilePictureUrl = profilePictureUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }
}
