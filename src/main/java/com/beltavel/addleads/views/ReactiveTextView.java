/*
 * Text view with two public fields for callers to set and read, a key string that starts empty and
 * a FormElements object; otherwise it behaves as its AppCompat base.
 */
package com.beltavel.addleads.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.beltavel.addleads.api_data.FormElements;

public class ReactiveTextView extends AppCompatTextView {
    public String chosenKey = "";
    public FormElements formElement;

    public ReactiveTextView(Context context) {
        super(context);
    }

    public ReactiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReactiveTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
