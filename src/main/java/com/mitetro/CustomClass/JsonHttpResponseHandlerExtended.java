package com.mitetro.CustomClass;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * JsonHttpResponseHandler that carries an extra object along with the request
 */
public class JsonHttpResponseHandlerExtended extends JsonHttpResponseHandler {

    /**
     * Save any object to send along JsonHttpResponseHandler class
     */
    private Object item;


    /**
     * Create the JsonHttpResponseHandler object with an item
     */
    public JsonHttpResponseHandlerExtended(Object item) {
        // The item is stored as given, without copying. Null is accepted, and getItem then returns
        // null.
        this.item = item;
    }


    /**
     * Get the item that JsonHttpResponseHandler save
     */
    public Object getItem() {
        return item;
    }


    /**
     * Update the item that JsonHttpResponseHandler save
     */
    public void setItem(Object item) {
        this.item = item;
    }
}
