/*
 * Receives the outcome of a directions load: a polyline per route, a plain failure, no routes, or
 * a status message.
 */
package com.dalteria.core.apiRequests.googleDirections.callbacks;

import com.google.android.gms.maps.model.PolylineOptions;

public interface LoadGoogleDirectionsManagerCallback {
    void OnLoadGoogleDirectionsSuccess(PolylineOptions polyLine);
    void OnLoadGoogleDirectionsFailure();
    void OnLoadGoogleDirectionsNoPoints();
    void OnLoadGoogleDirectionsError(String statusMessage);
}//Call back class LoadGoogleDirectionsManagerCallback
