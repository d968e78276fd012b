package com.dalteria.core.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the FCM server key ("Authorization: key=&lt;server key&gt;") and the JSON content type to
 * every request sent to the FCM send API.
 */
public class FirebaseInterceptor implements Interceptor {

    /**
     * Fixed at construction; a different key needs a new interceptor.
     */
    private final String serverKey;

    public FirebaseInterceptor(String serverKey) {
        this.serverKey = serverKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any Authorization or Content-Type header the request already carries.
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", "key=" + serverKey)
                .header("Content-Type", "application/json")
                .build());
    }
}
