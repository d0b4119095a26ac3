package com.mitetro.Beans;

/**
 * One server-wide setting. value is text (numbers arrive as "60"); extra_data is the JSON text of
 * the setting's extra object (e.g. its regional values), as stored in the local database.
 */
public class GlobalVariables {
    private String id;
    private String name;
    private String value;
    private String description;
    private String extra_data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtra_data() {
        return extra_data;
    }

    public void setExtra_data(String extra_data) {
        this.extra_data = extra_data;
    }
}
