/*
 * Wraps an array of ItemRestrictionsOpenValues entries, which stays null until setValues is
 * called.
 */
package com.mitetro.Beans;

public class ItemRestrictionsOpenDetail {
    private ItemRestrictionsOpenValues[] values;

    public ItemRestrictionsOpenValues[] getValues() {
        return values;
    }

    public void setValues(ItemRestrictionsOpenValues[] values) {
        this.values = values;
    }

}
