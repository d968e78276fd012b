/*
 * Sends geofence activity reports and downloads nearby regions through the API service. It uses
 * the same reply mapping as the other managers: a 2xx reply emits a result, 412 becomes
 * AppManager.PreconFailedException, and anything else becomes an HttpException wrapping the
 * response.
 */
package com.dalteria.core.domain.impl;

import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.GeofenceManager;
import com.dalteria.core.dto.geofence.Region;
import com.dalteria.core.dto.geofence.RegionResponse;
import com.dalteria.core.network.api.service.DalteriaApiService;

import io.reactivex.Single;

import java.util.List;

import retrofit2.HttpException;

public class GeofenceManagerImpl implements GeofenceManager {

    private DalteriaApiService dalteriaApiService;

    public GeofenceManagerImpl (DalteriaApiService dalteriaApiService) {
        this.dalteriaApiService = dalteriaApiService;
    }


    @Override
    public Single<Boolean> monitoringUserActivities (int geofenceId, String activity) {
        return dalteriaApiService
                .monitoringUserActivities(geofenceId, activity)
                .flatMap(response -> {
                    // The activity string is sent as given; success is judged only by the status
                    // code.
                    if (response.isSuccessful()) {
                        return Single.just(true);
                    }
                    // A 412 here also becomes PreconFailedException, while codes such as 400 or
                    // 500 reach the subscriber as an HttpException.
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    /**
     * Latitude, longitude and downloadLimit are passed through unchanged.
     * GeofenceManager.REGION_MONITORING_DOWNLOAD_LIMIT (50) is a value that callers may supply,
     * and it is not applied here.
     */
    @Override
    public Single<List<Region>> regionMonitoring(double latitude, double longitude, int downloadLimit) {
        return dalteriaApiService
                .regionMonitoring(latitude, longitude, downloadLimit)
                .flatMap(response -> {
                    // Only the status is checked before the region list is read from the body, so
                    // an empty list is emitted as it is.
                    if (response.isSuccessful()) {
                        return Single.just(response.body().getRegions());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

}
