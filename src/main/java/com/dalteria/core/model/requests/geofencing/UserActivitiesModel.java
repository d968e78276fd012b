/*
 * Reports one activity string for a geofence id, and DalteriaApi.monitoringUserActivities posts it
 * as the body. An unset geofenceId reads 0.
 */
package com.dalteria.core.model.requests.geofencing;

public class UserActivitiesModel {

    private String activity;

    private int geofenceId;

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public int getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(int geofenceId) {
        this.geofenceId = geofenceId;
    }
}
