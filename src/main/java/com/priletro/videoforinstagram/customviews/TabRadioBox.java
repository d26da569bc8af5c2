/*
 * Restyles a stock radio button in its constructor, so a radio group of them reads as a row of
 * tabs.
 */
package com.priletro.videoforinstagram.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.priletro.videoforinstagram.R;

/**
 * A radio button drawn as a tab: no circle, and a background that shows which tab is checked.
 */
public class TabRadioBox extends AppCompatRadioButton {

    public TabRadioBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Null clears the compound button drawable, so the text can take the full width and be
        // centred.
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
        // This runs after the super constructor has applied the XML attributes, so it overrides
        // any background the layout sets.
        setBackgroundResource(R.drawable.tab_background);
    }
}
