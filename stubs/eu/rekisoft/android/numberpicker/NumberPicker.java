/*
 * Stand-in for the rekisoft NumberPicker widget, which no registry serves: it hands all the work
 * (minValue, maxValue, value) on to android.widget.NumberPicker.
 */
package eu.rekisoft.android.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
