/*
 * Wraps an array of ItemRestrictionsCloseValues entries, which stays null until setValues is
 * called.
 */
package com.mitetro.Beans;

public class ItemRestrictionsCloseDetail {

    private ItemRestrictionsCloseValues[] values;

    public ItemRestrictionsCloseValues[] getValues() {
        return values;
    }

    public void setValues(ItemRestrictionsCloseValues[] values) {
        this.values = values;
    }

}
