/*
 * Carries the editable profile fields as a bean with a no-argument constructor and plain
 * accessors; nothing here validates or converts them, so callers must supply values already in the
 * format the server expects.
 */
package com.dalteria.core.dto.userprofile;

/**
 * Body of PUT users/me: the editable profile fields. The picture is a Base64 PNG; coordinates are
 * those of the chosen city.
 */
public class UpdateUserProfile {

    private String firstname;
    private String lastname;
    private String email;
    private String city;
    /**
     * A String, not a number, so whatever text is set is sent as is.
     */
    private String birthyear;
    private String gender;
    /**
     * Boxed Double, so an unset coordinate stays null instead of 0.0; unboxing getLatitude() or
     * getLongitude() into a double throws NullPointerException when unset.
     */
    private Double latitude;
    private Double longitude;
    private String personalCode;
    /**
     * Base64 text is 4 characters for every 3 input bytes, e.g. a 30000-byte PNG becomes 40000
     * characters, so this field is most of the body's size.
     */
    private String profilePicture;

    public UpdateUserProfile() {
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

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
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

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getPersonalCode() {
        return personalCode;
    }

    public void setPersonalCode(String personalCode) {
        this.personalCode = personalCode;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }
}
