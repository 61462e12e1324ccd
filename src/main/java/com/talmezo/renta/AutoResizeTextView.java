package com.talmezo.renta;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * TextView whose text shrinks, down to half of its text size, until it fits its lines.
 */
public class AutoResizeTextView extends AppCompatTextView {
    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int max = (int) getTextSize();
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, max / 2, max, 1, TypedValue.COMPLEX_UNIT_PX);
    }
}
