package com.mitetro.CustomClass;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a text field in the shape of a mask where '#' stands for one digit and any other
 * character is written as is, e.g. "##/##/####" turns "12031990" into "12/03/1990". A literal is
 * added only once a digit follows it, and digits beyond the mask are dropped.
 */
public class MaskedWatcher implements TextWatcher {

    private String mask;
    private boolean selfChange;

    public MaskedWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange)
            return;

        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i)))
                digits.append(s.charAt(i));
        }

        StringBuilder result = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                result.append(digits.charAt(next));
                next++;
            } else {
                result.append(m);
            }
        }

        if (!result.toString().equals(s.toString())) {
            selfChange = true;
            s.replace(0, s.length(), result.toString());
            selfChange = false;
        }
    }
}
