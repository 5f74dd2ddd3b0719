/*
 * Shows the signed-in user's profile (name, login, points balance and earned points) and lets the
 * user replace their icon with an image picked or shot through MediaPreviewActivity, or with their
 * Facebook picture. A picked image is copied to a temp file on the app thread pool, center-cropped
 * to 200 by 200, turned by its EXIF orientation, encoded and sent as a multipart upload. This
 * class is the upload handler, so the server's answer comes back through consumeUploadResponse or
 * fileUploadError. A returned URL, like a Facebook picture URL, goes to saveItems, which sends the
 * updated user to the API; selfUpdated then stores and shows the answer. lockedDown blocks leaving
 * the screen while the copy runs, and the lifecycle callbacks are forwarded to the Facebook
 * UiLifecycleHelper.
 */
package com.evdavex.smugchat.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.PassFailCallback;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.net.ConnectivityHelper;
import com.evdavex.smugchat.net.FileUploader;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.element.ImagePicker;
import com.evdavex.smugchat.util.GalleryImage;
import com.facebook.FacebookException;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends SmugActionbarActivity implements FileUploader.UploadHandler {
	/**
	 * Extra key put on the MediaPreviewActivity intent in acquireAnImage, with the value "1".
	 */
	public static final String PROFILE_VIEW = "profileview";
	private ImagePicker picker;
	private TextView userNameText;
	private TextView balanceText;
	private TextView pointsText;
	private TextView secondary;
	/**
	 * Cached first and last names; they build the displayed name and are sent again by saveItems,
	 * and selfUpdated refreshes them from each server answer.
	 */
	private String first;
	private String last;
	private UiLifecycleHelper uiHelper;
	/**
	 * True from the start of compressAndUpload until its worker runnable ends; while true, back
	 * and the home button do nothing.
	 */
	private boolean lockedDown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_view);
		getSupportActionBar().setTitle(R.string.PROFILE);
		if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
			initActionbarICS();
		}

		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

		// The helper must get every lifecycle call of this activity, which is why each override
		// below forwards to it; this callback only logs state changes.
		uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				//Logging
				Log.i(" UILifecycleHelper State:", state.name());
			}
		});
		uiHelper.onCreate(savedInstanceState);

		final UserInfo info = getSmugApplication().getSmugUser().getSelfInfo();
		first = info.getFirstName();
		last = info.getLastName();

		userNameText = (TextView) findViewById(R.id.user_name);
		TextView userLoginText = (TextView) findViewById(R.id.user_login);
		balanceText = (TextView) findViewById(R.id.points_balance);
		pointsText = (TextView) findViewById(R.id.points_earned);
		secondary = (TextView) findViewById(R.id.user_secondary);
		secondary.setVisibility(View.GONE);
		userNameText.setText(first + " " + last);
		// An empty phone string falls back to the email as the login shown.
		userLoginText.setText(info.getPhone().length() > 0 ? info.getPhone() : info.getEmail());

		// The email text is set here, but the view was made GONE above and nothing in this class
		// shows it again.
		if (SmugApplication.getInstance().getSecondaryContact() != null && info.getEmail() != null) {
			secondary.setText(info.getEmail());
		}

		// The points arrive asynchronously and are written to the two text views on the UI thread.
		getPoints();

		picker = (ImagePicker) findViewById(R.id.user_icon);

		if (picker != null) {
			picker.chooseImage(info.getIconUrl());
			picker.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					acquireAnImage();
				}
			});
		}
		findViewById(R.id.details_facebook_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConnectivityHelper.checkConnection(ProfileActivity.this)) {
					// When the icon URL holds this marker, the active session's token is cleared
					// first, so the session built below cannot reuse it.
					if(info.getIconUrl().contains("facebook.com/null")) {
						try {
							Session.getActiveSession().closeAndClearTokenInformation();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					Session session = new Session.Builder(v.getContext()).build();
					// A session with a cached token that is not yet open is opened and asked for
					// the user at once; a fresh session is only opened, and its login result
					// returns through onActivityResult, which sends the same request. Any other
					// state throws FacebookException from this click handler.
					if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
						if (!session.isOpened()) {
							openFacebookSession(ProfileActivity.this, session);

							Request.newMeRequest(session, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, Response response) {
									if (response.getError() != null) {
										Log.e("Facebook Graph User Response Error", response.getError().getErrorMessage());
										Log.e("Facebook Response Error Type", response.getError().getErrorType());
									}
									setFacebookInfo(user);
								}
							}).executeAsync();
						}
					} else if (SessionState.CREATED.equals(session.getState())) {
						openFacebookSession(ProfileActivity.this, session);
					} else {
						throw new FacebookException();
					}
				} else {
					ConnectivityHelper.showAlert(ProfileActivity.this);
				}
			}
		});

	}

	/**
	 * Called from onCreate only on API levels 14 and 15, where the platform action bar gets the up
	 * button enabled directly.
	 */
	@TargetApi(14)
	private void initActionbarICS() {
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
	}

	/**
	 * Sends a copy of the current self info with the cached names and the given icon URL; if
	 * either name or the picker is null nothing is sent. The answer refreshes the picker and goes
	 * through selfUpdated.
	 */
	public void saveItems(final String urlstring) {
		UserInfo newInfo = new UserInfo(getSmugApplication().getSmugUser().getSelfInfo());
		if (first != null && last != null && picker != null) {
			newInfo.setFirstName(first);
			newInfo.setLastName(last);
			newInfo.setIconUrl(urlstring);

			getApi().updateSelf(newInfo, new InfoConsumer<UserInfo>() {

				@Override
				public void consume(UserInfo info) {
					picker.chooseImage(info.getIconUrl());
					selfUpdated(info);
				}
			});
		}
	}

	/**
	 * The server's answer to an update of the user: stored in the database first, then made the
	 * in-memory user, then shown.
	 */
	private void selfUpdated(UserInfo info) {
		// The order matters to readers of the user: the database row is written before the
		// in-memory user is replaced.
		getSmugApplication().getDbSpool().getUserWriter().save(new UserInfo[] {info});
		getSmugApplication().getSmugUser().setUserInfo(info);
		first = info.getFirstName();
		last = info.getLastName();
		// Posting to the view runs the text change on the UI thread, whichever thread delivers the
		// answer.
		userNameText.post(new Runnable() {
			@Override
			public void run() {
				userNameText.setText(first + " " + last);
			}
		});
		showToast(SmugApplication.getInstance().getResources().getString(R.string.PROFILE_INFO_UPDATED));
	}

	public void acquireAnImage() {
		// Item index 0 opens the gallery for a still image and index 1 the camera; both ask for a
		// single image.
		CharSequence[] items = { this.getString(R.string.CHOOSE_PICS), this.getString(R.string.CAMERA_SINGLE) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				Intent pickerIntent = new Intent(ProfileActivity.this, MediaPreviewActivity.class);
				switch (item) {
				case 0:
					pickerIntent.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_STILL);
					pickerIntent.putExtra(MediaPreviewActivity.ARG_PURPOSE, MediaPreviewActivity.ACT_SINGLE_IMAGE);
					break;
				case 1:
					pickerIntent.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_CAMERA);
					pickerIntent.putExtra(MediaPreviewActivity.ARG_PURPOSE, MediaPreviewActivity.ACT_SINGLE_IMAGE);
					break;
				}
				
				pickerIntent.putExtra(PROFILE_VIEW, "1");
				
				// This request code is the one onActivityResult checks to handle the picked image.
				startActivityForResult(pickerIntent, 676);
			}
		}).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// While an upload copy runs the up button is ignored, but the event still counts
				// as handled.
				if (!lockedDown) {
					getSupportFragmentManager().popBackStack();
					finish();
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The Facebook helper saves its session state before the activity's own state is written.
		uiHelper.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		if (!lockedDown){
			getSupportFragmentManager().popBackStack();
			finish();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// final copy for use in the Graph callback
		final int reqcode = requestCode;
		// Every result, including the picker's, triggers a Graph user request when the active
		// session is open; only results with another request code, such as the Facebook login, use
		// the answer to set the icon.
		Session session = Session.getActiveSession();

		if (session.isOpened()) {

			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (response.getError() != null) {
						Log.e("Facebook Graph User Response Error", response.getError().getErrorMessage());
						Log.e("Facebook Response Error Type", response.getError().getErrorType());
					}
					if(reqcode != 676)
						setFacebookInfo(user);
				}
			}).executeAsync();
		}
		
		File f = null;

		switch (requestCode) {
		case 676:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Both extras must be present; only the first path in MediaList is used. With no
				// file, or a cancelled or failed result, the picker goes back to its previous
				// image.
				if (data.hasExtra("MediaList") && data.hasExtra("PreviewType")) {
					ArrayList<String> mediaPaths = data.getStringArrayListExtra("MediaList");
					if (mediaPaths != null) {
						f = new File(mediaPaths.get(0));
					}
				}
				if (f != null) {
					Uri selectedImage = Uri.fromFile(f);
					compressAndUpload(selectedImage);
				} else if (picker != null) {
					picker.resetImage();
				}
			} else if (picker != null) {
				picker.resetImage();
			}
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiHelper.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onDestroy() {
		uiHelper.onDestroy();
		super.onDestroy();
	}

	/**
	 * Makes the session the active one before opening it, so Session.getActiveSession in
	 * onActivityResult finds it; the callback only logs errors.
	 */
	private void openFacebookSession(Activity activity, Session session) {
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(activity).setCallback(new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				if (exception != null) {
					Log.e("Facebook Session Callback Error", exception.getMessage());
					exception.printStackTrace();
				}
			}
		}));
	}

	/**
	 * Only the user's id is used: the Graph picture URL built from it is shown in the picker and
	 * saved as the icon through saveItems, which keeps the cached names.
	 */
	private void setFacebookInfo(GraphUser user) {
		if (user != null && userNameText != null && picker != null) {
			if (user.getInnerJSONObject() != null && user.getFirstName() != null) {
				user.getFirstName();
			}

			if (user.getLastName() != null) {
				user.getLastName();
			}

			String pictureURL = "https://graph.facebook.com/" + user.getId() + "/picture";
			picker.chooseImage(pictureURL);
			saveItems(pictureURL);
		}
	}
	
	private void getPoints(){
		// Only handlePoints acts; the given-points and country callbacks are left empty.
		getApi().getUserPoints(new SmugApiConnector.PointsHandler() {

			@Override
			public void handlePoints(final String points, final String totalPoints) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updatePointTotals(points, totalPoints);
					}
				});
			}

			@Override
			public void handleGivenPoints(String maxPoint, Boolean success) {

			}

			@Override
			public void handleCountryUser(HashMap<String, String> hash, Boolean success) {
			}
		});
	}

	/**
	 * The first value goes to the balance view and the second to the earned-points view.
	 */
	private void updatePointTotals(String balance, String earned){
		balanceText.setText(balance);
		pointsText.setText(earned);
	}

	/**
	 * Shows the pending state in the picker, then copies the content behind the URI to a temp file
	 * on the app thread pool and hands it to uploadFile, or to uploadFromUri when nothing was
	 * read. lockedDown is cleared when the worker runnable ends, including after a caught I/O
	 * error; for a remote image that is before the later upload starts.
	 */
	private void compressAndUpload(final Uri uri) {
		lockedDown = true;
		Log.v("ProfileActivity", "Compress and Upload from uri: " + uri.toString());
		ScheduledThreadPoolExecutor threadPool = 
				SmugApplication.getInstance().getThreadPool();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (picker != null) {
					picker.setProgressPending();
				}
			}
		});
		threadPool.submit(new Runnable() {

			@Override
			public void run() {
				try {
					ContentResolver cr = getContentResolver();
					InputStream is = cr.openInputStream(uri);
					String fileType = cr.getType(uri);	
					// The temp file name is built from the user id; createTempFile adds a random
					// part between this prefix and the extension.
					String filename = "user_" + SmugApplication.getInstance().getSmugUser().getSelfInfo().getId() + "_icon";
					String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType);
					
					File temp = File.createTempFile(filename, extension);
					
					BufferedInputStream bis = new BufferedInputStream(is);
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(temp));
					
					byte[] buffer = new byte[1024];
					int read;
					// kb counts the read calls that returned data, each at most 1024 bytes, so
					// zero means the stream gave no bytes at all.
					int kb = 0;
					while((read = bis.read(buffer)) != -1) {
						bos.write(buffer, 0, read);
						Log.v("ProfileActivity", "Written "+ ++kb + "kb");
					}
					bis.close();
					bos.close();
					
					if (kb == 0) { // nothing was copied, resolve the image path instead
						uploadFromUri(uri);
					}
					else {
						Log.v("ProfileActivity", "Written "+ kb + "kb");
						// The name given to the server is the prefix, a dot and the MIME
						// extension, not the temp file's own name.
						uploadFile(filename+"."+extension, temp.getCanonicalPath());
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				lockedDown = false;
			}
		});
	}

	/**
	 * Resolves the URI to a path through GalleryImage. A path starting with "http" is fetched by
	 * the picker, and its listener uploads the bitmap on the thread pool without cropping or
	 * rotation; any other path is read as a local file, cropped, turned by EXIF and uploaded on
	 * the calling thread, with a preview shown after each step.
	 */
	void uploadFromUri(Uri uri) {
		Log.v("ProfileActivity", "Running the worker thread for reencoding the bitmap");
		try {
			GalleryImage im = new GalleryImage(uri);
			final String path = im.getPath(getContentResolver());
			final String filename;
			// A path shorter than four characters throws here, and the catch below only prints it.
			if (path.substring(0, 4).equals("http")) {
				// The remote file name is the text after the last slash, e.g. "a/b/pic.jpg" gives
				// "pic.jpg".
				filename = path.substring(path.lastIndexOf('/') + 1);

				final ImagePicker.OnRemoteImageLoadedListener listener = new ImagePicker.OnRemoteImageLoadedListener() {

					@Override
					public void onRemoteImageLoaded(final Bitmap loadedImage) {
						SmugApplication.getInstance().getThreadPool().submit(new Runnable() {

							@Override
							public void run() {
								uploadBitmap(loadedImage, filename);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (picker != null) {
											picker.previewImage(loadedImage);
											picker.setProgressPending();
										}
									}
								});
							}
						});
					}
				};

				picker.setOnRemoteImageLoadedListener(listener);

				picker.loadRemoteImage(path);
			}
			else {
				final File file = new File(path);
				filename = file.getName();

				ExifInterface exif = new ExifInterface(file.getCanonicalPath());

				// The bitmap is loaded through GalleryImage with 600 as its size argument before
				// being cropped.
				Bitmap bmp = im.getBitmap(file, 600);

				final Bitmap cropped = cropImage(bmp);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (picker != null) {
							picker.previewImage(cropped);
							picker.setProgressPending();
						}
					}
				});
				final Bitmap transformed = rotateImageFromExif(cropped, exif);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (picker != null) {
							picker.previewImage(transformed);
							picker.setProgressPending();
						}
					}
				});
				uploadBitmap(transformed, filename);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the whole file, crops it to a 200 by 200 square, previews it, turns it by the file's
	 * EXIF orientation, previews again and uploads it; any exception is only printed, so the
	 * picker keeps the pending state.
	 */
	void uploadFile(final String fileName, final String path) {
		Log.v("ProfileActivity", "Upload file " + fileName + " at path "+ path);
		try {
			ExifInterface exif = new ExifInterface(path);

			Bitmap bmp = BitmapFactory.decodeFile(path);
			final Bitmap cropped = cropImage(bmp);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (picker != null) {
						Log.d("ProfileActivity", "Using bmp");
						picker.previewImage(cropped);
						picker.setProgressPending();
					}
				}
			});
			final Bitmap transformed = rotateImageFromExif(cropped, exif);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (picker != null) {
						Log.d("ProfileActivity", "Using transformed");
						picker.previewImage(transformed);
						picker.setProgressPending();
					}
				}
			});
			uploadBitmap(transformed, fileName);
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bitmaps above 250000 pixels are scaled to 500 by 500; others keep their size, so a 200 by
	 * 200 crop (40000 pixels) is copied unchanged. Bitmaps with alpha are sent as PNG and others
	 * as JPEG at quality 95, in the multipart field "file", and this activity receives the upload
	 * callbacks.
	 */
	void uploadBitmap(final Bitmap transformed, final String filename) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		final Bitmap transformed_after;
		if (transformed.getWidth() * transformed.getHeight() > 250000) {
			transformed_after = Bitmap.createScaledBitmap(transformed, 500, 500, false);
		}
		else transformed_after = Bitmap.createScaledBitmap(transformed, transformed.getWidth(), transformed.getHeight(), false);
		MultipartEntityBuilder up;

		if (transformed_after.hasAlpha()) {
			transformed_after.compress(Bitmap.CompressFormat.PNG, 100, bao);
			up = MultipartEntityBuilder.create().addBinaryBody("file", bao.toByteArray(), ContentType.create("image/png"), filename);
		}
		else {
			transformed_after.compress(Bitmap.CompressFormat.JPEG, 95, bao);
			up = MultipartEntityBuilder.create().addBinaryBody("file", bao.toByteArray(), ContentType.create("image/jpeg"), filename);
		}
		Log.v("ProfileActivity", "Sending...");
		(new FileUploader()).uploadFile("https://m.chatapp.example/image/register", up, this);

	}

	/**
	 * Reads the EXIF orientation, normal when missing, and builds a matrix for it; with no flip or
	 * rotation tag the same bitmap is returned.
	 */
	private Bitmap rotateImageFromExif(Bitmap bmp, ExifInterface exif) {
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		Matrix transform = new Matrix();
		int w, h;
		w = bmp.getWidth();
    	h = bmp.getHeight();
    	Boolean didChange = false;
    	int rotateWidth = w, rotateHeight = h;
    	// For quarter-turn cases the source region shrinks so the short side stays: a 300 by 200
    	// bitmap gives 200 high and 40000/300 = 133 wide. A square bitmap, as from cropImage,
    	// keeps its size, e.g. 200 by 200 stays 200 by 200.
    	if(h > w){
    		rotateWidth = w;
    		rotateHeight = (w * w) / h;
    	}else{
    		rotateHeight = h;
    		rotateWidth = (h * h) / w;
    	}

		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			transform.preScale(-1, 1);
			didChange = true;
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			transform.preScale(1, -1);
			didChange = true;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			transform.postRotate(90);
			w = rotateWidth;
			h = rotateHeight;
			didChange = true;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			transform.postRotate(180);
			didChange = true;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			transform.postRotate(270);
			w = rotateWidth;
			h = rotateHeight;
			didChange = true;
			break;
		// Transpose and transverse rotate a quarter turn and then mirror horizontally or
		// vertically, and use the shrunk region like the other quarter turns.
		case ExifInterface.ORIENTATION_TRANSPOSE:
			transform.preRotate(90);
			transform.postScale(-1, 1);
			w = rotateWidth;
			h = rotateHeight;
			didChange = true;
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			transform.preRotate(90);
			transform.postScale(1, -1);
			w = rotateWidth;
			h = rotateHeight;
			didChange = true;
		}

		// The region from the top-left corner, w by h, is taken and the matrix applied with
		// filtering.
		return didChange ? Bitmap.createBitmap(bmp, 0, 0, w, h, transform, true) : bmp;
	}

	/**
	 * Takes the centered square of the shorter side and scales it to 200 by 200. E.g. 800 by 600
	 * starts at x = (800-600)/2 = 100 and keeps 600 by 600; 600 by 800 starts at y = 100 instead.
	 */
	private Bitmap cropImage(Bitmap source){

		Bitmap bitmap = null;

		if (source.getWidth() > source.getHeight()) {
			source = Bitmap.createBitmap(source, (source.getWidth() - source.getHeight()) / 2, 0, source.getHeight(), source.getHeight());
			bitmap = Bitmap.createScaledBitmap(source, 200, 200, false);
		} else if (source.getHeight() > source.getWidth()) {
			source = Bitmap.createBitmap(source, 0, (source.getHeight() - source.getWidth()) / 2, source.getWidth(), source.getWidth());
			bitmap = Bitmap.createScaledBitmap(source, 200, 200, false);
		} else {
			bitmap = Bitmap.createScaledBitmap(source, 200, 200, false);
		}

		return bitmap;

	}

	@Override
	public void consumeUploadResponse(InputStream is, String filename,
			String imguid) {
		//Unused
	}

	@Override
	public void consumeUploadResponse(InputStream stream) {
		Log.v("ProfileActivity", "Finished uploading file!");
		if (picker != null) {
			picker.post(new Runnable() {

				@Override
				public void run() {
					picker.setProgress(1.0);
				}
			});
		}
		String str;

		StringBuilder s = new StringBuilder();
		BufferedReader read = new BufferedReader(new InputStreamReader(stream));
		try {
			while ((str = read.readLine()) != null) {
				s.append(str);
			}

			JSONObject result = new JSONObject(s.toString());
			if (result.has("url") && picker != null) {
				final String urlString = result.getString("url");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						picker.chooseImage(urlString);
						saveItems(urlString);
					}
				});

			}
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void fileUploadError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showToast(getString(R.string.FILE_UPLOAD_ERROR));
				if (picker != null) {
					picker.resetImage();
				}
			}
		});
	}
	@Override
	public void updateProgress(long total, long progress) {
	}

	/**
	 * Opens a dialog prefilled with the cached names; on Save a field with null text counts as
	 * empty, and both values go to updatename.
	 */
	private void changeName() {
		AlertDialog.Builder nameBuilder = new AlertDialog.Builder(this);
		final View view = getLayoutInflater().inflate(R.layout.account_name, null, false);
		if (view != null) {
			EditText firstName = (EditText)view.findViewById(R.id.first_name);
			EditText lastName = (EditText)view.findViewById(R.id.last_name);

			firstName.setText(first);
			lastName.setText(last);
		}

		nameBuilder
		.setTitle(R.string.CHANGE_PROFILE_INFO)
		.setView(view)
		.setNegativeButton(R.string.CANCEL, null)
		.setPositiveButton(R.string.SAVE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (view != null) {
					EditText firstName = (EditText)view.findViewById(R.id.first_name);
					EditText lastName = (EditText)view.findViewById(R.id.last_name);
					if (firstName != null && lastName != null) {
						String firstcheck = firstName.getText() != null ? firstName.getText().toString() : "";
						String lastcheck = lastName.getText() != null ? lastName.getText().toString() : "";

						if (firstcheck == null) {
							showToast(SmugApplication.getInstance().getString(R.string.ENTER_FIRST_NAME));
						} else if (lastcheck == null){
							showToast(SmugApplication.getInstance().getString(R.string.ENTER_LAST_NAME));
						} else {
							if(updatename(firstcheck, lastcheck)){

							}else{
								Log.i("Failed Password Change", "Failed to change password");
							}
						}

					}
				}
			}
		})
		.show();
	}

	/**
	 * Returns true as soon as the request is sent, not when it succeeds. The outcome is shown only
	 * by the update toast.
	 */
	public boolean updatename(String firstcheck, String lastcheck){
		if(firstcheck != null && lastcheck != null){
			UserInfo newInfo = new UserInfo(getSmugApplication().getSmugUser().getSelfInfo());
			newInfo.setFirstName(firstcheck);
			newInfo.setLastName(lastcheck);
			getApi().updateSelf(newInfo, new InfoConsumer<UserInfo>() {

				@Override
				public void consume(UserInfo info) {
					selfUpdated(info);
				}

			});

			return true;

		}else {
			showToast(SmugApplication.getInstance().getString(R.string.UPDATE_ACCT_ERROR_1));
		}
		return false;
	}

}
