package com.dalteria.core.stored.coordinates;

import com.dalteria.core.dto.LatLng.DalteriaCoordinates;

/**
 * The place used when the device location is not known: the one the user picked by hand, or the
 * app's default city.
 */
public interface DefaultCoordinatesStore {

    /**
     * Never null: falls back to the app's default city when nothing was saved.
     */
    DalteriaCoordinates getDefaultCoordinates();

    /**
     * This replaces the saved place. After null is saved, the default city is answered again.
     */
    void saveDefaultCoordinates(DalteriaCoordinates coordinates);
}
