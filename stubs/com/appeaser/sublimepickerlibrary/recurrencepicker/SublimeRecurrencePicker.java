/*
 * Stand-in for com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker (library
 * not served): only its RecurrenceOption enum, which the app's date pickers report. The app picks
 * no recurrence, so the only option is DOES_NOT_REPEAT.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public final class SublimeRecurrencePicker {

    public enum RecurrenceOption {
        DOES_NOT_REPEAT
    }

    private SublimeRecurrencePicker() {
    }
}
