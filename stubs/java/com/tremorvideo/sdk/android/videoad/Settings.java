/*
 * Stand-in for the Tremor Video ad SDK's Settings: the ad settings the app fills in.
 */
package com.tremorvideo.sdk.android.videoad;

public class Settings {

	public enum PreferredOrientation {
		Portraite
	}

	public int maxAdTimeSeconds;
	public PreferredOrientation preferredOrientation;
}
