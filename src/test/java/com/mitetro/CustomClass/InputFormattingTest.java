/*
 * Types into a plain EditText through type() and backspace(), which edit its Editable at the
 * cursor one character at a time, so each InputFilter and TextWatcher sees the same
 * single-character changes a keyboard makes. Two tests run DecimalDigitsInputFilter(5, 2) and two
 * run MaskedWatcher with date patterns, and each checks the whole text after a run of keys.
 */
package com.mitetro.CustomClass;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The price filter (5 integer, 2 decimal digits) and the date mask, on real EditTexts as the user types. */
@RunWith(RobolectricTestRunner.class)
public class InputFormattingTest {

    private EditText field;

    @Before
    public void setUp() {
        field = new EditText(RuntimeEnvironment.getApplication());
    }

    @Test
    public void priceFilterKeepsAtMostFiveIntegerAndTwoDecimalDigits() {
        field.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});
        // 1 to 5 are kept, 6 would be a sixth integer digit and is refused, then the point, 7 and
        // 8 are kept and 9 would be a third decimal, giving 12345.78.
        type("123456.789");
        assertEquals("12345.78", field.getText().toString());
    }

    @Test
    public void priceFilterRefusesLettersASecondPointAndDigitsBeforeAFullIntegerPart() {
        field.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});
        // The letter and the second point are refused, so 1, 2, the point and 5 remain.
        type("12a.5.");
        assertEquals("12.5", field.getText().toString());
        field.setText("12345.6");
        // With the cursor at the start, a 9 would become a sixth integer digit, so it is refused.
        Selection.setSelection(field.getText(), 0);
        type("9");
        assertEquals("12345.6", field.getText().toString());
        // Deleting the point is refused too when the digits would then exceed five.
        field.getText().delete(5, 6);
        assertEquals("12345.6", field.getText().toString());
    }

    @Test
    public void dateMaskAddsSeparatorsAsDigitsAreTyped() {
        field.addTextChangedListener(new MaskedWatcher("##/##/####"));
        type("12");
        assertEquals("12", field.getText().toString());
        // The third digit makes the mask insert the separator before it, so "12" plus 0 becomes
        // "12/0".
        type("0");
        assertEquals("12/0", field.getText().toString());
        // 3 completes "12/03", the mask adds a slash before the 1, then 9, 9 and 0 fill the year,
        // and the last 9 is dropped because the pattern is already full.
        type("3199099");
        assertEquals("12/03/1990", field.getText().toString());
    }

    @Test
    public void dateMaskDropsATrailingSeparatorOnBackspace() {
        field.addTextChangedListener(new MaskedWatcher("##/##"));
        type("123");
        assertEquals("12/3", field.getText().toString());
        // Deleting the 3 leaves "12/", and the mask then removes the trailing separator too.
        backspace();
        assertEquals("12", field.getText().toString());
        type("9");
        assertEquals("12/9", field.getText().toString());
    }

    /** Types each character at the cursor, as the keyboard does. */
    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            Editable text = field.getText();
            int at = Selection.getSelectionEnd(text);
            // getSelectionEnd gives -1 when the text has no cursor yet, so the key is appended at
            // the end.
            if (at < 0)
                at = text.length();
            text.replace(at, at, String.valueOf(key));
        }
    }

    private void backspace() {
        Editable text = field.getText();
        int at = Selection.getSelectionEnd(text);
        // Needs the cursor to be after at least one character; at 0 the range would start at -1.
        text.delete(at - 1, at);
    }
}
