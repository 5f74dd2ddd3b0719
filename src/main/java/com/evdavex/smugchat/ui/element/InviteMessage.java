/*
 * A compound view that inflates the elem_message_invite layout into this LinearLayout and adds no
 * behaviour beyond that layout.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evdavex.smugchat.R;

public class InviteMessage extends LinearLayout {
    public InviteMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.elem_message_invite, this, true);
    }
}
