package com.evdavex.smugchat.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.evdavex.smugchat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes one photo or one video for MediaPickerActivity. The user picks camera or camcorder, the
 * system capture screen writes into a new file under SmugChat/Camera on the external storage, and
 * the file's path comes back as "Image.JpegData" or "Video.MpegData" (with its file Uri as the
 * data). Cancelling either step returns RESULT_CANCELED.
 */
public class CameraActivity extends SmugActivity {

	public static final String IMAGE_DATA = "Image.JpegData";
	public static final String VIDEO_DATA = "Video.MpegData";

	private static final int REQUEST_IMAGE = 1;
	private static final int REQUEST_VIDEO = 2;

	private static final String SAVED_PATH = "Camera.path";

	/**
	 * Kept across a recreation, since the capture screen may outlive this activity's process.
	 */
	private String outputPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_PATH)) {
			outputPath = savedInstanceState.getString(SAVED_PATH);
			return;
		}

		new AlertDialog.Builder(this)
				.setItems(new String[]{getString(R.string.FROM_CAMERA), getString(R.string.FROM_CAMCORDER)},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								capture(which == 1);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outputPath != null) {
			outState.putString(SAVED_PATH, outputPath);
		}
	}

	void capture(boolean video) {
		File dir = new File(Environment.getExternalStorageDirectory(), "SmugChat" + File.separator + "Camera");
		dir.mkdirs();
		File out = new File(dir, System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
		outputPath = out.getAbsolutePath();

		Intent i = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		try {
			startActivityForResult(i, video ? REQUEST_VIDEO : REQUEST_IMAGE);
		} catch (ActivityNotFoundException e) {
			LOGV("No capture activity: %s", e.getMessage());
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_IMAGE && requestCode != REQUEST_VIDEO) {
			return;
		}

		File out = outputPath != null ? new File(outputPath) : null;
		if (resultCode == RESULT_OK && out != null) {
			// A capture screen that ignores EXTRA_OUTPUT hands back a content Uri instead, which is
			// copied into the file.
			if (out.length() == 0 && data != null && data.getData() != null) {
				copy(data.getData(), out);
			}
			if (out.length() > 0) {
				Intent result = new Intent();
				result.setData(Uri.fromFile(out));
				result.putExtra(requestCode == REQUEST_VIDEO ? VIDEO_DATA : IMAGE_DATA, outputPath);
				setResult(RESULT_OK, result);
				finish();
				return;
			}
		}
		if (out != null) {
			out.delete();
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	private void copy(Uri from, File to) {
		InputStream in = null;
		OutputStream os = null;
		try {
			in = getContentResolver().openInputStream(from);
			if (in == null) {
				return;
			}
			os = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				os.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (os != null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
