/*
 * Holds the old and new password for a change request. They are set together through the
 * constructor or one at a time through the setters, with no checks.
 */
package com.dalteria.core.model.requests;

/**
 * Body of PUT account/change-password.
 */
public class ChangePasswordModel {

    /**
     * Default field-based JSON naming writes these keys capitalised, exactly as they are written
     * here.
     */
    private String OldPassword;
    private String NewPassword;

    public ChangePasswordModel() {
    }

    public ChangePasswordModel(String oldPassword, String newPassword) {
        this.OldPassword = oldPassword;
        this.NewPassword = newPassword;
    }

    public String getOldPassword() {
        return OldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.OldPassword = oldPassword;
    }

    public String getNewPassword() {
        return NewPassword;
    }

    public void setNewPassword(String newPassword) {
        this.NewPassword = newPassword;
    }
}
