package com.dalteria.core.dto.LatLng;

import com.dalteria.core.dto.DalteriaLatLng;

/**
 * Entidad de coordinadas de Dalteria.
 */
public class DalteriaCoordinates {

    /**
     * Latitud y Longitud de Dalteria.
     */
    private DalteriaLatLng dalteriaLatLng;

    /**
     * Dirección de la coordinada.
     */
    private String address;

    /**
     * Constructor.
     * @param dalteriaLatLng Latitud y Longitud de Dalteria.
     * @param address Dirección de la coordinada.
     */
    public DalteriaCoordinates(DalteriaLatLng dalteriaLatLng, String address) {
        // Both values are stored as given, and either may be null.
        this.dalteriaLatLng = dalteriaLatLng;
        this.address = address;
    }

    /**
     * Obtiene la Latitud y Longitud de Dalteria.
     * @return Latitud y Longitud de Dalteria.
     */
    public DalteriaLatLng getDalteriaLatLng() {
        // This returns the stored reference, so changes to it show up in this entity.
        return dalteriaLatLng;
    }

    /**
     * Define la Latitud y Longitud de Dalteria.
     * @param dalteriaLatLng Latitud y Longitud de Dalteria.
     */
    public void setDalteriaLatLng(DalteriaLatLng dalteriaLatLng) {
        this.dalteriaLatLng = dalteriaLatLng;
    }

    /**
     * Obtiene la Dirección de la coordinada.
     * @return Dirección de la coordinada.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Define la Dirección de la coordinada.
     * @param address Dirección de la coordinada.
     */
    public void setAddress(String address) {
        this.address = address;
    }
}
