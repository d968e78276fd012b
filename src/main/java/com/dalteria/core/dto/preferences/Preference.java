package com.dalteria.core.dto.preferences;

/**
 * A name/value preference of a channel subscription (e.g. AllowPushNotifications = True).
 */
public class Preference {

    private String name;
    /**
     * Boolean.parseBoolean ignores case, so "True" reads as true; null or other text reads as
     * false.
     */
    private String value;

    public Preference() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
