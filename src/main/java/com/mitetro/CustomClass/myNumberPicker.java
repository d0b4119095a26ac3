package com.mitetro.CustomClass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * NumberPicker whose range comes from the plain (no namespace) layout attributes min and max,
 * e.g. min="0" max="23". Without them the range is 0..59.
 */
public class myNumberPicker extends NumberPicker {

    public myNumberPicker(Context context) {
        super(context);
        setRange(null);
    }

    public myNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRange(attrs);
    }

    public myNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setRange(attrs);
    }

    private void setRange(AttributeSet attrs) {
        int min = 0;
        int max = 59;
        if (attrs != null) {
            min = attrs.getAttributeIntValue(null, "min", min);
            max = attrs.getAttributeIntValue(null, "max", max);
        }
        setMinValue(min);
        setMaxValue(max);
    }
}
