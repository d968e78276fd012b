package com.dalteria.core.network.impl;

import com.dalteria.core.network.FirebaseClientProvider;
import com.dalteria.core.network.RestService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the FCM API services: Retrofit with Gson bodies and RxJava2 results, over the client that
 * carries the server key, against the FCM URL.
 */
public class FirebaseRestServiceImpl implements RestService {

    private final Retrofit retrofit;

    public FirebaseRestServiceImpl(FirebaseClientProvider clientProvider, String url) {
        this.retrofit = new Retrofit.Builder()
                .baseUrl(DalteriaRestServiceImpl.withTrailingSlash(url))
                .client(clientProvider.getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    @Override
    public <T> T createRestService(Class<T> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
