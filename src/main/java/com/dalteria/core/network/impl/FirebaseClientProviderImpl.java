package com.dalteria.core.network.impl;

import com.dalteria.core.network.FirebaseClientProvider;
import com.dalteria.core.network.FirebaseInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Builds one OkHttpClient for the FCM send API, with the common timeouts and the interceptor that
 * adds the server key.
 */
public class FirebaseClientProviderImpl implements FirebaseClientProvider {

    private final OkHttpClient httpClient;

    public FirebaseClientProviderImpl(FirebaseInterceptor firebaseInterceptor) {
        // This client is separate from the Dalteria one. The server-key interceptor never sees
        // Dalteria requests, and the token interceptor never sees FCM ones.
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(COMMON_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(COMMON_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectTimeout(COMMON_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(firebaseInterceptor)
                .build();
    }

    @Override
    public OkHttpClient getHttpClient() {
        // Always the same instance, never a new client.
        return httpClient;
    }
}
