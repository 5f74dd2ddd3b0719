/*
 * Receives upload progress as the total byte count and the bytes sent so far.
 */
package com.evdavex.smugchat.net;

public interface ProgressListener {
	public void updateProgress(long totalBytes, long uploadedBytes);

}
