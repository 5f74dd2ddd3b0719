/*
 * Implementers answer networkOn per network code and list the enabled codes, which ad code reads
 * before showing a video.
 */
package com.evdavex.smugchat.info;

import java.util.ArrayList;

/**
 * Something a video ad can be shown for: the ad networks turned on for it, by network code, and
 * the url to report a finished ad to.
 */
public interface Advertisable {
	public boolean networkOn(int network);
	public boolean hasNetworks();
	public ArrayList<Integer> getAdNetworks();
	public String getVideoAdDoneUrl();
}
