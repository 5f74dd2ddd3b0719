/*
 * Drives one chat thread screen: a list fragment that shows a thread's messages and lets the user
 * send typed text, speech-recognised text, voice clips recorded while holding the send button, and
 * picked or captured media. Outgoing actions go to the hosting activity through
 * ThreadFragmentHost, which also gets typing notifications and delete requests. The fragment
 * passes itself to the host as the upload handler and keeps each upload response, keyed by message
 * id. The adapter comes in from outside through setAdapter, and pull-to-refresh asks
 * MessagePollingService for the page before the oldest shown message. The thread, its users, the
 * blocked ids and a picture URI are restored from the saved-instance bundle, and the screen
 * orientation is locked while a recording runs.
 */
package com.evdavex.smugchat.ui.frag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.audio.AudioCaptureModule;
import com.evdavex.smugchat.info.MessagePollingService;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.net.ConnectivityHelper;
import com.evdavex.smugchat.net.FileUploader;
import com.evdavex.smugchat.net.ProgressListener;
import com.evdavex.smugchat.net.ThreadFetchingService;
import com.evdavex.smugchat.ui.activity.MediaPreviewActivity;
import com.evdavex.smugchat.ui.activity.SmugActionbarActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.evdavex.smugchat.ui.adapter.MenuAdapter;
import com.evdavex.smugchat.ui.element.MessageAudio;
import com.evdavex.smugchat.util.Utilities;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Serves as the list screen, the upload callback target, the row context-menu handler and the
 * pull-to-refresh listener, so the host and uploader call back into this one object.
 */
public class ThreadFragment extends ListFragment implements ProgressListener, FileUploader.UploadHandler, View.OnCreateContextMenuListener,
		OnRefreshListener {

	/**
	 * Bundle keys shared by onSaveInstanceState and resumeState; a renamed key must change in both
	 * places or that piece of state is silently not restored.
	 */
	private static final String SAVED_THREAD_INFO = "Thread.info";
	private static final String SAVED_THREAD_USERS = "Users.list";
	private static final String SAVED_THREAD_BLOCKED_USERS = "Users.ids.blockList";
	private static final String SAVED_TMP_PIC_URI = "Image.uri";
	/**
	 * Every read or write of this set locks on the set itself, in setUsers, onSaveInstanceState
	 * and resumeState.
	 */
	private final HashSet<UserInfo> threadUsers = new HashSet<UserInfo>();
	/**
	 * Insertion-ordered, so the array written to the bundle keeps the order in which ids were
	 * added; access locks on the set.
	 */
	private final LinkedHashSet<String> blockedUserIds = new LinkedHashSet<String>();
	/**
	 * Drained by tryFinishInit, which hands each queued task to the application thread pool while
	 * holding the queue's lock.
	 */
	private final LinkedBlockingQueue<Runnable> waitingTasks = new LinkedBlockingQueue<Runnable>();
	private ThreadAdapter listAdapter;
	private ListView listView;
	private EmojiconEditText userInput;
	private ImageButton emoji;
	private ThreadInfo threadInfo;
	private AudioCaptureModule audioCaptureModule;
	/**
	 * Recorded on ACTION_DOWN on the send button and compared with the ACTION_UP point to measure
	 * how far the finger slid during a recording.
	 */
	private Point lastTouch;
	private Animation pulse;
	private View recordingStatus;
	/**
	 * Set by onRefreshStarted when an older page is requested; read and then cleared by
	 * stopRefreshRunnable to decide whether to scroll to the top.
	 */
	private boolean loadingOlderMessages;
	private PullToRefreshLayout pullToRefreshLayout;
	private Uri imageUri;
	/**
	 * List position of the message whose context menu was last opened.
	 */
	private int itemposition = 0;
	private Button submit;
	/**
	 * Indexes into sfx; ACTION_SPEAK is an activity request code, a separate namespace, so sharing
	 * the value 2 with SFX_CANCEL_RECORDING does not clash.
	 */
	private static final int SFX_TAP_TO_HOLD = 0;
	private static final int SFX_STOP_RECORDING = 1;
	private static final int SFX_CANCEL_RECORDING = 2;
	private static final int ACTION_SPEAK = 2;
	private SoundPool soundPool;
	/**
	 * Sample ids returned by SoundPool.load, stored at the SFX_* indexes and passed to play and
	 * unload.
	 */
	private int[] sfx;
	/**
	 * Maps a message id to a map from the uploaded file's id to its URL, filled by
	 * consumeUploadResponse.
	 */
	private Map<String, Map<String, String>> uploadMaps = new HashMap<String, Map<String, String>>();
	/**
	 * Ensures "started typing" is sent once per burst of typing; reset when the input becomes
	 * empty.
	 */
	private boolean mIsTyping = false;
	/**
	 * Bound to the thread that creates the fragment; used to post and delay stopRefreshRunnable.
	 */
	private Handler handler = new Handler();
	/**
	 * True while the emoji panel replaces the soft keyboard; the emoji button and a touch on the
	 * input toggle it.
	 */
	private boolean emojiVisible = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ThreadFragmentHost) {
			tryFinishInit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With setRetainInstance(true) this runs once per fragment instance, while onCreateView
		// runs again after every recreation; resumeState runs in both, and the blocked ids are
		// strings in a set, so restoring twice adds no duplicates.
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
		resumeState(savedInstanceState);
		audioCaptureModule = new AudioCaptureModule();

		sfx = new int[3];
		// Up to three simultaneous streams on the music stream; the three load calls fill sfx at
		// the index named by each SFX constant.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		sfx[ThreadFragment.SFX_TAP_TO_HOLD] = soundPool.load(this.getActivity(), R.raw.tap_hold, 1);
		sfx[ThreadFragment.SFX_STOP_RECORDING] = soundPool.load(this.getActivity(), R.raw.voice_init, 1);
		sfx[ThreadFragment.SFX_CANCEL_RECORDING] = soundPool.load(this.getActivity(), R.raw.voice_complete, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Not attached to the container, because a ListFragment returns its view for the framework
		// to attach.
		final View v = inflater.inflate(R.layout.thread, container, false);
		if (v != null) {
			resumeState(savedInstanceState);

			// Now find the PullToRefreshLayout to setup
			pullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.thread_pullToRefresh);
			// Now setup the PullToRefreshLayout
			ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this).setup(pullToRefreshLayout);

			// ListFragment looks up the list by android.R.id.list, so the layout must use that id.
			listView = (ListView) v.findViewById(android.R.id.list);
			recordingStatus = v.findViewById(R.id.recording_status);
			pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
			userInput = (EmojiconEditText) v.findViewById(R.id.messaging_thread_input);
			submit = (Button) v.findViewById(R.id.messaging_thread_submit);
			final Button add = (Button) v.findViewById(R.id.messaging_thread_camera);
			emoji = (ImageButton) v.findViewById(R.id.emoji_button);
			final LinearLayout emo_layout = (LinearLayout) v.findViewById(R.id.emoji_layout);
			final RelativeLayout chat_section = (RelativeLayout) v.findViewById(R.id.thread_chat_input_layout);

			// Long-pressing a row then opens the menu built in onCreateContextMenu.
			registerForContextMenu(listView);
			listView.setItemsCanFocus(true);

			userInput.setText("");
			// Touching the input while the emoji panel shows switches back to the keyboard;
			// returning false lets the EditText still handle the touch for focus and cursor
			// placement.
			userInput.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {

					if(emojiVisible) {
						emojiVisible = false;
						emoji.setBackgroundResource(R.drawable.emoji);
						emo_layout.setVisibility(View.GONE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)recordingStatus.getLayoutParams();
						RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)chat_section.getLayoutParams();
						if(params != null) {
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							// An anchor of 0 removes the ABOVE rule, so with ALIGN_PARENT_BOTTOM
							// the view sits at the bottom of the screen again.
							params.addRule(RelativeLayout.ABOVE, 0);
						}
						if(params2 != null) {
							params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							params2.addRule(RelativeLayout.ABOVE, 0);
						}
						chat_section.setLayoutParams(params2);

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(userInput, 0);
					}

					return false;
				}

			});

			userInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// count is the number of characters about to be replaced, so 0 means a pure
					// insertion; together with mIsTyping this sends "typing" once until the input
					// is emptied.
					if(count == 0 && !mIsTyping) {
						mIsTyping = true;
						getThreadHost().postTypingNotification(true, threadInfo, ThreadFragment.this);
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Empty input shows the mic icon; any text first clears the background and
					// then sets the send icon, e.g. typing "h" gives length 1 and the send icon.
					submit.setBackgroundResource(s.length() > 0 ? 0 : R.drawable.chat_screen_mic);
					submit.postInvalidate();

					if(s.length() > 0) {
						submit.setBackgroundResource(android.R.drawable.ic_menu_send);
					} else {
						submit.setText(null);
					}

					// Clearing the input, by the user or by setText("") after sending, sends "not
					// typing" and re-arms the next "typing" notification.
					if(s.length() == 0) {
						mIsTyping = false;
						getThreadHost().postTypingNotification(false, threadInfo, ThreadFragment.this);
					}
				}

			});

			add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					acquireAnImage();
				}
			});

			userInput.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Pan the window instead of resizing it when the keyboard opens, then drop any
					// emoji panel and re-anchor both bars to the bottom.
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					if(emo_layout.getVisibility() == View.VISIBLE) {
						emo_layout.setVisibility(View.GONE);
					}
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)chat_section.getLayoutParams();
					RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)recordingStatus.getLayoutParams();
					if(params != null) {
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.addRule(RelativeLayout.ABOVE, 0);
					}
					if(params2 != null) {
						params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params2.addRule(RelativeLayout.ABOVE, 0);
					}
					chat_section.setLayoutParams(params);
					recordingStatus.setLayoutParams(params2);
				}
			});

			// One button with two roles chosen by the input length: empty starts speech
			// recognition, non-empty posts the text.
			submit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					if(ConnectivityHelper.checkConnection(ThreadFragment.this.getActivity())) {

						if(!(submit == null || submit.getBackground() == null)) {
							if(getActivity() instanceof ThreadActivity) {
								if(submit.getBackground().equals(ThreadFragment.this.getActivity().getResources().getDrawable(R.drawable.chat_screen_mic))) {
									((ThreadActivity) getActivity()).showMicHint();
								}
							}
						}

						// The result comes back in onActivityResult under ACTION_SPEAK; if no app
						// handles the intent, a toast is shown instead.
						if(userInput.length() == 0) {
							Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
							i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "en-US");
							try {
								startActivityForResult(i, ThreadFragment.ACTION_SPEAK);
								userInput.setText("");
							} catch(ActivityNotFoundException e) {
								Toast.makeText(ThreadFragment.this.getActivity(), R.string.NO_SPEECH2TEXT_SUPPORT, Toast.LENGTH_SHORT).show();
							}

						} else {

							// With no host activity the text stays in the box and nothing is sent.
							if(getThreadHost() != null && userInput.getText() != null) {
								getThreadHost().postMessage(userInput.getText().toString(), ThreadFragment.this);

								// The send sound plays only when the "sound" preference is on,
								// which it is by default; the player is released by the shared
								// completion listener.
								if(SmugApplication.getInstance().getApplicationPreferences().getBoolean("sound", true)) {
									final MediaPlayer nSound = MediaPlayer.create(ThreadFragment.this.getActivity(), R.raw.sendmessage);
									nSound.start();
									nSound.setLooping(false);
									nSound.setOnCompletionListener(Utilities.RELEASE_WHEN_DONE);
								}
								userInput.setText("");

							}
						}

						// Reached after either branch, so the button always returns to the mic
						// icon after a click.
						submit.setBackgroundResource(R.drawable.chat_screen_mic);
						submit.postInvalidate();
					} else {
						((SmugActionbarActivity) ThreadFragment.this.getActivity()).showToast(ThreadFragment.this.getResources().getString(R.string.RADIO_OFF));
					}
				}

			});

			final View mic = recordingStatus.findViewById(R.id.mic);
			// Hold-to-record is only wired up when the capture module reports it can record.
			if(audioCaptureModule.isAvailable()) {
				// Returning true consumes the long press, so the click handler above does not also
				// fire when the button is released.
				submit.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View view) {
						final Chronometer timer = (Chronometer)recordingStatus.findViewById(R.id.recording_duration);
						final MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.tap_hold);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)recordingStatus.getLayoutParams();
						// If the emoji panel is open, the recording bar is anchored above it
						// instead of at the bottom.
						if(params != null) {
							if(emo_layout.getVisibility() == View.VISIBLE) {
								params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
								params.addRule(RelativeLayout.ABOVE, R.id.emoji_layout);
							}

							recordingStatus.setLayoutParams(params);
						}

						// The cue sound is started on the application thread pool, not on the UI
						// thread.
						SmugApplication.getInstance().getThreadPool().submit(new Runnable() {
							@Override
							public void run() {
								mediaPlayer.start();
							}
						});

						// Capture starts only after the cue finishes and only if the button is
						// still held; releasing during the cue records nothing.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								if(!view.isPressed()) {
									return;
								}
								audioCaptureModule.beginCapture();
								// The lock is lifted on ACTION_UP in the touch listener below.
								lockOrientation(); // while we are recording, don't allow the screen to be rotated
								// A base of now makes the chronometer count up from 0:00.
								timer.setBase(SystemClock.elapsedRealtime());
								timer.start();
								mic.setAnimation(pulse);
								mic.startAnimation(pulse);
								recordingStatus.setVisibility(View.VISIBLE);
							}
						});

						return true;
					}
				});
			}
			// Returning false keeps the button's normal click and long-click handling working
			// alongside this listener.
			submit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						lastTouch = new Point((int)event.getX(), (int)event.getY());
					}
					// Only a release during an active capture ends it; other releases fall through
					// untouched.
					if(event.getAction() == MotionEvent.ACTION_UP && audioCaptureModule.isCapturing()) {
						Point thisTouch = new Point((int)event.getX(), (int)event.getY());
						// Straight-line slide distance. For example, down at (100,50) and up at
						// (400,90) gives sqrt(300² + 40²) ≈ 302; on a 1080-pixel-wide display the
						// threshold is 270, so the recording is cancelled.
						int distance = (int)Math.sqrt(
								Math.pow((thisTouch.x - lastTouch.x), 2) +
										Math.pow((thisTouch.y - lastTouch.y), 2));
						audioCaptureModule.endCapture();
						Log.d("ThreadFragment.submit.setOnTouchListener()", distance + " ? " + getScaledSwipeDistance());
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // recording is done
						// A short slide sends the file most recently recorded and plays the stop
						// sound; a longer one plays the cancel sound and shows a toast.
						if(distance < getScaledSwipeDistance()) {
							getThreadHost().postAudioMessage(audioCaptureModule.getLastFileRecorded().getAbsolutePath(), ThreadFragment.this);
							soundPool.play(sfx[1], 1.0f, 1.0f, 1, 0, 1.0f);
						} else {
							soundPool.play(sfx[2], 1.0f, 1.0f, 1, 0, 1.0f);
							((SmugActionbarActivity) (getActivity())).showToast(
									getResources().getString(R.string.RECORDING_CANCELED));
						}

						// The timer, pulse animation and status bar are reset whatever the
						// outcome.
						final Chronometer timer = (Chronometer)recordingStatus.findViewById(R.id.recording_duration);
						timer.stop();
						mic.clearAnimation();
						recordingStatus.setVisibility(View.GONE);
					}
					return false;
				}
			});
			/**
			* Emoji button onClickListener
			* **/
			emoji.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Showing the panel swaps the icon to a keyboard, hides the soft keyboard,
					// anchors both bars above emoji_layout, and adds a new EmojiconsFragment into
					// that container each time.
					if(!emojiVisible) {
						emojiVisible = true;
						emoji.setBackgroundResource(R.drawable.keyboard);
						final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if(imm != null && imm.isActive()) {
							imm.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
						}
						emo_layout.setVisibility(View.VISIBLE);
						if(getThreadHost() != null) {
							getThreadHost().emojiClicker(userInput);
						}
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)chat_section.getLayoutParams();
						RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)recordingStatus.getLayoutParams();
						if(params != null) {
							// Bottom alignment must be removed, or it would override ABOVE and the
							// bar would stay under the panel.
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
							params.addRule(RelativeLayout.ABOVE, R.id.emoji_layout);
						}
						if(params2 != null) {
							params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
							params2.addRule(RelativeLayout.ABOVE, R.id.emoji_layout);
						}
						chat_section.setLayoutParams(params);
						recordingStatus.setLayoutParams(params2);
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						EmojiconsFragment emo = new EmojiconsFragment();
						ft.add(R.id.emoji_layout, emo);
						ft.commit();
					} else {
						// Same reset as the input's touch handler: keyboard icon back to emoji,
						// panel hidden, bars re-anchored to the bottom, keyboard shown.
						emojiVisible = false;
						emoji.setBackgroundResource(R.drawable.emoji);
						emo_layout.setVisibility(View.GONE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)recordingStatus.getLayoutParams();
						RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)chat_section.getLayoutParams();
						if(params != null) {
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							params.addRule(RelativeLayout.ABOVE, 0);
						}
						if(params2 != null) {
							params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							params2.addRule(RelativeLayout.ABOVE, 0);
						}
						chat_section.setLayoutParams(params2);

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(userInput, 0);
					}
				}
			});

			final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);

			if(fadeIn != null && listView != null) {
				fadeIn.setDuration(200);
			}
		}
		return v;
	}

	@Override
	public void onResume() {
		// Date headers are recomputed whenever the screen comes back.
		if(listAdapter != null) {
			listAdapter.resetDateHeaders();
		}
		super.onResume();
	}

	// Method to send message into communicator.
	public void sendExtraMessage(String s) {
		// Unlike the submit button, this does not null-check the host, so the activity must
		// implement ThreadFragmentHost; the input box is left untouched.
		getThreadHost().postMessage(s, ThreadFragment.this);

		if(SmugApplication.getInstance().getApplicationPreferences().getBoolean("sound", true)) {
			final MediaPlayer nSound = MediaPlayer.create(ThreadFragment.this.getActivity(), R.raw.sendmessage);
			nSound.start();
			nSound.setLooping(false);
			nSound.setOnCompletionListener(Utilities.RELEASE_WHEN_DONE);
		}
	}

	@Override
	public void onStop() {
		// Turn off our audio message player
		MessageAudio.interruptPlaying();
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(SAVED_THREAD_INFO, threadInfo);
		// Copies are taken under each set's lock so a concurrent setUsers cannot change the
		// contents midway.
		synchronized(threadUsers) {
			outState.putParcelableArrayList(SAVED_THREAD_USERS, new ArrayList<UserInfo>(threadUsers));
		}
		synchronized(blockedUserIds) {
			String[] saveBlocks = new String[blockedUserIds.size()];
			blockedUserIds.toArray(saveBlocks);
			outState.putStringArray(SAVED_THREAD_BLOCKED_USERS, saveBlocks);
		}
		// The key is written only when a picture URI exists, and only its path is stored;
		// resumeState turns it back into a Uri with Uri.parse.
		if(imageUri != null) {
			outState.putString(SAVED_TMP_PIC_URI, imageUri.getPath());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling listView makes later runnables that check it, stopRefreshRunnable and the
		// setAdapter scroll, skip scrolling.
		listView = null;
		// Each loaded sample is unloaded before the pool itself is released.
		soundPool.unload(sfx[0]);
		soundPool.unload(sfx[1]);
		soundPool.unload(sfx[2]);
		soundPool.release();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the speech request is handled; the first recognition hypothesis replaces the input
		// text and, if non-empty, the send icon is shown.
		switch(requestCode) {
			case ACTION_SPEAK: {
				if(resultCode == Activity.RESULT_OK && data != null) {
					ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if(text != null) {
						userInput.setText(text.get(0));
					}
					if(userInput.length() > 0) {
						submit.setBackgroundResource(android.R.drawable.ic_menu_send);
						submit.invalidate();
					}
				}
				break;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The position is stored for getItemPosition; audio messages get their own menu resource.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)(menuInfo);
		setItemPosition(info.position);

		MessageInfo message = (MessageInfo)getListView().getItemAtPosition(info.position);

		if(message != null && message.getMessageType() != null && message.getMessageType().equals(MessageInfo.MessageType.AUDIO)) {
			getActivity().getMenuInflater().inflate(R.menu.message_context_menu_audio, menu);
		} else {
			getActivity().getMenuInflater().inflate(R.menu.message_context_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = true;

		switch(item.getItemId()) {
			// Copies the message body through copyText; missing menu info or a missing message
			// throws IllegalStateException.
			case R.id.msgMenu_Copy: {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				if(info == null) {
					throw new IllegalStateException("Cannot get the AdapterView.AdapterContextMenuInfo from the MenuItem");
				}

				MessageInfo message = (MessageInfo)getListView().getItemAtPosition(info.position);
				if(message == null) {
					throw new IllegalStateException("No message for given MenuItem");
				}
				String text = message.getBody();
				copyText(text);

				break;
			}
			// Deletion waits for confirmation; the position is read again inside the dialog
			// callback, and the host must exist or nothing is deleted.
			case R.id.msgMenu_Delete: {
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.MESSAGE_DELETE_CONFIRM)
						.setNegativeButton(R.string.CANCEL, null)
						.setPositiveButton(R.string.OKAY, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
								if(info == null) {
									throw new IllegalStateException("Cannot get the AdapterView.AdapterContextMenuInfo from the MenuItem");
								}
								MessageInfo message = (MessageInfo)getListView().getItemAtPosition(info.position);
								if(message == null) {
									throw new IllegalStateException("No message for given MenuItem");
								}
								if(getThreadHost() != null) {
									getThreadHost().deleteMessage(message);
									listAdapter.notifyDataSetChanged();
								}
							}
						}).show();
				break;
			}
			default: {
				result = super.onContextItemSelected(item);
			}
		}

		return result;
	}

	@Override
	public void onRefreshStarted(View view) {
		// Only a non-empty adapter requests older messages; index 0 is treated as the oldest shown
		// message.
		if(listAdapter != null) {
			int currentCount = listAdapter.getCount();
			if(currentCount > 0) {
				// We're loading older messages
				loadingOlderMessages = true;

				// Get messages older than our oldest
				MessageInfo oldest = (MessageInfo)listAdapter.getItem(0);
				// Divided by 1000 before the request; for example, 5,000,123 gives 5,000 because
				// integer division drops the fraction.
				long oldestTime = oldest.getSentTs() / 1000;

				MessagePollingService.fetchMoreThreadMessages(getActivity(), threadInfo, oldestTime, ThreadFetchingService.MESSAGE_PAGE_SIZE);

				// Hide the refreshing dialog
				handler.postDelayed(this.stopRefreshRunnable, 10000);
				return;
			}
		}

		// Else, nothing to load, hide the refreshing dialog immediately
		handler.post(this.stopRefreshRunnable);
	}

	// Returns a quarter of the display width, the swipe distance that cancels a voice recording.
	private float getScaledSwipeDistance() {
		Resources r = getResources();
		float distance = 0F;
		if(r != null) {
			// Integer division runs before widening to float, e.g. 1082 / 4 = 270. With null
			// resources the threshold stays 0, so no slide is short enough and every recording is
			// treated as cancelled.
			distance = r.getDisplayMetrics().widthPixels / 4;
		}

		return distance;
	}

	/**
	 * Runnable to stop the refreshing dialog. Once run, this will check if
	 * we have loaded older messages, and scroll to the appropriate position in our list.
	 */
	private Runnable stopRefreshRunnable = new Runnable() {

		@Override
		public void run() {
			// Removes any copy still pending, so the delayed 10-second post does not run again
			// after an earlier call.
			handler.removeCallbacks(stopRefreshRunnable);

			pullToRefreshLayout.setRefreshComplete();

			// The list is scrolled only when older messages were requested and the view still
			// exists; if the HONEYCOMB call throws NullPointerException, the older scroll call is
			// used instead.
			if(loadingOlderMessages && listView != null) {
				// Scroll to the first item after loading older messages
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					try {
						listView.smoothScrollToPositionFromTop(0, 0, 300);
					} catch(NullPointerException e) {
						listView.smoothScrollToPosition(0);
					}
				} else {
					listView.smoothScrollToPosition(0);
				}
			}

			// Kill the flag
			loadingOlderMessages = false;
		}

	};

	@Override
	public void updateProgress(long total, long progress) {
		// We don't display one yet
	}

	@Override
	public void consumeUploadResponse(InputStream stream) {
		//Not used, use one with other params
	}

	@Override
	public void consumeUploadResponse(InputStream stream, String bm, String messageid) {
		Log.e("ThreadFragment", "Finished uploading file!");
		Map<String, String> imageMap = uploadMaps.get(messageid);
		if(imageMap == null) {
			imageMap = new HashMap<String, String>();
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		try {
			StringBuilder out = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				out.append(line);
			}

			JSONObject result = new JSONObject(out.toString());
			if(result.has("url")) {
				String idstring = result.getString("id");
				String urlstring = result.getString("url");
				imageMap.put(idstring, urlstring);

				getActivity().getSharedPreferences("savedimages", Context.MODE_PRIVATE).edit().putString(idstring, bm).commit();
			}
			if(uploadMaps.get(messageid) == null) {
				uploadMaps.put(messageid, imageMap);
			}
		} catch(IOException e) {
			e.printStackTrace();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fileUploadError() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), R.string.FILE_UPLOAD_ERROR, Toast.LENGTH_SHORT).show();

			}
		});
	}

	/**
	 * Returns menu item position
	 */
	public int getItemPosition() {
		return itemposition;
	}

	/**
	 * Sets menu item position
	 */
	public void setItemPosition(int i) {
		itemposition = i;
	}

	/**
	 * A null bundle is a no-op; each piece is restored only if its key exists, and users and
	 * blocked ids are added to what the sets already hold, not replaced.
	 */
	private void resumeState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(SAVED_THREAD_INFO)) {
				setThread((ThreadInfo)savedInstanceState.getParcelable(SAVED_THREAD_INFO));
			}
			if(savedInstanceState.containsKey(SAVED_THREAD_USERS)) {
				synchronized(threadUsers) {
					threadUsers.addAll(savedInstanceState.<UserInfo>getParcelableArrayList(SAVED_THREAD_USERS));
				}
			}
			if(savedInstanceState.containsKey(SAVED_THREAD_BLOCKED_USERS)) {
				String[] saved = savedInstanceState.getStringArray(SAVED_THREAD_BLOCKED_USERS);
				if(saved != null) {
					synchronized(blockedUserIds) {
						Collections.addAll(blockedUserIds, saved);
					}
				}
			}
			if(savedInstanceState.containsKey(SAVED_TMP_PIC_URI)) {
				imageUri = Uri.parse(savedInstanceState.getString(SAVED_TMP_PIC_URI));
			}
		}
	}

	/**
	 * Replaces the whole set under its lock; users must not be null.
	 */
	public void setUsers(Iterable<UserInfo> users) {
		synchronized(threadUsers) {
			threadUsers.clear();
			for(UserInfo u : users) {
				threadUsers.add(u);
			}
		}
	}

	/**
	 * Appends pfx, then val zero-padded to at least dgt digits, never truncated. Traces: dgt 3,
	 * val 7 keeps pad 2 and gives "007"; val 42 loops once, leaving pad 1, and gives "042"; val
	 * 12345 runs pad down to 0 and gives "12345".
	 */
	public void append(StringBuilder tgt, String pfx, int dgt, long val) {
		tgt.append(pfx);
		if(dgt > 1) {
			int pad = (dgt - 1);
			long xa = val;
			for(; xa > 9 && pad > 0; pad--, xa /= 10) {
			}
			for(int j = 0; j < pad; j++) {
				tgt.append('0');
			}
		}
		tgt.append(val);
	}

	@TargetApi(11)
	void copyTextHC(String text) {
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text label", text);
		clipboard.setPrimaryClip(clip);
	}

	@TargetApi(9)
	void copyTextGB(String text) {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}

	/**
	 * Picks the clipboard API by SDK level, so the newer classes are never touched on older
	 * devices.
	 */
	public void copyText(String text) {
		if(Build.VERSION.SDK_INT < 11) {
			copyTextGB(text);
		} else {
			copyTextHC(text);
		}
	}

	public void setAdapter(ThreadAdapter adapter) {
		// Keeps its own reference so resetDateHeaders and notifyDataSetChanged can be called. The
		// scroll to the last row is posted to run after the list lays out, showing the newest
		// message first; errors there are only printed.
		listAdapter = adapter;
		setListAdapter(adapter);
		if(listView != null) {
			listView.post(new Runnable() {

				@Override
				public void run() {
					try {
						if(listAdapter != null) {
							listView.setSelection(listAdapter.getCount() - 1);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void setThread(ThreadInfo info) {
		this.threadInfo = info;
	}

	private void tryFinishInit() {
		// Needs both a thread and a host. A pool task then drains waitingTasks while locking the
		// queue, submitting each task back to the same pool, so none runs on the UI thread.
		if(threadInfo != null && getThreadHost() != null) {

			// Kick this off so it doesn't start in the UI thread
			SmugApplication.getInstance().getThreadPool().submit(new Runnable() {

				@Override
				public void run() {
					synchronized(waitingTasks) {
						// Get the thread pool to run the pending tasks
						ScheduledThreadPoolExecutor tp = SmugApplication.getInstance().getThreadPool();
						// Poll the queue for tasks and submit
						while(!waitingTasks.isEmpty()) {
							Runnable task = waitingTasks.poll();
							tp.submit(task);
						}
					}
				}
			});
		}
	}

	/**
	 * Null when the fragment is detached or the activity does not implement the interface; callers
	 * above check this before use.
	 */
	private ThreadFragmentHost getThreadHost() {
		return getActivity() instanceof ThreadFragmentHost ? (ThreadFragmentHost)getActivity() : null;
	}

	/**
	 * Contract the hosting activity fulfils: sending text and audio, deleting, typing
	 * notifications, and wiring the emoji panel to the input.
	 */
	public interface ThreadFragmentHost {

		void postMessage(String message, ThreadFragment uploadHandler);

		/**
		 * Posts an audio message
		 *
		 * @param absolutePath Location of the file recorded on the local file system
		 * @param uploadHandler Handler for upload.
		 */
		void postAudioMessage(String absolutePath, ThreadFragment uploadHandler);

		void deleteMessage(MessageInfo info);

		/**
		 * b is true when the user starts typing and false when the input becomes empty.
		 */
		void postTypingNotification(boolean b, ThreadInfo threadInfo, ThreadFragment threadFragment);

		void emojiClicker(EmojiconEditText emojiconEditText);
	}

	/**
	 * Adapter contract this fragment needs beyond ListAdapter: refresh, date-header reset and the
	 * thread's user list.
	 */
	public interface ThreadAdapter extends ListAdapter {

		void notifyDataSetChanged();

		void resetDateHeaders();

		void setUsers(Iterable<UserInfo> users);
	}

	public void acquireAnImage() {
		// Items and icons are parallel arrays; the chosen index 0 to 3 selects the preview type,
		// and the thread is passed under "ThreadInfo.Send" for MediaPreviewActivity.
		final String[] items = new String[]{getString(R.string.CHOOSE_PICS), getString(R.string.CHOOSE_VIDS), getString(R.string.FROM_CAMERA), getString(R.string.FROM_CAMCORDER)};
		final Integer[] icons = new Integer[]{R.drawable.choose_existing_pictures, R.drawable.choose_existing_video, R.drawable.take_a_photo_v4, R.drawable.take_a_video_v2};
		final ListAdapter adapter = new MenuAdapter(getActivity(), items, icons);

		new AlertDialog.Builder(getActivity()).setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				final Intent pickerIntent = new Intent(getActivity(), MediaPreviewActivity.class);
				switch(item) {
					case 0: // chooser
						pickerIntent.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_STILL);
						break;
					case 1: // chooser
						pickerIntent.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_VIDEO);
						break;
					case 2: // camera
						pickerIntent.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_CAMERA);
						break;
					case 3: // camcorder
						pickerIntent.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_CAMCORDER);
						break;
					default:
						break;
				}
				pickerIntent.putExtra("ThreadInfo.Send", threadInfo);
				startActivity(pickerIntent);
			}
		}).show();
	}

	public boolean audioAvailable() {
		return audioCaptureModule.isAvailable();
	}

	int[] getDimensOLD(Display d) {
		// Height first, then width, matching getDimensHC so lockOrientation can read both the same
		// way.
		int[] out = {d.getHeight(), d.getWidth()}; // Height, Width in that order
		return out;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	int[] getDimensHC(Display d) {
		int[] out = new int[2];
		Point size = new Point();
		d.getSize(size);
		out[0] = size.y;
		out[1] = size.x;
		return out;
	}

	/**
	 * Turns the current rotation and aspect into a fixed requested orientation, e.g. ROTATION_90
	 * with width 1920 over height 1080 gives LANDSCAPE, and ROTATION_0 with height greater than
	 * width gives PORTRAIT.
	 */
	private void lockOrientation() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width;
		int height;
		int rotation = display.getRotation();
		int[] dimens;
		// getSize is used from HONEYCOMB_MR2 up; older devices use getHeight and getWidth.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			dimens = getDimensHC(display);
		} else {
			dimens = getDimensOLD(display);
		}
		height = dimens[0];
		width = dimens[1];
		// The aspect check tells apart devices whose natural orientation is portrait from those
		// that are landscape at the same rotation value.
		switch(rotation) {
			case Surface.ROTATION_90:
				if(width > height) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				break;
			case Surface.ROTATION_180:
				if(height > width) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;
			case Surface.ROTATION_270:
				if(width > height) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			default:
				if(height > width) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
		}
	}
}
