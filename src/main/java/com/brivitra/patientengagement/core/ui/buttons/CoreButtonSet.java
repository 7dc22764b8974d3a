/*
 * Stacks CoreButtons vertically; it adds nothing beyond a LinearLayout whose orientation is fixed
 * in the constructor.
 */
package com.brivitra.patientengagement.core.ui.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A vertical group of CoreButtons.
 */
public class CoreButtonSet extends LinearLayout {
    public CoreButtonSet(@NonNull Context context) {
        this(context, null);
    }

    public CoreButtonSet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it replaces any android:orientation given in the layout.
        setOrientation(VERTICAL);
    }
}
