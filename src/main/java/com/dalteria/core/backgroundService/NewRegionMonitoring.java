/*
 * Declares fetching monitored regions for a location, and adding or removing their monitoring.
 */
package com.dalteria.core.backgroundService;

import com.dalteria.core.dto.DalteriaLatLng;

public interface NewRegionMonitoring {

    void retrieveRegionMonitoringFromApi(DalteriaLatLng latestKnownLocation);

    void addRegionMonitoring();

    void removeRegionMonitoring();

}
