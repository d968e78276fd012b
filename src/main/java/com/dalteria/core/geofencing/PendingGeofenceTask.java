/*
 * Three task states: add, remove, or nothing pending.
 */
package com.dalteria.core.geofencing;

public enum PendingGeofenceTask {
    ADD, REMOVE, NONE
}
