package com.mitetro.Beans;

/**
 * A user's vehicle from /vehicles (also Cars). make and model may be absent: the vehicle form
 * posts only type, plate, notes and images.
 */
public class Vehicles {
    private String id;
    private String type;
    private String plate;
    private String notes;
    private String make;
    private String model;
    private ImagesGarages[] images;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getPlate() {
        return plate;
    }

    public String getNotes() {
        return notes;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public ImagesGarages[] getImages() {
        return images;
    }

    /**
     * Spinner text: make and model when known, then the plate, e.g. "Ford Focus - ABC123", or just
     * "ABC123".
     */
    public String getFullDescription() {
        String description = "";
        if (make != null && !make.equals("")) description = make;
        if (model != null && !model.equals("")) description = description.equals("") ? model : description + " " + model;
        String plateText = plate != null ? plate : "";
        if (description.equals("")) return plateText;
        return plateText.equals("") ? description : description + " - " + plateText;
    }
}
