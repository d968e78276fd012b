package com.dalteria.core.network;

import com.dalteria.core.utils.SharedPreferenceUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds "Authorization: Bearer &lt;token&gt;" to every Dalteria API request when a token is stored
 * at that moment (the user's or the guest's). With an empty token the request goes out unchanged.
 */
public class DalteriaAuthenticatorInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read on every request, so a new login or logout takes effect on the next call without
        // rebuilding the client.
        String accessToken = SharedPreferenceUtil.GetUserAccessToken();
        // A token of only whitespace counts as empty.
        if (accessToken == null || accessToken.trim().isEmpty()) {
            return chain.proceed(request);
        }
        // header() replaces any Authorization header already on the request.
        return chain.proceed(request.newBuilder()
                .header("Authorization", "Bearer " + accessToken)
                .build());
    }
}
