/*
 * Shows one incoming chat notification as a pop-up inside its host activity and fills its views
 * from the launch intent's extras. When the screen was off, onCreate turns it on briefly and
 * disables the keyguard, and it builds a receiver that sets the status line to the delivered text
 * on any message broadcast. onCreateView builds the view holder, draws text, photo, audio or an
 * "other" JSON notice, and adds a drag-to-unlock handler on the logo. unlock then shows the footer
 * with the close, settings and reply controls. showMessage and handleIntent redraw the same views
 * for a later message, and all of these share messageInfo, mThread and viewHolder. onDestroyView
 * re-enables the keyguard and releases the wake lock.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.gcm.NotificationService;
import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.parse.DateParser;
import com.evdavex.smugchat.info.parse.StreamJsonParser;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.activity.PopUpActivity;
import com.evdavex.smugchat.ui.activity.SplashActivity;
import com.evdavex.smugchat.ui.element.ImagePicker;
import com.evdavex.smugchat.ui.element.MessageAudio;
import com.evdavex.smugchat.ui.element.MessagePhoto;
import com.evdavex.smugchat.util.Utilities;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreateView, showMessage and handleIntent each replace messageInfo, and the unlock, tap, close
 * and send listeners read it only when they fire, so they always act on the message that was drawn
 * last.
 */
@SuppressWarnings({"ResourceType", "CanBeFinal"})
public class PopUpFragment extends Fragment {
    // Is set to null for an "other" notice in onCreateView, and every listener checks for null
    // before it cancels a notification, opens the thread or posts a reply.
    private MessageInfo messageInfo;
    // Is created the first time the pop-up body is tapped or a reply is sent, holding only the
    // thread id of messageInfo at that moment, and is reused on later taps and sends.
    private ThreadInfo mThread;

    // Attachments parsed from the JSON string in the "photos" extra and handed to the MessagePhoto
    // view.
    private List<AttachmentInfo> photoUrls;
    // Private preferences file "savedimages" (mode 0), passed to MessagePhoto.setPreferences
    // before each setData call.
    private SharedPreferences photoPrefs;

    // Is built once in onCreate, registered in onResume and unregistered in onPause, so deliveries
    // broadcast while the fragment is paused are not shown.
    private BroadcastReceiver messageReceiver;

    // Exists only when the screen was off at creation, and is released after five seconds or in
    // onDestroyView.
    private PowerManager.WakeLock wakeLock;
    // Is set only when the screen was off at creation, and stays disabled until onDestroyView
    // re-enables it.
    private KeyguardManager.KeyguardLock keyguard;

    private PopUpViewHolder viewHolder;

    // Is read once in onCreate. It decides whether onCreateView unlocks at once and whether unlock
    // makes the pop-up body tappable to open the thread.
    private boolean isScreenOn;

    public void onCreate(final Bundle savedStateInstance) {
        super.onCreate(savedStateInstance);
        // Needs the host activity, which is attached by the time onCreate runs.
        photoPrefs = getActivity().getSharedPreferences("savedimages", 0);
        // Wake the screen up and dismiss the keyguard before displaying the pop-up

        PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
        // The screen state is captured before anything is acquired, so a screen this code turns on
        // still counts as off.
        isScreenOn = pm.isScreenOn();
        if (!isScreenOn) {

            // ACQUIRE_CAUSES_WAKEUP makes acquire() turn the screen on instead of only keeping it
            // from turning off.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake lock acquired - showing pop-up");
            // Without reference counting, one release() frees the lock however many times it was
            // acquired, so the scheduled release and the one in onDestroyView do not have to be
            // paired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            KeyguardManager km = (KeyguardManager)getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            keyguard = km.newKeyguardLock("Keyguard lock acquired");
            keyguard.disableKeyguard();
            // The wake lock is released on the application's thread pool after five seconds, so
            // the screen is forced on only briefly, while the keyguard stays disabled until
            // onDestroyView.
            SmugApplication.getInstance().getThreadPool().schedule(new Runnable() {
                public void run() {
                    wakeLock.release();
                }
            }, 5, TimeUnit.SECONDS);
        }
        // The receiver is built only once per fragment instance, so onResume always registers the
        // same object that onPause unregisters.
        if(messageReceiver == null)
            messageReceiver = BroadcastHub.createBroadcastReceiver(new BroadcastHub.SmugBroadcastReceiver<MessageInfo>() {
                @Override
                public void consumeSmugBroadcast(final ArrayList<MessageInfo> data, final BroadcastHub.UPDATE_TYPES updateType) {
                    // The broadcast can arrive while the fragment is detached, and getString needs
                    // an attached fragment. The isAdded check skips the update in that case, and
                    // the data and update type are ignored.
                    if(viewHolder.status!= null && isAdded()) {
                        viewHolder.status.setText(getString(R.string.DELIVER_DELIVERED));
                        viewHolder.status.setVisibility(View.VISIBLE);
                    }
                }
            });


    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedStateInstance)
    {
        // The message is always rebuilt from the launching intent's extras, starting as TEXT. The
        // photo and audio branches below may change it to IMAGE or AUDIO.
        Activity activity = getActivity();
        Bundle bundle = activity.getIntent().getExtras();
        messageInfo = new MessageInfo(bundle);
        messageInfo.setMessageType(MessageInfo.MessageType.TEXT);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.pop_up_fragment, container, false);
        if(v != null) {
            viewHolder = new PopUpViewHolder((TextView) v.findViewById(R.id.pop_up_user_name),
                    (TextView) v.findViewById(R.id.pop_up_date),
                    (EmojiconTextView) v.findViewById(R.id.pop_up_text),
                    (EmojiconTextView) v.findViewById(R.id.pop_up_response),
                    (TextView) v.findViewById(R.id.pop_up_status),
                    (EmojiconEditText) v.findViewById(R.id.pop_up_edit_text),
                    (ImagePicker) v.findViewById(R.id.pop_up_profile_pic),
                    (MessagePhoto) v.findViewById(R.id.pop_up_photos),
                    (MessageAudio) v.findViewById(R.id.pop_up_audio)
            );
            // The status stays blank until a reply is sent or a delivery broadcast arrives.
            viewHolder.status.setText("");
            
            if (messageInfo != null) {
                // An empty or missing body leaves the text view as the layout defines it.
                if(messageInfo.getBody()!=null && !messageInfo.getBody().isEmpty()) {
                    viewHolder.message.setText(messageInfo.getBody());
                }
                if(bundle!=null && bundle.containsKey("name") && bundle.getString("name")!=null) {
                    viewHolder.sender.setText(bundle.getString("name"));
                }
                if(bundle!=null && bundle.containsKey("image_url") && bundle.getString("image_url")!=null) {
                    viewHolder.picker.chooseImage(bundle.getString("image_url"));
                }

                if(bundle!=null && bundle.containsKey("send_date") && bundle.getString("send_date")!=null) {
                    // send_date holds seconds, possibly with a fraction, and is scaled to
                    // milliseconds: "1400000000.25" becomes 1400000000250 after the double is
                    // truncated to a long. The extra must be numeric.
                    Long sentTs = new Double(Double.valueOf(bundle.getString("send_date"))*1000).longValue();
                    String sendDate =   DateParser.getThreadTimestamp(sentTs);
                    if(sendDate != null && !sendDate.isEmpty())
                        viewHolder.date.setText(sendDate);
                }
                // Each extra below is checked in turn, so a later branch can hide what an earlier
                // one showed: audio hides the photos, and an "other" notice rewrites sender and
                // text.
                if(bundle!=null && bundle.containsKey("photos"))
                {
                    String photos = bundle.getString("photos");
                    if(photos!=null && !photos.isEmpty())
                    {
                        // If parsing yields no list, nothing changes and the message stays TEXT.
                        photoUrls = StreamJsonParser.parsePhotoInfoString(photos);
                        if (photoPrefs != null && photoUrls != null) {
                            viewHolder.message.setVisibility(View.GONE);
                            viewHolder.photo.setPreferences(photoPrefs);
                            viewHolder.photo.setData(photoUrls);
                            messageInfo.setMessageType(MessageInfo.MessageType.IMAGE);
                        }                    
                    }

                }
                // Audio is drawn only when all three audio keys are present.
                if(bundle!=null && (bundle.containsKey("audio_id")&&bundle.containsKey("audio_url")&&bundle.containsKey("audio_duration")))
                {
                    String audioId = bundle.getString("audio_id");
                    String audioUrl = bundle.getString("audio_url");
                    // The duration is parsed as a float of seconds and handed to setAudioURL in
                    // milliseconds, e.g. "12.7" becomes 12700. Audio is shown only when it is above
                    // zero and both the id and the url are non-empty.
                    float audioDuration = Float.valueOf(bundle.getString("audio_duration"));
                    // Audio hides the text, the photos and the date, so when a notification
                    // carries both photos and audio, only the audio player is shown.
                    if(audioId!=null && !audioId.isEmpty() && audioUrl != null && !audioUrl.isEmpty() && audioDuration>0) {
                        viewHolder.message.setVisibility(View.GONE);
                        viewHolder.photo.setVisibility(View.GONE);
                        viewHolder.date.setVisibility(View.GONE);
                        viewHolder.audio.setOtherPopUp();
                        viewHolder.audio.setAudioURL(audioUrl,(int)(audioDuration*1000));
                        viewHolder.audio.setLabels("DateTime", "");
                        viewHolder.audio.setVisibility(View.VISIBLE);
                        // Playback stays disabled while the pop-up is locked, and unlock turns it
                        // back on.
                        viewHolder.audio.findViewById(R.id.audio_playback_click_spot).setClickable(false);

                        messageInfo.setMessageType(MessageInfo.MessageType.AUDIO);
                    }
                }
                // An "other" extra holds a JSON object whose "m" field becomes the shown text,
                // with the sender line taken from the extra keyed by the USER_GOT_POINTS string.
                if(bundle!=null && bundle.containsKey("other"))
                {
                    String other = bundle.getString("other");
                    if(other!=null && !other.isEmpty())
                    {
                        try
                        {
                            JSONObject data = new JSONObject(other);
                            viewHolder.status.setVisibility(View.GONE);
                            viewHolder.date.setVisibility(View.GONE);
                            viewHolder.sender.setText(bundle.getString(getString(R.string.USER_GOT_POINTS)));
                            viewHolder.message.setText(data.getString("m"));
                            viewHolder.message.setVisibility(View.VISIBLE);
                            // With messageInfo null, dragging, tapping, closing and sending no
                            // longer cancel a notification, open a thread or post a reply.
                            messageInfo = null;
                        } catch (JSONException e) {
                            // On bad JSON or a missing "m" key, the trace is printed and
                            // messageInfo is kept. Views changed before the throw stay changed.
                            e.printStackTrace();
                        }
                    }

                }
            }
            // A message handed over by NotificationService is shown as on a later delivery.
            if (bundle != null && bundle.containsKey(PopUpActivity.Argument.MessageInfo)) {
                // showMessage runs last, so its drawing replaces whatever the extras above
                // produced, and it also replaces messageInfo.
                showMessage((UserInfo) bundle.getParcelable(PopUpActivity.Argument.UserInfo), (MessageInfo) bundle.getParcelable(PopUpActivity.Argument.MessageInfo), bundle.<AttachmentInfo>getParcelableArrayList(PopUpActivity.Argument.MediaList));
            }
            
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The screen width is captured once, in pixels, and sets the drag distance that counts
            // as an unlock.
            final int screenWidth = dm.widthPixels;
            v.findViewById(R.id.pop_up_logo).setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    // Raw X is a screen coordinate, so the margin follows the finger wherever the
                    // logo's parent sits.
                    final int x = (int) event.getRawX();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // ACTION_DOWN must be consumed (the method returns true) for the MOVE
                            // and UP events to arrive.
                            break;
                        case MotionEvent.ACTION_MOVE: {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            if (layoutParams != null) {
                                // The logo's left edge is kept 50 pixels to the left of the
                                // finger.
                                layoutParams.leftMargin = x - 50;
                                // The threshold is screenWidth − 650. On a 1080-pixel screen that
                                // is 430, so the pop-up unlocks once the finger passes x = 480.
                                // The layout is not updated past that point, and every further
                                // move calls unlock again. On screens narrower than 650 pixels,
                                // any move unlocks.
                                if(layoutParams.leftMargin > screenWidth - 10 - 10 - 30 - 600) {
                                    unlock(v);
                                    if (messageInfo != null && messageInfo.getThreadId()!=null) {
                                        // The notification id is the thread id parsed as an int
                                        // when it is all digits, and its hashCode otherwise. Every
                                        // cancel call in this class uses the same rule.
                                        NotificationService.cancelNotification(getActivity(), android.text.TextUtils.isDigitsOnly(messageInfo.getThreadId())?Integer.parseInt(messageInfo.getThreadId()):messageInfo.getThreadId().hashCode());
                                    }
                                }
                                else
                                    view.setLayoutParams(layoutParams);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            if (layoutParams!=null) {
                                // Lifting the finger always snaps the logo back to the left edge,
                                // whether or not the pop-up unlocked.
                                layoutParams.leftMargin = 0;
                                view.setLayoutParams(layoutParams);
                            }
                            break;
                        }
                    }
                    // Every touch on the logo is consumed, so it never reaches the views
                    // underneath.
                    return true;
                }
            });
            /* If screen was already on when we got the message, show full pop up right away */
            if (isScreenOn) {
                unlock(v);
            }
        }
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Delivery updates are listened for only while the fragment is resumed.
        BroadcastHub.registerForUpdates(getActivity(), MessageInfo.class, messageReceiver);
    }
    
    @Override
    public void onPause(){
        super.onPause();
        BroadcastHub.unregisterForUpdates(getActivity(), messageReceiver);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Is non-null only if onCreate disabled the keyguard. It is cleared so a second
        // onDestroyView does nothing.
        if(keyguard != null) {
            keyguard.reenableKeyguard();
            keyguard = null;
        }
        // isHeld guards the case where the five-second scheduled release has already run.
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        
        // Make sure that no audio is playing at this point
        MessageAudio.clearPlaying();

    }

    // Can run more than once, from the drag handler or from onCreateView. Each call replaces the
    // click listeners rather than adding to them, because setOnClickListener keeps only the last
    // one.
    private void unlock(final View view) {
        view.findViewById(R.id.pop_up_slider).setVisibility(View.GONE);
        view.findViewById(R.id.pop_up_footer).setVisibility(View.VISIBLE);
        // Re-enables the playback spot that onCreateView disabled while the pop-up was locked.
        if (viewHolder.audio != null) {
            viewHolder.audio.findViewById(R.id.audio_playback_click_spot).setClickable(true);
        }
        // The tappable body is shown only when the screen was already on at creation. A pop-up
        // that woke the screen does not get it.
        if (isScreenOn) {
            view.findViewById(R.id.pop_up_view).setVisibility(View.VISIBLE);
            view.findViewById(R.id.pop_up_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a thread id, for example on an "other" notice, the tap does nothing.
                    if (messageInfo != null && messageInfo.getThreadId() != null) {
                        NotificationService.cancelNotification(getActivity(), android.text.TextUtils.isDigitsOnly(messageInfo.getThreadId())?Integer.parseInt(messageInfo.getThreadId()):messageInfo.getThreadId().hashCode());
                        if(mThread == null) {
                            mThread = new ThreadInfo();
                            mThread.setId(messageInfo.getThreadId());
                        }
                        // The app is opened through SplashActivity, with the message and the
                        // thread passed as parcelable extras.
                        Intent i = new Intent(getActivity(),SplashActivity.class);
                        i.putExtra("Message.info",messageInfo).putExtra("Thread.info",mThread).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    }
                }
            });
        }
        
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.pop_up_close);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity still returns the activity after finish(), because finishing takes
                // effect later, so the notification cancel below still gets a context.
                getActivity().finish();
                if (messageInfo != null && messageInfo.getThreadId() != null) {
                    NotificationService.cancelNotification(getActivity(), android.text.TextUtils.isDigitsOnly(messageInfo.getThreadId())?Integer.parseInt(messageInfo.getThreadId()):messageInfo.getThreadId().hashCode());
                }
            }
        });

        ImageButton settingsButton = (ImageButton) view.findViewById(R.id.pop_up_settings);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The global "popups" preference defaults to true. The dialog offers to flip it
                // and leaves this pop-up open.
                final SharedPreferences preferences = SmugApplication.getInstance().getApplicationPreferences();
                AlertDialog.Builder popUpSettingsBuilder = new AlertDialog.Builder(getActivity());

                popUpSettingsBuilder.setTitle(getString(R.string.POP_UPS_MESSAGE));

                if(preferences.getBoolean("popups", true)){
                    popUpSettingsBuilder.setMessage(getString(R.string.POP_UPS_ON))
                            .setNegativeButton(getString(R.string.CANCEL), null)
                            .setPositiveButton(getString(R.string.OFF), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("popups", false);
                                    // commit writes the preference to disk before the toast is
                                    // shown.
                                    editor.commit();
                                    Toast.makeText(getActivity(), R.string.POP_UPS_DISABLED, Toast.LENGTH_SHORT).show();
                                }
                            }).show();
                }
                else{
                    popUpSettingsBuilder.setMessage(getString(R.string.POP_UPS_OFF))
                            .setNegativeButton(getString(R.string.CANCEL), null)
                            .setPositiveButton(getString(R.string.ON), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("popups", true);
                                    editor.commit();
                                    Toast.makeText(getActivity(), R.string.POP_UPS_ENABLED, Toast.LENGTH_SHORT).show();
                                }
                            }).show();
                }
            }
        });
        
        view.findViewById(R.id.pop_up_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                /***
                 * SEND MESSAGE HERE
                 */
                if (viewHolder.input.getText() != null) {
                    // The reply is trimmed, so input made only of whitespace sends nothing.
                    String reply = viewHolder.input.getText().toString().trim();
                    if(reply.length() > 0) {
                        // The sent reply replaces any received photo, audio or text in the card.
                        // Its status reads "sending" until a message broadcast sets it to
                        // delivered.
                        viewHolder.audio.setVisibility(View.GONE);
                        viewHolder.message.setVisibility(View.GONE);
                        viewHolder.photo.setVisibility(View.GONE);
                        viewHolder.date.setVisibility(View.VISIBLE);
                        viewHolder.response.setText(reply);
                        viewHolder.response.setVisibility(View.VISIBLE);
                        viewHolder.status.setText(getString(R.string.DELIVER_SENDING));
                        viewHolder.status.setVisibility(View.VISIBLE);
                        Long sentTs = System.currentTimeMillis();
                        String sendDate =   DateParser.getThreadTimestamp(sentTs);
                        if(sendDate != null && !sendDate.isEmpty())
                        viewHolder.date.setText(sendDate);
                        // Without a thread id, the card still shows the reply as sending, but
                        // nothing is posted and the input keeps its text.
                        if (messageInfo != null && messageInfo.getThreadId()!=null) {
                            if(mThread == null) {
                                mThread = new ThreadInfo();
                                mThread.setId(messageInfo.getThreadId());
                            }
                            new SmugApiConnector(getActivity(), SmugApplication.getInstance().getNetworkSpool())
                                    .postMessage(mThread, reply, new InfoConsumer<MessageInfo>() {
                                        public void consume(final MessageInfo information) {
                                            if(information!=null)
                                            {
                                                // We got a server reply -- save it in the database
                                                SmugApplication.getInstance().getDbSpool().getMessageWriter().save(new MessageInfo[]{information});
                                            }
                                        }
                                    });
                            // The notification is cancelled right after the post is queued,
                            // without waiting for the reply.
                            NotificationService.cancelNotification(getActivity(),
                                    android.text.TextUtils.isDigitsOnly(mThread.getId())
                                            ? Integer.parseInt(mThread.getId())
                                            : mThread.getId().hashCode());
                            // The input is cleared only when a post was made.
                            viewHolder.input.setText("");
                            // The "sound" preference defaults to true.
                            if (SmugApplication.getInstance().getApplicationPreferences().getBoolean("sound", true)) {
                                MediaPlayer sendSound = MediaPlayer.create(getActivity(), R.raw.sendmessage);
                                sendSound.setOnCompletionListener(Utilities.RELEASE_WHEN_DONE);
                                /* Have the sound not repeat */
                                sendSound.setLooping(false);
                                sendSound.start();
                            }
                        }
                    }
                }
            }
        });
    }

    // Draws a given message and makes it the current messageInfo. user and message must be
    // non-null, and the result depends on the message type. A message from the signed-in user is
    // shown in the response bubble, and any other message is shown in the incoming text view with
    // the sender's name and icon.
    public void showMessage(final UserInfo user, final MessageInfo message, final Collection<AttachmentInfo> photoAttachments) {
        messageInfo = message;
        MessageInfo.MessageType type = messageInfo.getMessageType();
        UserInfo self = SmugApplication.getInstance().getSmugUser().getSelfInfo();
        // The sender is compared with the signed-in user using UserInfo.equals.
        if(user.equals(self)) {
            viewHolder.message.setVisibility(View.GONE);
            viewHolder.photo.setVisibility(View.GONE);
            viewHolder.audio.setVisibility(View.GONE);
            viewHolder.response.setText(messageInfo.getBody());
            viewHolder.response.setVisibility(View.VISIBLE);
        } else {
            viewHolder.response.setVisibility(View.GONE);
            viewHolder.photo.setVisibility(View.GONE);
            viewHolder.audio.setVisibility(View.GONE);
            viewHolder.sender.setText(user.getLongName());
            viewHolder.picker.chooseImage(user.getIconUrl());
            viewHolder.message.setText(messageInfo.getBody());
            viewHolder.message.setVisibility(View.VISIBLE);
            viewHolder.status.setText("");
        }
        // The message timestamp is used directly as given, without any scaling.
        String sendDate =   DateParser.getThreadTimestamp(messageInfo.getSentTs());
        if(sendDate != null && !sendDate.isEmpty()) {
            viewHolder.date.setText(sendDate);
            viewHolder.date.setVisibility(View.VISIBLE);
        }

        // AUDIO hides every other view, including date and status, and shows the date as the
        // player's label instead.
        if (MessageInfo.MessageType.AUDIO.equals(type)) {
            viewHolder.message.setVisibility(View.GONE);
            viewHolder.response.setVisibility(View.GONE);
            viewHolder.photo.setVisibility(View.GONE);
            viewHolder.date.setVisibility(View.GONE);
            viewHolder.status.setVisibility(View.GONE);
            viewHolder.audio.setOtherPopUp();
            viewHolder.audio.setAudioURL(messageInfo.getAudioAttachmentUrl(),messageInfo.getAudioDuration());
            if(sendDate != null && !sendDate.isEmpty())
                viewHolder.audio.setLabels(sendDate, "");
            viewHolder.audio.setVisibility(View.VISIBLE);
        } else if((MessageInfo.MessageType.IMAGE.equals(type) && photoAttachments!=null && !photoAttachments.isEmpty()) || MessageInfo.MessageType.STICKER.equals(type)) {
            viewHolder.message.setVisibility(View.GONE);
            viewHolder.response.setVisibility(View.GONE);
            viewHolder.audio.setVisibility(View.GONE);
            viewHolder.photo.setPreferences(photoPrefs);
            viewHolder.photo.setData(photoAttachments);
            viewHolder.photo.setVisibility(View.VISIBLE);
        }



    }
    
    // Redraws the card from a new intent using the same extras as onCreateView. Unlike
    // onCreateView, it leaves the message type as MessageInfo builds it, and an "other" notice
    // clears the thread id instead of nulling messageInfo.
    public void handleIntent(Intent bundleIntent) {
        Bundle bundle = bundleIntent.getExtras();
        messageInfo = new MessageInfo(bundle);

        // Text is redrawn only when both "body" and a non-null "sender_id" are present.
        if(bundle!=null && bundle.containsKey("body") && bundle.containsKey("sender_id") && bundle.getString("sender_id")!=null) {
            String sender_id = bundle.getString("sender_id");
            UserInfo us = ((SmugApplication)getActivity().getApplication()).getSmugUser().getSelfInfo();

            // The sender id is compared with the signed-in user's id, ignoring case, to choose
            // between the response bubble and the incoming text view.
            if (us != null && us.getId().equalsIgnoreCase(sender_id)) {
                viewHolder.message.setVisibility(View.GONE);
                viewHolder.photo.setVisibility(View.GONE);
                viewHolder.audio.setVisibility(View.GONE);
                viewHolder.response.setText(bundle.getString("body"));
                viewHolder.response.setVisibility(View.VISIBLE);
            } else {
                viewHolder.response.setVisibility(View.GONE);
                viewHolder.photo.setVisibility(View.GONE);
                viewHolder.audio.setVisibility(View.GONE);
                viewHolder.sender.setText(bundle.getString("name"));
                viewHolder.picker.chooseImage(bundle.getString("image_url"));
                viewHolder.message.setText(bundle.getString("body"));
                viewHolder.message.setVisibility(View.VISIBLE);
                viewHolder.status.setText("");
            }
        }
        
        if(bundle!=null && bundle.containsKey("other") && bundle.getString("other")!=null) {
            String other = bundle.getString("other");
            if (other != null && !other.isEmpty()) {
                try {
                    // The thread id is cleared before parsing, so even bad JSON leaves this
                    // message with no thread to cancel or open.
                    messageInfo.setThreadId(null);
                    JSONObject data = new JSONObject(other);
                    viewHolder.photo.setVisibility(View.GONE);
                    viewHolder.audio.setVisibility(View.GONE);
                    viewHolder.status.setVisibility(View.GONE);
                    viewHolder.response.setVisibility(View.GONE);
                    viewHolder.sender.setText(bundle.getString(getResources().getString(R.string.USER_GOT_POINTS)));
                    viewHolder.message.setText(data.getString("m"));
                    viewHolder.message.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
        }

        // Like onCreateView, this scales send_date from seconds to milliseconds, and it also makes
        // the date visible.
        if(bundle!=null && bundle.containsKey("send_date") && bundle.getString("send_date")!=null) {
            Long sentTs = new Double(Double.valueOf(bundle.getString("send_date"))*1000).longValue();
            String sendDate =   DateParser.getThreadTimestamp(sentTs);
            if(sendDate != null && !sendDate.isEmpty()) {
                viewHolder.date.setText(sendDate);
                viewHolder.date.setVisibility(View.VISIBLE);
            }
        }
        // Photos hide the text and response, and the audio branch below can hide them again.
        if(bundle!=null && bundle.containsKey("photos"))
        {
            String photos = bundle.getString("photos");
            if(photos!=null && !photos.isEmpty())
            {
                viewHolder.message.setVisibility(View.GONE);
                viewHolder.response.setVisibility(View.GONE);
                viewHolder.audio.setVisibility(View.GONE);
                photoUrls = StreamJsonParser.parsePhotoInfoString(bundle.getString("photos"));
                viewHolder.photo.setPreferences(photoPrefs);
                viewHolder.photo.setData(photoUrls);
                viewHolder.photo.setVisibility(View.VISIBLE);
            }
          
        }
        // Audio is checked last, so it wins over photos and text. It needs the same three keys and
        // a duration above zero.
        if(bundle!=null && (bundle.containsKey("audio_id") && bundle.containsKey("audio_duration") &&bundle.containsKey("audio_url"))) {
            String audioId = bundle.getString("audio_id");
            String audioUrl = bundle.getString("audio_url");
            float audioDuration = Float.valueOf(bundle.getString("audio_duration"));
            if (audioId != null && !audioId.isEmpty() && audioUrl != null && !audioUrl.isEmpty() && audioDuration > 0) {
                viewHolder.message.setVisibility(View.GONE);
                viewHolder.response.setVisibility(View.GONE);
                viewHolder.photo.setVisibility(View.GONE);
                viewHolder.date.setVisibility(View.GONE);
                viewHolder.status.setVisibility(View.GONE);
                viewHolder.audio.setOtherPopUp();
                viewHolder.audio.setAudioURL(audioUrl, (int) (audioDuration * 1000));

                // send_date is parsed again here to label the player, since the date view itself
                // is hidden.
                if(bundle.containsKey("send_date") && bundle.getString("send_date")!=null) {
                    Long sentTs = new Double(Double.valueOf(bundle.getString("send_date"))*1000).longValue();
                    String sendDate =   DateParser.getThreadTimestamp(sentTs);
                    if(sendDate != null && !sendDate.isEmpty()) {
                        viewHolder.audio.setLabels(sendDate, "");
                    }
                }
                viewHolder.audio.setVisibility(View.VISIBLE);
            }
        }
    }

    // Holds the views looked up once in onCreateView. Every method above reaches its views through
    // this holder, so showMessage and handleIntent need onCreateView to have run first.
    private class PopUpViewHolder {
        private final TextView sender;
        private final TextView date;
        private final EmojiconTextView message;
        private final EmojiconTextView response;
        private final TextView status;
        private final EmojiconEditText input;
        private final ImagePicker picker;
        private final MessagePhoto photo;
        private final MessageAudio audio;

        public PopUpViewHolder(final TextView sender,
                               final TextView date,
                               final EmojiconTextView message,
                               final EmojiconTextView response,
                               final TextView status,
                               final EmojiconEditText input,
                               final ImagePicker picker,
                               final MessagePhoto photo,
                               final MessageAudio audio) {
            this.sender = sender;
            this.date = date;
            this.message = message;
            this.response = response;
            this.status = status;
            this.input = input;
            this.picker = picker;
            this.photo = photo;
            this.audio = audio;
        }
    }
}
