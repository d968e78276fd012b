package com.dalteria.core.network.impl;

import com.dalteria.core.network.DalteriaAuthenticatedClientProvider;
import com.dalteria.core.network.RestService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the Dalteria API services: Retrofit with Gson bodies and RxJava2 results, over the
 * authenticated client, against the backend base URL.
 */
public class DalteriaRestServiceImpl implements RestService {

    private final Retrofit retrofit;

    public DalteriaRestServiceImpl(DalteriaAuthenticatedClientProvider clientProvider, String baseUrl) {
        // The base URL is normalised first. Gson maps the bodies, and the RxJava2 adapter lets the
        // API methods return Single.
        this.retrofit = new Retrofit.Builder()
                .baseUrl(withTrailingSlash(baseUrl))
                .client(clientProvider.getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    @Override
    public <T> T createRestService(Class<T> serviceClass) {
        // Each call makes a new proxy, so callers keep the one they get instead of calling again
        // per request.
        return retrofit.create(serviceClass);
    }

    /**
     * Retrofit refuses a base URL whose path does not end in '/', so one is added when missing.
     */
    static String withTrailingSlash(String url) {
        // A base ending in "/api" becomes "/api/", and one already ending in '/' is unchanged.
        return url.endsWith("/") ? url : url + "/";
    }
}
