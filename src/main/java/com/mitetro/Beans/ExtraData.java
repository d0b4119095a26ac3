/*
 * Groups a UserExtraDataGcm object with operating system name and version strings; all three stay
 * null until their setters are called.
 */
package com.mitetro.Beans;

public class ExtraData {
    private UserExtraDataGcm gcm;
    private String os;
    private String os_version;

    public UserExtraDataGcm getGcm() {
        return gcm;
    }

    public void setGcm(UserExtraDataGcm gcm) {
        this.gcm = gcm;
    }

    public void setOs(String data) {
        os = data;
    }

    public String getOs() {
        return os;
    }

    public void setOs_version(String data) {
        os_version = data;
    }

    public String getOs_version() {
        return os_version;
    }
}
