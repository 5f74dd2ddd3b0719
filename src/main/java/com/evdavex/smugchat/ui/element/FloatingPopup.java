/*
 * A LinearLayout with only the XML-inflation constructor, adding no behaviour.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FloatingPopup extends LinearLayout {
    public FloatingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
