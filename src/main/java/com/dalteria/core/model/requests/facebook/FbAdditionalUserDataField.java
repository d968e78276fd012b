/*
 * Holds one email value, which can be read through the public field or the getter.
 */
package com.dalteria.core.model.requests.facebook;

public class FbAdditionalUserDataField {
    public String Email;

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }
}
