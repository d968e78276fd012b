/*
 * Geofence calls: report a user activity for one geofence, and download regions near a position.
 */
package com.dalteria.core.domain;

import com.dalteria.core.dto.geofence.Region;

import io.reactivex.Single;

import java.util.List;

public interface GeofenceManager {

    /**
     * A value that callers can pass as downloadLimit to regionMonitoring.
     */
    int REGION_MONITORING_DOWNLOAD_LIMIT = 50;

    Single<Boolean> monitoringUserActivities (int geofenceId, String activity);

    Single<List<Region>> regionMonitoring (double latitude, double longitude, int downloadLimit);

}
