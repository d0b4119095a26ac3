/*
 * Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimeListener (library not served):
 * receives the date and time chosen in the SlideDateTimePicker stand-in.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    /**
     * Called when the picker is cancelled; does nothing unless overridden.
     */
    public void onDateTimeCancel() {
    }
}
