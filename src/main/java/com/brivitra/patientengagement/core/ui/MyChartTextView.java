/*
 * Subclasses AppCompatTextView and passes its three constructors straight through, so it behaves
 * exactly as that view does.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view.
 */
public class MyChartTextView extends AppCompatTextView {
    public MyChartTextView(@NonNull Context context) {
        super(context);
    }

    public MyChartTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets code or subclasses supply a default style attribute; layout inflation uses the
     * two-argument form.
     */
    public MyChartTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
