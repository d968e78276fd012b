package com.dalteria.core.dto.insertions;

import java.io.Serializable;

/**
 * A contact of a channel (TELEPHONE, MOBILE, WEB, EMAIL ...). The priority is only used on the
 * device to sort the contacts.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contactType;
    private String contactValue;
    /**
     * 0 when the JSON has no priority, so contacts without one tie with each other when sorted.
     */
    private int priority;

    public Contact() {
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getContactValue() {
        return contactValue;
    }

    public void setContactValue(String contactValue) {
        this.contactValue = contactValue;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
