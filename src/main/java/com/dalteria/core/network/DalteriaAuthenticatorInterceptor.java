package com.dalteria.core.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds "Authorization: Bearer &lt;token&gt;" to every Dalteria API request when a token is set
 * (the user's or the guest's). With an empty token the request goes out unchanged.
 */
public class DalteriaAuthenticatorInterceptor implements Interceptor {

    private final String accessToken;

    public DalteriaAuthenticatorInterceptor(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (accessToken == null || accessToken.trim().isEmpty()) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder()
                .header("Authorization", "Bearer " + accessToken)
                .build());
    }
}
