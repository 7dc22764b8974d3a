/*
 * Wraps one EditText in a FrameLayout. Callers reach the field through getEditText and set its
 * hint through the two overloads, which both pass straight to the field.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text entry view: an EditText filling this view, with its hint set through this view.
 */
public class MyChartEditTextView extends FrameLayout {
    private final EditText editText;

    public MyChartEditTextView(@NonNull Context context) {
        this(context, null);
    }

    public MyChartEditTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The field is built without the layout's attributes, which go to the frame only, so XML
        // attributes such as a hint or an input type never reach the field.
        editText = new AppCompatEditText(context);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @NonNull
    public EditText getEditText() {
        return editText;
    }

    public void setHint(@StringRes int hintRes) {
        editText.setHint(hintRes);
    }

    public void setHint(@Nullable String hint) {
        editText.setHint(hint);
    }
}
