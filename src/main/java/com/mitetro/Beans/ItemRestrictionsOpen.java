package com.mitetro.Beans;

/**
 * One entry of a garage's restrictions list read as an opening rule (weekdays, dates and hours in
 * detail.values). allow false or enabled false means the rule does not open the garage.
 */
public class ItemRestrictionsOpen {
    private String id;
    private boolean allow;
    private boolean enabled;
    private ItemRestrictionsOpenDetail detail;

    public String getId() {
        return id;
    }

    public boolean isAllow() {
        return allow;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ItemRestrictionsOpenDetail getDetail() {
        return detail;
    }
}
