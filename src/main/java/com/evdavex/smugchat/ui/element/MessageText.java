/*
 * Displays one text message in either the own or the other bubble, or an animated typing indicator
 * in place of both. The constructor hides everything through setLoading. setText records whether
 * the text is the TypingIcon.TYPING marker, and setSelf or setOther then show the chosen bubble
 * and let initTypingIcon hide it again for the marker. setText must therefore come before setSelf
 * or setOther. The remaining methods measure the other bubble's text and adjust its margin or
 * background.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdavex.smugchat.R;
import com.rockerhieu.emojicon.EmojiconTextView;

public class MessageText extends RelativeLayout {

    final TypingIcon typingIcon;
    private final EmojiconTextView ownMessage;
    private final EmojiconTextView otherMessage;

    private boolean statusIsTyping = false;

    public MessageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.elem_message_text, this, true);

        typingIcon = (TypingIcon) findViewById(R.id.typing_icon);

        ownMessage = (EmojiconTextView) findViewById(R.id.messageText_self);
        otherMessage = (EmojiconTextView) findViewById(R.id.messageText_other);
        ownMessage.setGravity(Gravity.FILL);
        otherMessage.setGravity(Gravity.FILL);
        ownMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        otherMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        //Clear it out
        setLoading();
    }

    public void setLoading()
    {
        ownMessage.setVisibility(View.GONE);
        otherMessage.setVisibility(View.GONE);
        this.typingIcon.setVisibility(View.GONE);
    }

    public void setText(String text) {
        // Both bubbles always get the same text. LinkMovementMethod makes any link spans in the
        // text clickable.
        statusIsTyping = text.equals(TypingIcon.TYPING);
        otherMessage.setText(text);
        ownMessage.setText(text);
        otherMessage.setMovementMethod(LinkMovementMethod.getInstance());
        ownMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setSelf() {
        ownMessage.setVisibility(VISIBLE);
        otherMessage.setVisibility(GONE);
        initTypingIcon();
    }

    public void setOther() {
        otherMessage.setVisibility(VISIBLE);
        ownMessage.setVisibility(GONE);
        initTypingIcon();
    }

    private void initTypingIcon() {

        // A typing status overrides the bubble that setSelf or setOther just made visible.
        // Otherwise the animation is stopped so a recycled view does not keep animating.
        if(statusIsTyping) {
            ownMessage.setVisibility(GONE);
            otherMessage.setVisibility(GONE);
            typingIcon.startAnimation();
            typingIcon.setVisibility(VISIBLE);
        } else {
            typingIcon.stopAnimation();
            typingIcon.setVisibility(GONE);
        }
    }

    /**
     * Returns the trimmed character count of the other bubble, or -1 when its text is null.
     */
    public int getOtherWordLength()
    {
        int length = -1;
        if(otherMessage.getText() != null) {
            String content = otherMessage.getText().toString();
            length = content.trim().length();
        }
        return length;
    }

    /**
     * Measures testString with a 17-pixel Paint and returns the width of its bounds in pixels.
     */
    public int getLineCount(String testString)
    {
        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setTextSize(17f);
        textPaint.getTextBounds(testString, 0, testString.length(), bounds);
        int height = bounds.width();

        return (int) Math.ceil(height);
    }

    /**
     * A single-line other message gets a 10 px top margin and a multi-line one gets none. The line
     * count is only meaningful after the text has been laid out.
     */
    public int checkWordLines()
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) otherMessage.getLayoutParams();
        if(params != null)
        {
            if(otherMessage.getLineCount() > 1) {
                params.setMargins(0, 0, 0, 0);
            }
            else {
                params.setMargins(0, 10, 0, 0);
            }
        }

        otherMessage.setLayoutParams(params);
        return otherMessage.getLineCount();
    }
    public void setBubbleType(String type)
    {
        // The comparison ignores case, so "sms" also selects the SMS bubble. Any other type falls
        // back to the grey left bubble.
        if(type.equalsIgnoreCase("SMS")) {
            otherMessage.setBackgroundResource(R.drawable.smsbubble);
        }
        else{
            otherMessage.setBackgroundResource(R.drawable.grey_bubble_left);
        }
    }

}
