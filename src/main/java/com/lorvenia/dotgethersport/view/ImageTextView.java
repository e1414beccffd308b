package com.lorvenia.dotgethersport.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView whose text is an icon glyph.
 */
public class ImageTextView extends AppCompatTextView {

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
