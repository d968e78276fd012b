/*
 * Declares a location source: a stream of positions, the latest one, a one-off activity-bound
 * request, and starting or stopping updates.
 */
package com.dalteria.core.backgroundService;

import android.app.Activity;

import com.dalteria.core.dto.DalteriaLatLng;

import io.reactivex.Observable;

public interface LocationManager {

    Observable<DalteriaLatLng> getLocations();

    DalteriaLatLng getLatestKnownLocation();

    void requestLocationUpdate(Activity activity);

    void startLocationUpdates();

    void stopLocationUpdates();

}
