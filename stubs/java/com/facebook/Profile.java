/*
 * Stand-in for the Facebook SDK's Profile (a sign-in service that is replaced by a local stand-in
 * here): the public profile of the signed-in Facebook user.
 */
package com.facebook;

/**
 * A Facebook user's public profile; the current one is kept for the whole process.
 */
public final class Profile {

    private static volatile Profile currentProfile;

    private final String id;
    private final String firstName;
    private final String lastName;
    private final String name;

    public Profile(String id, String firstName, String lastName, String name) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.name = name;
    }

    /** The signed-in user's profile, or null when nobody is signed in. */
    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /** Sets (or with null, clears) the signed-in user's profile. */
    public static void setCurrentProfile(Profile profile) {
        // Kept in memory only, whereas the SDK also stores the profile between launches.
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }
}
