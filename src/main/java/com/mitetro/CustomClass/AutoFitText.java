/*
 * A TextView that picks its own text size so the current text fits its width and height, minus
 * padding. Each fit runs a binary search over pixel sizes between MIN_TEXT_SIZE and MAX_TEXT_SIZE,
 * measuring an offscreen TextView at each step, and then applies the size it found. Single-line
 * mode searches width first and then height; otherwise only height is searched and the text may
 * wrap.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.mitetro.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AutoFitText extends TextView {

    /**
     * Gives pixels per sp. Sizes in the search are pixels and are divided by this before
     * setTextSize(COMPLEX_UNIT_SP, ...), so with a factor of 2.0 a 40 px size is set as 20 sp and
     * renders at 40 px.
     */
    private final float mScaledDensityFactor;
    /**
     * The search stops once high - low is at most 0.5 px; over 10..400 that takes 10 halvings (390
     * / 1024 ≈ 0.38).
     */
    private final float mThreshold = 0.5f;
    private TextView mTestView;
    private final int MIN_TEXT_SIZE = 10;
    private final int MAX_TEXT_SIZE = 400;
    private boolean mSingleLine = false;
    private Paint mTestPaint;

    public AutoFitText(Context context) {
        this(context, null);
    }

    public AutoFitText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaledDensityFactor = context.getResources().getDisplayMetrics().scaledDensity;
        mTestView = new TextView(context);
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());

        // Width and height are 0 until layout, so the first fit waits for the first global layout.
        // Passing 0 as the old sizes lets onSizeChanged refit if both new sizes are non-zero, and
        // the listener removes itself so this runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void refitText(String text, int targetFieldWidth, int targetFieldHeight) {
        float low = MIN_TEXT_SIZE;
        float high = MAX_TEXT_SIZE;
        setMaxWidth(targetFieldWidth);
        int availWidth = targetFieldWidth - getPaddingLeft() - getPaddingRight();
        int availHeight = targetFieldHeight - getPaddingTop() - getPaddingBottom();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(availWidth, availHeight);
        mTestView.setLayoutParams(lp);
        mTestView.setMaxWidth(availWidth);

        if (mSingleLine) {
            // do binary search to find best size
            while ((high - low) > mThreshold) {
                float size = (high + low) / 2.0f;
                mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size / mScaledDensityFactor);
                mTestView.setText(text);
                mTestView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                // A size whose width reaches availWidth counts as too big, so low ends as the
                // largest size tried that fit, or MIN_TEXT_SIZE if none did.
                if (mTestView.getMeasuredWidth() >= availWidth) {
                    high = size; // too big
                } else
                    low = size; // too small
            }
            //Si no cabe en altura, buscamos de nuevo por debajo del tamaño encontrado
            mTestView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            // The height checked is that of the last size tried in the loop, which lies within 0.5
            // px of low.
            int height = mTestView.getMeasuredHeight();
            if (height > availHeight) {
                // Restarts the search below the width result, now over MIN_TEXT_SIZE..low and
                // judged by measured height.
                high = low;
                low = MIN_TEXT_SIZE;
                while ((high - low) > mThreshold) {
                    float size = (high + low) / 2.0f;
                    mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size / mScaledDensityFactor);
                    mTestView.setText(text);
                    mTestView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    if (mTestView.getMeasuredHeight() >= availHeight)
                        high = size; // too big
                    else
                        low = size; // too small
                }
            }
        } else {
            //Buscamos el tamaño que cabe en altura, con saltos de linea
            while ((high - low) > mThreshold) {
                float size = (high + low) / 2.0f;
                mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size / mScaledDensityFactor);
                mTestView.setText(text);
                mTestView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                int height = mTestView.getMeasuredHeight();
                if (height >= availHeight) {
                    high = size; // too big
                } else {
                    low = size; // too small
                }
            }

            // Paint.setTextSize takes pixels, so low is passed directly and the words are measured
            // at the size about to be applied.
            mTestPaint.setTextSize(low);
            List<String> words = new ArrayList<>();
            for (String word : text.split(" ")) {
                Utils.log("Word: " + word);
                words.add(word);
            }

            for (String word : words) {
                float wordSize = mTestPaint.measureText(word);
                if (wordSize >= availWidth) {
                    List<String> wordsO = new ArrayList<>();
                }
            }
        }

        // Our ideal fit size is the low
        setTextSize(TypedValue.COMPLEX_UNIT_SP, low / mScaledDensityFactor);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Refits only when both width and height differ from the old values; a change in only one
        // dimension keeps the current size.
        if (w != oldw && h != oldh)
            refitText(this.getText().toString(), w, h);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        final int targetFieldWidth = getWidth();
        final int targetFieldHeight = getHeight();
        // The TextView constructor calls setText before mTestView is set. The view is 0 by 0 then,
        // so the size check short-circuits first. Before layout, the fit is left to the global
        // layout listener.
        if (targetFieldWidth > 0 && targetFieldHeight > 0 && !text.equals(""))
            refitText(text.toString(), targetFieldWidth, targetFieldHeight);
        super.setText(text, type);
    }

    @Override
    public void setMaxLines(final int maxlines) {
        // Only one line is supported: any other count throws UnsupportedOperationException, and 1
        // switches to single-line fitting.
        if (maxlines != 1)
            throw new UnsupportedOperationException("MaxLines != 1 are not implemented in AutoFitText yet, use TextView instead");
        setSingleLine(true);
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        mSingleLine = singleLine;
        super.setSingleLine(singleLine);
    }

}
