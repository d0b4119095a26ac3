/*
 * TextView that draws text in the fontello.ttf asset font. Each constructor applies the font
 * except in the layout editor's edit mode.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontelloTextView extends TextView {
    private static Typeface sFontello;

    public FontelloTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setTypeface();
        }
    }

    public FontelloTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface();
        }
    }

    public FontelloTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            setTypeface();
        }
    }

    /**
     * The first call loads the asset into a static Typeface, and later instances reuse it instead
     * of reading the file again.
     */
    private void setTypeface() {
        if (sFontello == null) {
            sFontello = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontello.ttf");
        }
        setTypeface(sFontello);
    }
}
