package com.dalteria.core.dto;

/**
 * A latitude/longitude pair in degrees. Some screens read the public fields directly; the
 * accessors expose the same two values as bean properties for Gson and Jackson.
 */
public class DalteriaLatLng {

    /**
     * Boxed and nullable. toString then prints "null,null". A pair of 45.5 and 9.2 prints
     * "45.5,9.2".
     */
    public Double latitude;
    public Double longitude;

    public DalteriaLatLng() {
    }

    public DalteriaLatLng(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
