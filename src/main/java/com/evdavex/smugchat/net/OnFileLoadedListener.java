/*
 * Callback pair for a file load: the loaded File on success, error() on failure.
 */
package com.evdavex.smugchat.net;

import java.io.File;

public interface OnFileLoadedListener {
	public void onFileLoaded(File loaded);
	public void error();
}
