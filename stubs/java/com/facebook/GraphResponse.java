/*
 * Stand-in for the Facebook SDK's GraphResponse (a sign-in service that is replaced by a local
 * stand-in here): the answer to a Graph request.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * A Graph API response; its JSON object is null when the request failed.
 */
public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
