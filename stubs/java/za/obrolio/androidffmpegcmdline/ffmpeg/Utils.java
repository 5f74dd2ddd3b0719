/*
 * Stand-in for the ffmpeg command-line library's Utils: installs a binary shipped as a raw
 * resource.
 */
package za.obrolio.androidffmpegcmdline.ffmpeg;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Copies the raw resource resId over the file and makes the file executable. A failed copy is
	 * logged.
	 */
	public static void installBinaryFromRaw(Context context, int resId, File file) {
		try {
			InputStream in = context.getResources().openRawResource(resId);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			file.setExecutable(true);
		} catch (IOException e) {
			Log.e("Utils", "Could not install " + file, e);
		}
	}
}
