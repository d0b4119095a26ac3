package com.mitetro.Beans;

/**
 * One vehicle size of VehicleTypes: its code (e.g. "MEDIUM"), icon drawable and label.
 */
public class VehicleType {
    private String code;
    private int image;
    private String name;

    public VehicleType(String code, int image, String name) {
        this.code = code;
        this.image = image;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public int getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
