package com.zalrebex.project.extended;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The search field of the contact pickers (an EditText declared in their layouts). */
public class EditTextBack extends AppCompatEditText {

    public EditTextBack(Context context) {
        super(context);
    }

    public EditTextBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
