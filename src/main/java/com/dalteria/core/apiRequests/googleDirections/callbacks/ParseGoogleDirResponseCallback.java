/*
 * Receives each route's polyline from parsing, or a failure, an empty result, or an error carrying
 * a status message.
 */
package com.dalteria.core.apiRequests.googleDirections.callbacks;

import com.google.android.gms.maps.model.PolylineOptions;

public interface ParseGoogleDirResponseCallback {
    void OnParseGoogleDirResponseSuccess(PolylineOptions lineOptions);
    void OnParseGoogleDirResponseFailure();
    void OnParseGoogleDirResponseNoPoints();
    void OnParseGoogleDirResponseError(String statusMessage);
}//class
