/*
 * Stand-in for the app's REST backend (a server that can't be had here): one HTTP answer (status
 * plus JSON or raw bytes) as BackendState computes it and BackendServer writes it.
 */
package com.dalteria.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * An answer: success bodies use the app's envelope ({"Code", "Description", "IsSuccess", "data"},
 * read through the DTOs' @SerializedName("data") fields); error bodies carry the lower-case
 * "code" the managers read with JSONObject.getInt("code").
 */
public final class Reply {

    public final int status;
    public final JsonElement json;
    public final byte[] bytes;
    public final String contentType;

    private Reply(int status, JsonElement json, byte[] bytes, String contentType) {
        this.status = status;
        this.json = json;
        this.bytes = bytes;
        this.contentType = contentType;
    }

    static Reply ok(JsonElement data) {
        return status(200, data);
    }

    static Reply status(int status, JsonElement data) {
        JsonObject body = Json.obj("Code", status, "Description", "OK", "IsSuccess", true);
        body.add("data", data == null ? new JsonObject() : data);
        return new Reply(status, body, null, null);
    }

    /** An error with the domain code the managers look for (HTTP status when there is none). */
    static Reply error(int status, int code, String description) {
        return new Reply(status, Json.obj("code", code, "description", description,
                "Code", code, "Description", description, "IsSuccess", false), null, null);
    }

    static Reply error(int status, String description) {
        return error(status, status, description);
    }

    /** A body sent as it is, without the envelope (Google and FCM answers). */
    static Reply raw(int status, JsonElement body) {
        return new Reply(status, body, null, null);
    }

    static Reply bytes(byte[] bytes, String contentType) {
        return new Reply(200, null, bytes, contentType);
    }
}
