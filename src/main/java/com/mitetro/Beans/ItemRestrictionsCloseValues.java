package com.mitetro.Beans;

/**
 * Start and end of a closing restriction, as server strings "dd/MM/yyyy HH:mm:ss". Not parsed
 * here.
 */
public class ItemRestrictionsCloseValues {

    private String start;
    private String end;

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
