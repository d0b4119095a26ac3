package com.mitetro.Beans;

/**
 * One entry of a garage's restrictions list read as a closing rule (start and end date-times in
 * detail.values). Closing rules are the entries with allow false.
 */
public class ItemRestrictionsClose {
    private String id;
    private boolean allow;
    private boolean enabled;
    private ItemRestrictionsCloseDetail detail;

    public String getId() {
        return id;
    }

    public boolean isAllow() {
        return allow;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ItemRestrictionsCloseDetail getDetail() {
        return detail;
    }
}
