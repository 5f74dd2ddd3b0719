/*
 * Sets up the intro layout and its two buttons. Each button starts the login or the registration
 * activity and then finishes this one, so the intro screen is never left underneath the next
 * screen.
 */
package com.evdavex.smugchat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evdavex.smugchat.R;

/**
 * First screen for a user with no session: log in or register. Either choice replaces this
 * screen, since LoginActivity and RegistrationActivity open a new IntroActivity on their way
 * back.
 */
public class IntroActivity extends SmugActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		findViewById(R.id.intro_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IntroActivity.this, LoginActivity.class));
				// The activity is finished after it starts the next one, so pressing Back on the
				// login screen cannot return to this instance. Only the fresh intro that login
				// opens can be reached.
				finish();
			}
		});

		findViewById(R.id.intro_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IntroActivity.this, RegistrationActivity.class));
				finish();
			}
		});
	}
}
