/*
 * Stand-in for Google Maps' MapsInitializer (part of a map renderer that can't run here): the
 * stand-in map needs no Play services, so initialising always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Prepares the map classes before use.
 */
public final class MapsInitializer {

    /** ConnectionResult.SUCCESS */
    private static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    /** @return 0 (success) */
    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        // Always succeeds here, without the Play services check that Maps does.
        return SUCCESS;
    }
}
