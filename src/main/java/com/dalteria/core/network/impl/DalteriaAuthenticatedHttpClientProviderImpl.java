/*
 * Builds, once per instance, the OkHttpClient used for the backend API and returns that same
 * client on every call. Timeouts come from the COMMON_* constants, and the given interceptor
 * handles every request.
 */
package com.dalteria.core.network.impl;

import com.dalteria.core.network.DalteriaAuthenticatedClientProvider;
import com.dalteria.core.network.DalteriaAuthenticatorInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Builds one OkHttpClient for the Dalteria API, with the common timeouts and the interceptor that
 * adds the access token.
 */
public class DalteriaAuthenticatedHttpClientProviderImpl implements DalteriaAuthenticatedClientProvider {

    private final OkHttpClient httpClient;

    public DalteriaAuthenticatedHttpClientProviderImpl(DalteriaAuthenticatorInterceptor authenticatorInterceptor) {
        // The COMMON_* values are not declared here, so they come from the implemented interface.
        // They are read as milliseconds.
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(COMMON_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(COMMON_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectTimeout(COMMON_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(authenticatorInterceptor)
                .build();
    }

    @Override
    public OkHttpClient getHttpClient() {
        // The same instance is returned every time, so all services built on it share its
        // connection pool and interceptor.
        return httpClient;
    }
}
