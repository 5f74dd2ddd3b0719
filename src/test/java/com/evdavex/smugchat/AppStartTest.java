/*
 * Checks the start from the launcher on a 360x640dp xhdpi screen: a fresh device lands on the
 * intro, whose screen is saved as target/screen.png, and the intro's two buttons open login and
 * registration. Native graphics mode lets the screenshot draw real pixels.
 */
package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;

import com.evdavex.smugchat.ui.activity.IntroActivity;
import com.evdavex.smugchat.ui.activity.LoginActivity;
import com.evdavex.smugchat.ui.activity.RegistrationActivity;
import com.evdavex.smugchat.ui.activity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The app's start, from the launcher. The README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
	private final Device device = new Device().printing();

	@After
	public void tearDown() {
		device.shutdown();
	}

	@Test
	public void newUserStartsAtIntro() throws Exception {
		device.launch();
		assertEquals(IntroActivity.class, device.current().getClass());
		// Written relative to the working directory, under target.
		device.screenshot(new File("target/screen.png"));
	}

	/** The intro's two actions. */
	@Test
	public void introOpensLoginAndRegistration() {
		device.launch();
		// The button is clicked directly, so settle has to run before the next activity is
		// current.
		device.current().findViewById(R.id.intro_login).performClick();
		device.settle();
		assertEquals(LoginActivity.class, device.current().getClass());
		// Back from login returns to the intro, so the intro stays beneath it.
		device.back();
		assertEquals(IntroActivity.class, device.current().getClass());
		device.current().findViewById(R.id.intro_register).performClick();
		device.settle();
		assertEquals(RegistrationActivity.class, device.current().getClass());
	}
}
