/*
 * A plain mutable holder for one user's profile values. It has a public no-argument constructor
 * and one getter and one setter per field, so a JSON library can create it empty and then fill it.
 * Every field starts null, and nothing is checked or derived.
 */
package com.dalteria.core.dto.userprofile;

/**
 * The profile of the signed-in user. Stored as JSON in the shared preferences (Jackson) and read
 * from the API (Gson). The type is the account kind ("FB", "TW", or another value for own
 * accounts).
 */
public class UserProfile {

    /**
     * The id is a boxed Integer, so a profile with no id stays null rather than 0. Unboxing it to
     * int while it is unset would throw.
     */
    private Integer userId;
    private String username;
    private String firstname;
    private String lastname;
    private String email;
    /**
     * The birth year is kept as a string and never parsed, so any value in the JSON is accepted.
     */
    private String birthyear;
    private String gender;
    private String city;
    private String profilePictureUrl;
    /**
     * The account kind is a raw string with no check, so an unknown kind is stored as it is.
     */
    private String type;

    /**
     * An empty constructor for JSON libraries that build the object first and set its fields
     * afterwards.
     */
    public UserProfile() {
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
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

    public String getBirthyear() {
        return birthyear;
    }

    public void setBirthyear(String birthyear) {
        this.birthyear = birthyear;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
