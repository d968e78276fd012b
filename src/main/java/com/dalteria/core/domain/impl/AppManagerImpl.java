/*
 * Runs the startup check through the API service and turns its HTTP reply into a Boolean.
 */
package com.dalteria.core.domain.impl;

import com.dalteria.core.domain.AppManager;
import com.dalteria.core.network.api.service.DalteriaApiService;

import io.reactivex.Single;

import retrofit2.HttpException;

public class AppManagerImpl implements AppManager {

    private DalteriaApiService dalteriaApiService;

    public AppManagerImpl (DalteriaApiService dalteriaApiService) {
        this.dalteriaApiService = dalteriaApiService;
    }


    @Override
    public Single<Boolean> startupCheck() {
        return dalteriaApiService
                .startupCheck()
                .flatMap(response -> {
                    if (response.isSuccessful()) {
                        return Single.just(true);
                    }
                    // Unlike the other managers, this one treats 412 (Precondition Failed) as an
                    // ordinary false result rather than a PreconFailedException. Any other non-2xx
                    // code, for example 500, becomes a Retrofit HttpException that carries the
                    // response.
                    return response.code() == 412 ? Single.just(false) : Single.error(new HttpException(response));
                });
    }

}
