/*
 * Stand-in for the Facebook SDK's GraphRequest (a sign-in service that is replaced by a local
 * stand-in here): answers the "me" request for the local stand-in identity signed in by
 * LoginManager, with the fields asked for in the "fields" parameter (default "id,name").
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph API request for the signed-in user.
 */
public class GraphRequest {

    /** Receives the "me" object (null on failure) and the whole response. */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /** Runs the request; the callback is called on the main looper. */
    public GraphRequestAsyncTask executeAsync() {
        // The answer is built here on the calling thread with no network call, whereas the SDK
        // fetches it in the background; only the callback is posted.
        final JSONObject me = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
        return new GraphRequestAsyncTask(this);
    }

    /** The requested fields of the token's user, or null when the token is not a signed-in one. */
    private JSONObject me() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken())) {
            return null;
        }
        JSONObject all = LoginManager.localIdentity(accessToken.getUserId());
        String fields = parameters.getString("fields", "id,name");
        JSONObject result = new JSONObject();
        try {
            result.put("id", all.get("id"));
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (all.has(name)) {
                    result.put(name, all.get(name));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }
}
