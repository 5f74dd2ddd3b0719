/*
 * Hosts PopUpFragment to show an incoming message as a pop-up. onCreate resumes the user session,
 * whose result is only logged, then routes the launch intent through onNewIntent, the same path
 * later intents take. If the fragment exists, an intent carrying a message goes to showMessage and
 * any other intent goes to handleIntent. If the fragment is missing, it is added and that intent
 * is not passed to it.
 */
package com.evdavex.smugchat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.ui.frag.PopUpFragment;

import java.util.ArrayList;

public class PopUpActivity extends SmugFragmentActivity {
	/**
	 * Argument construct for PopUpActivity launching
	 * */
	public static final class Argument{
		/**
		 * The user associated with the message
		 * */
		public static final String UserInfo = "Arg.UserInfo";
		
		/**
		 * The actual text message
		 * */
		public static final String MessageInfo = "Arg.MessageInfo";
		
		/**
		 * A list of media elements
		 * */
		public static final String MediaList = "Arg.MessageInfo.AttachmentInfo";
		
		/**
		 * The originating thread of the associated message
		 * */
		public static final String ThreadInfo = "Arg.ThreadInfo";
	}
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_up);
		getSmugApplication().getSmugUser().resumeSession(this, new InfoConsumer<UserInfo>(){

			@Override
			public void consume(UserInfo info) {
				Log.d("Pop Up Session", "Session resuming");
			}

			@Override
			public void error(String message, String code) {
				super.error(message,  code);
			}});
		if(getIntent() != null){
			// Calling onNewIntent directly gives first launches and later deliveries one handling
			// path.
			onNewIntent(getIntent());
		}
	}
	
	@Override
	 public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the intent so later getIntent calls return the newest one.
		setIntent(intent);
		Fragment popupFragment = getSupportFragmentManager().findFragmentById(R.id.pop_up_fragment);
		if(popupFragment != null){
			if(popupFragment instanceof PopUpFragment){
				// The message key alone decides the branch; the user and attachment extras may be
				// null if absent.
				if(intent != null && intent.hasExtra(Argument.MessageInfo)){
					UserInfo user = intent.getParcelableExtra(Argument.UserInfo);
					MessageInfo message = intent.getParcelableExtra(Argument.MessageInfo);
					ArrayList<AttachmentInfo> attachments = intent.getParcelableArrayListExtra(Argument.MediaList);
					((PopUpFragment)popupFragment).showMessage(user, message, attachments);
				}else{
					((PopUpFragment)popupFragment).handleIntent(intent);
				}
			}
		}else{
			// First delivery only adds the fragment; the intent is not forwarded to it here.
			getSupportFragmentManager().beginTransaction().add(R.id.pop_up_fragment, new PopUpFragment()).commit();
		}
	}
}
