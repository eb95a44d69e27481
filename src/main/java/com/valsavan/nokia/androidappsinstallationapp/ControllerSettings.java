/*
 * Holds one set of controller settings as a plain mutable bean: a settings id, selection-list
 * flags, two hardware flags, and connection values such as auth, url, APN and SIMPIN. Every field
 * starts null and is filled through setters. Only some fields have getters, while toString prints
 * all of them.
 */
package com.valsavan.nokia.androidappsinstallationapp;

class ControllerSettings {

    private String settingsId;

    /**
     * Boolean wrappers rather than primitives, so an unset flag stays null and toString prints
     * "null" rather than false.
     */
    private Boolean includeInSelectionList;

    /**
     * Kept as a string and only stored; nothing in this class parses or checks its format.
     */
    private String includeInSelectionListForMCCMNC;

    private Boolean nonNokiaODU;

    private Boolean nonNokiaIDU;

    private String auth;

    private String url;

    private String customerServiceTel;

    private String APN;

    private String SIMPIN;

    public String getSettingsId() {
        return settingsId;
    }

    public void setSettingsId(String settingsId) {
        this.settingsId = settingsId;
    }

    public void setIncludeInSelectionList(Boolean includeInSelectionList) {
        this.includeInSelectionList = includeInSelectionList;
    }

    public void setIncludeInSelectionListForMCCMNC(String includeInSelectionListForMCCMNC) {
        this.includeInSelectionListForMCCMNC = includeInSelectionListForMCCMNC;
    }

    public void setNonNokiaODU(Boolean nonNokiaODU) {
        this.nonNokiaODU = nonNokiaODU;
    }

    public void setNonNokiaIDU(Boolean nonNokiaIDU) {
        this.nonNokiaIDU = nonNokiaIDU;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCustomerServiceTel() {
        return customerServiceTel;
    }

    public void setCustomerServiceTel(String customerServiceTel) {
        this.customerServiceTel = customerServiceTel;
    }

    public String getAPN() {
        return APN;
    }

    public void setAPN(String APN) {
        this.APN = APN;
    }

    public String getSIMPIN() {
        return SIMPIN;
    }

    public void setSIMPIN(String SIMPIN) {
        this.SIMPIN = SIMPIN;
    }

    /**
     * Includes every field, auth and SIMPIN among them, so any log that prints this object also
     * prints those values.
     */
    @Override
    public String toString() {
        return "ControllerSettings{" +
                "settingsId='" + settingsId + '\'' +
                ", includeInSelectionList=" + includeInSelectionList +
                ", includeInSelectionListForMCCMNC='" + includeInSelectionListForMCCMNC + '\'' +
                ", nonNokiaODU=" + nonNokiaODU +
                ", nonNokiaIDU=" + nonNokiaIDU +
                ", auth='" + auth + '\'' +
                ", url='" + url + '\'' +
                ", customerServiceTel='" + customerServiceTel + '\'' +
                ", APN='" + APN + '\'' +
                ", SIMPIN='" + SIMPIN + '\'' +
                '}';
    }
}
