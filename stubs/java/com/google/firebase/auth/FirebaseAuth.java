/*
 * Stand-in for Firebase Authentication's FirebaseAuth (a sign-in service that is not served
 * here): signs in with the custom token the app gets from its backend. The backend replacement
 * issues that token as "fbtoken:<uid>"; the signed-in user's uid is the part after the prefix, or
 * the whole token when it has no prefix. The signed-in user is kept for the whole process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Holds the current Firebase user; sign-in results come back as play-services Tasks.
 */
public class FirebaseAuth {

    static final String CUSTOM_TOKEN_PREFIX = "fbtoken:";

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        // A null, empty or blank token fails the Task here. Firebase instead throws at once, and
        // it lets a blank token through.
        if (token == null || token.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        String uid = token.startsWith(CUSTOM_TOKEN_PREFIX) ? token.substring(CUSTOM_TOKEN_PREFIX.length()) : token;
        if (uid.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The custom token has no user id: " + token));
        }
        final FirebaseUser user = new FirebaseUser(uid);
        currentUser = user;
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        currentUser = null;
    }
}
