package com.mitetro.Beans;

/**
 * One line of the garage editor's final checklist: the step's text and whether it is done.
 */
public class GarageStepFinish {
    private String item;
    private boolean checked;

    public GarageStepFinish(String item, boolean checked) {
        this.item = item;
        this.checked = checked;
    }

    public String getItem() {
        return item;
    }

    public boolean isChecked() {
        return checked;
    }
}
