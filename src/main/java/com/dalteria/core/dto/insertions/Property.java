/*
 * Pairs a property name with a string value in a serializable bean; every value is kept as text,
 * so a flag-like value must be parsed by the caller.
 */
package com.dalteria.core.dto.insertions;

import java.io.Serializable;

/**
 * A name/value property of a channel (StoreUrl, BookingUrl, IsChatEnabled ...).
 */
public class Property implements Serializable {

    private static final long serialVersionUID = 1L;

    private String propertyName;
    private String propertyValue;

    public Property() {
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
