/*
 * Animates three dots from the typing layout, each with the fade animation. Each dot's listener
 * restarts that dot's animation when it ends, so the dots loop until stopAnimation clears them.
 * setDelay only works after startAnimation has loaded the animations.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.evdavex.smugchat.R;

//Animation of the typing icon in chat
public class TypingIcon extends LinearLayout {
	public static String TYPING = "user is typing";
	
	private Animation dotAnim1;
	private Animation dotAnim2;
	private Animation dotAnim3;
	
	private View dot1;
	private View dot2;
	private View dot3;
	
	public TypingIcon(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		// Attaching to this layout makes the three dots children, so findViewById below can find
		// them.
		LayoutInflater.from(context).inflate(R.layout.typing_icon, this, true);
		dot1 = this.findViewById(R.id.typing_icon_dot_1);
		dot2 = this.findViewById(R.id.typing_icon_dot_2);
		dot3 = this.findViewById(R.id.typing_icon_dot_3);
		
		setFocusable(true);
	}
	
	public void startAnimation() {

		
		// Reloads only when no animation is loaded or stopAnimation cleared it. A repeat call
		// while the dots run does nothing, so listeners do not pile up.
		if ( dotAnim1 == null || dot1.getAnimation() == null ) {
			dotAnim1 = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
			dotAnim1.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) { 
					// After clearAnimation getAnimation is null, which ends the loop.
					if ( dot1.getAnimation() != null ) dot1.startAnimation(dot1.getAnimation());
				}
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationStart(Animation animation) { }
			});
			dot1.setAnimation(dotAnim1);
			// setAnimation alone does not start the animation; startAnimation starts it now.
			if ( dot1.getAnimation() != null ) dot1.startAnimation(dot1.getAnimation());
		}
		
		if ( dotAnim2 == null || dot2.getAnimation() == null ) {
			dotAnim2 = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
			dotAnim2.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) { 
					if ( dot2.getAnimation() != null ) dot2.startAnimation(dot2.getAnimation());
				}
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationStart(Animation animation) { }
			});
			dot2.setAnimation(dotAnim2);
			if ( dot2.getAnimation() != null ) dot2.startAnimation(dot2.getAnimation());
		}
		
		if ( dotAnim3 == null || dot3.getAnimation() == null ) {
			dotAnim3 = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
			dotAnim3.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) { 
					if ( dot3.getAnimation() != null ) dot3.startAnimation(dot3.getAnimation());
				}
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationStart(Animation animation) { }
			});
			dot3.setAnimation(dotAnim3);
			if ( dot3.getAnimation() != null ) dot3.startAnimation(dot3.getAnimation());
		}
	}
	
	/**
	 * Throws if called before startAnimation, as the fields are still null. The same offset
	 * applies to all three dots, on every loop restart.
	 */
	public void setDelay(int delay) {
		dotAnim1.setStartOffset(delay);
		dotAnim2.setStartOffset(delay);
		dotAnim3.setStartOffset(delay);
	}
	
	/**
	 * Clearing makes getAnimation null, which stops the restart loop and lets the next
	 * startAnimation reload fresh animations.
	 */
	public void stopAnimation() {
		
		dot1.clearAnimation();
		dot2.clearAnimation();
		dot3.clearAnimation();
	
	}
}
