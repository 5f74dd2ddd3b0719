/*
 * An intent service that handles two actions. The Dialog action, sent by showDialogMessage, is
 * relayed as a local broadcast carrying the title and message for whatever UI registers for it;
 * the service draws nothing for it. The ServiceDialog action inflates a pop-up layout and adds it
 * as a system overlay window on the main thread. Any earlier pop-up held in the static lastPopup
 * is replaced, and each new pop-up fades out and is removed after five seconds. An integer view
 * tag tracks state: positive means the pop-up is still on screen, 0 means it is removed or already
 * leaving.
 */
package com.evdavex.smugchat.ui.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.mailman.SmugIntentService;

public class PopupService extends SmugIntentService {
	
	public interface Action {
		public static final String Dialog = "ShowDialog";
		public static final String ServiceDialog = "Show.Godly.Popup";
	}

	public interface Broadcast {
		public static final String Dialog = "Dialog.broadcast";
	}
	
	public interface Argument {
		public static final String Message = "Dialog.message";
		public static final String MessageInfo = "Dialog.MessageInfo";
		public static final String Title = "Dialog.title";
	}
	
	/**
	 * Static, so the most recent overlay outlives a single service instance and the next pop-up
	 * can replace it.
	 */
	private static LinearLayout lastPopup;
	public PopupService(){
		super("PopupService");
	}
	
	/**
	 * A caller helper that starts this service with the Dialog action. Display is left to whatever
	 * receiver listens for Broadcast.Dialog.
	 */
	public static void showDialogMessage(Context ctx, String title, String message) {
		Intent dialogIntent = new Intent(ctx, PopupService.class);
		dialogIntent.setAction(Action.Dialog);
		dialogIntent.putExtra(Argument.Message, message);
		dialogIntent.putExtra(Argument.Title, title);
		ctx.startService(dialogIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if(Action.Dialog.equals(action)){
			showDialog(intent.getStringExtra(Argument.Title),
				intent.getStringExtra(Argument.Message));
		} else if(Action.ServiceDialog.equals(action)){
			// Posted to the main looper so that adding the window view, and its delayed removal,
			// run on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					showPopup();
				}
			});
		}
	}
	
	void showDialog(String title, String message){
		Intent intent = new Intent(this, PopupService.class);
		// Receivers match on Broadcast.Dialog. The title and message travel under the same
		// Argument keys the caller used.
		intent.setAction(Broadcast.Dialog);
		intent.putExtra(Argument.Title, title);
		intent.putExtra(Argument.Message, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	void showPopup(){
		View popup = LayoutInflater.from(this).inflate(R.layout.pop_up_fragment, null);
		if (popup != null) {
			final LinearLayout popupView = (LinearLayout) popup.findViewById(R.id.pop_up);
			// The values 10, 10 are x and y offsets from the CENTER gravity set below.
			// NOT_FOCUSABLE together with NOT_TOUCH_MODAL lets input go to windows beneath the
			// overlay.
			final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					10, 10, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
					PixelFormat.TRANSLUCENT);
			layoutParams.gravity = Gravity.CENTER;
			final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Tag 0 marks the old popup as already removed or leaving on its timer, so neither
			// path calls removeView a second time.
			if(lastPopup != null && lastPopup.getTag() instanceof Integer && (Integer)lastPopup.getTag() > 0) {
				lastPopup.setTag(0);
				// The old pop-up is removed at once, with no fade.
				manager.removeView(lastPopup);
			}
			manager.addView(popupView, layoutParams);
			lastPopup = popupView;
			// Any positive tag marks the pop-up as live, since both checks only test for greater
			// than 0.
			popupView.setTag(100);
			// After 5000 ms, a still-live pop-up is tagged 0 before it fades, so a newer pop-up
			// will not remove it mid-animation. It is removed when the fade ends, or at once if
			// the fade animation could not be loaded.
			popupView.postDelayed(new Runnable(){
				@Override
				public void run() {
					if(popupView.getTag() instanceof Integer && (Integer)popupView.getTag() > 0) {
						popupView.setTag(0);
						Animation fadeOut = AnimationUtils.loadAnimation(PopupService.this, android.R.anim.fade_out);
						if (fadeOut != null) {
							fadeOut.setAnimationListener(new Animation.AnimationListener(){
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									manager.removeView(popupView);
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							popupView.startAnimation(fadeOut);
						} else {
							manager.removeView(popupView);
						}
					}
				}
			}, 5000);
		}
	}
	
}
