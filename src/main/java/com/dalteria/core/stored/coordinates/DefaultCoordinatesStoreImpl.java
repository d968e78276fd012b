/*
 * Answers the place to use when no device location is known. A saved place in the shared
 * preferences wins if its JSON point parses with both coordinates; otherwise the result is built
 * from string resources, or from the constants when those are absent or unparsable. Saving writes
 * the point as JSON and the address as plain text under separate keys. Saving null, or a place
 * without a point, removes both keys so that reads fall back to the default again.
 */
package com.dalteria.core.stored.coordinates;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dalteria.core.dto.DalteriaLatLng;
import com.dalteria.core.dto.LatLng.DalteriaCoordinates;
import com.dalteria.core.system.SharedPreferencesWrapper;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.StringUtils;

/**
 * Keeps the picked place in the shared preferences: the point as JSON and the address as text.
 * Without a saved place it answers the default city, which string resources named
 * default_latitude, default_longitude and default_address override when the app defines them.
 */
public class DefaultCoordinatesStoreImpl implements DefaultCoordinatesStore {

    private static final String LAT_LNG_KEY = "dalteria.default.coordinates.latlng";
    private static final String ADDRESS_KEY = "dalteria.default.coordinates.address";

    /**
     * Rome, the city used when neither the user nor the resources name another one.
     */
    private static final double DEFAULT_LATITUDE = 41.9028;
    private static final double DEFAULT_LONGITUDE = 12.4964;
    private static final String DEFAULT_ADDRESS = "Roma";

    private final Context context;
    private final SharedPreferencesWrapper sharedPreferencesWrapper;

    public DefaultCoordinatesStoreImpl(Context context, SharedPreferencesWrapper sharedPreferencesWrapper) {
        // Keeping the application context means the store does not hold a short-lived context such
        // as an activity.
        this.context = context.getApplicationContext();
        this.sharedPreferencesWrapper = sharedPreferencesWrapper;
    }

    @Override
    public DalteriaCoordinates getDefaultCoordinates() {
        String latLngJson = sharedPreferencesWrapper.getString(LAT_LNG_KEY);
        // An absent or empty string skips parsing and goes straight to the default.
        if (StringUtils.hasLength(latLngJson)) {
            DalteriaLatLng latLng = ObjectUtil.convertToObject(new TypeReference<DalteriaLatLng>() {
            }, latLngJson);
            // A point missing either coordinate counts as unsaved, and the default is used
            // instead.
            if (latLng != null && latLng.latitude != null && latLng.longitude != null) {
                // The address comes from its own key and may be null if it was saved without one.
                return new DalteriaCoordinates(latLng, sharedPreferencesWrapper.getString(ADDRESS_KEY));
            }
        }
        // Each coordinate falls back on its own, so a resource may override the latitude alone.
        DalteriaLatLng latLng = new DalteriaLatLng(
                resourceDouble("default_latitude", DEFAULT_LATITUDE),
                resourceDouble("default_longitude", DEFAULT_LONGITUDE));
        return new DalteriaCoordinates(latLng, resourceString("default_address", DEFAULT_ADDRESS));
    }

    @Override
    public void saveDefaultCoordinates(DalteriaCoordinates coordinates) {
        // Clearing both keys keeps a stale address from pairing with a later point.
        if (coordinates == null || coordinates.getDalteriaLatLng() == null) {
            sharedPreferencesWrapper.remove(LAT_LNG_KEY);
            sharedPreferencesWrapper.remove(ADDRESS_KEY);
            return;
        }
        sharedPreferencesWrapper.putString(LAT_LNG_KEY, ObjectUtil.convertToString(coordinates.getDalteriaLatLng()));
        // A null address removes the key instead of leaving the previous place's address.
        if (coordinates.getAddress() != null) {
            sharedPreferencesWrapper.putString(ADDRESS_KEY, coordinates.getAddress());
        } else {
            sharedPreferencesWrapper.remove(ADDRESS_KEY);
        }
    }

    private String resourceString(String name, String fallback) {
        // getIdentifier returns 0 when the app defines no such string, and that selects the
        // fallback.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }

    private double resourceDouble(String name, double fallback) {
        try {
            // A resource of "45.46" gives 45.46; a missing one parses String.valueOf(41.9028) back
            // to 41.9028; a text such as "north" throws and also yields the fallback.
            return Double.parseDouble(resourceString(name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
