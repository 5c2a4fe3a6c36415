package com.renlerex.ditto.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework number picker under the app's own name, so layouts can refer to it by this class.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
