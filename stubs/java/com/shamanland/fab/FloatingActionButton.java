/*
 * Stand-in for shamanland's FloatingActionButton (a UI library that is not served here): a plain
 * ImageButton, used through its inherited View members; it reads no custom XML attributes.
 */
package com.shamanland.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round action button; its look comes from the background set in the layout or in code.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
