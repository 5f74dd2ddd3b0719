/*
 * Shows a number in one of two badge styles. The constructor inflates two layouts into this view
 * and hides the second one's views, so the badge starts in type 0 style. setBadgeType picks which
 * text view shows, and setIndicatorNum writes the same number into both. setIndicatorNum reads
 * indicatorNum's visibility to decide userCountBackground, so call setBadgeType first; otherwise
 * that background keeps the previous type's state until the next setIndicatorNum.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavex.smugchat.R;

public class Badge extends RelativeLayout {
    final TextView indicatorNum;
    final ImageView background;
    final TextView userCountText;
    final ImageView userCountBackground;

    public Badge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views become children of this badge and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.elem_badge, this, true);

        indicatorNum = (TextView) findViewById(R.id.badge_num);
        background = (ImageView) findViewById(R.id.badge_background);

        LayoutInflater.from(context).inflate(R.layout.usernum_badge, this, true);

        userCountText = (TextView) findViewById(R.id.user_nums);
        userCountBackground = (ImageView) findViewById(R.id.badge_backgrounds);

        // Only the second layout's views are hidden, which leaves the first layout's views showing
        // as in type 0.
        userCountText.setVisibility(GONE);
        userCountBackground.setVisibility(GONE);
    }

    public void setIndicatorNum(int num) {
        indicatorNum.setText(String.format("%d", num));
        userCountText.setText(String.format("%d", num));

        // userCountBackground follows indicatorNum: it shows only while indicatorNum is GONE, which is
        // type 1.
        if (indicatorNum.getVisibility() == GONE) {
            userCountBackground.setVisibility(VISIBLE);
        }
        else {
            userCountBackground.setVisibility(GONE);
        }
        // Zero or a negative number hides the whole badge, not just the digits; for example, 0
        // gives GONE and 3 shows "3".
        if (num > 0) {
            setVisibility(VISIBLE);
        }
        else {
            setVisibility(GONE);
        }
    }

    /**
     * Type 0 shows the first layout's views and type 1 shows userCountText. Any other value changes
     * nothing. Type 1 leaves userCountBackground alone, and setIndicatorNum sets it.
     */
    public void setBadgeType(int type) {
        switch (type) {
        case 0: indicatorNum.setVisibility(VISIBLE);
                background.setVisibility(VISIBLE);
                userCountText.setVisibility(GONE);
                userCountBackground.setVisibility(GONE);
                break;

        case 1: userCountText.setVisibility(VISIBLE);
                indicatorNum.setVisibility(GONE);
                background.setVisibility(GONE);
                break;
        }
    }
}
