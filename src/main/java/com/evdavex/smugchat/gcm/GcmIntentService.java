/*
 * Handles incoming cloud messages passed on by a wakeful receiver and turns them into database
 * writes, local broadcasts, notifications and pop-ups. onHandleIntent reads the extras and drops
 * send-error and deleted messages. For ordinary data messages it picks one branch by which keys
 * are present: chat messages, typing or points data under "other", user-joined notices, email
 * verification, or friend-joined text. showTypingIndicator stores a temporary "typing" message and
 * uses the static timerTable to delete it after 30 seconds, unless a stop signal removes it first.
 * Paths that reach the end release the wake lock through completeWakefulIntent.
 */
package com.evdavex.smugchat.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.mailman.SmugIntentService;
import com.evdavex.smugchat.net.ThreadFetchingService;
import com.evdavex.smugchat.ui.activity.PopUpActivity;
import com.evdavex.smugchat.ui.element.TypingIcon;
import com.evdavex.smugchat.ui.service.PopupService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends SmugIntentService {
    /**
     * These are payload keys, but showTypingIndicator reads the same keys as string literals ("x",
     * "a", "c", "o", "m", "other"), so renaming a constant means changing those literals too.
     */
    private static final class Argument {
        static final String AlertBody = "alert";

        static final class OtherDataArgument {
            static final String MessageBody = "m";
            static final String ChattingIndicator = "x";
            static final String SenderId = "a";
            static final String ThreadId = "c";
            static final String FlagNotifyGotPoints = "o";
            static final String SenderLongName = "n";
        }

        static final String OtherData = "other";
        static final String UserAddedToConvo = "nu";
    }
    public static final String TAG = "GcmIntentService";
    public static final String NEWUSER_JOIN = "com.evdavex.smugchat.NEWUSER_JOINED";
    public static final String UPDATE_POINT = "com.evdavex.smugchat.UPDATE_POINTS";

    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    /**
     * Keyed by typing message id, with one Timer per active indicator; being static, it outlives
     * each handled intent for as long as the process lives.
     */
    private static HashMap<String, Timer> timerTable = new HashMap<String, Timer>();

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = null;
        // The session token only changes one thing: with no token, an email-verified flag is
        // broadcast locally here, before the type dispatch; the extras are read the same way in
        // both cases.
        SharedPreferences pref = getSharedPreferences("SmugChat.prefs", 0);
        if(pref != null) {
            String token = pref.getString("Session.token", null);
            if(token != null && !token.isEmpty()) {
                extras = intent.getExtras();
            } else {
                extras = intent.getExtras();
                if(extras != null && extras.containsKey("action_email_verified")) {
                    Intent i = new Intent();
                    i.setAction("com.evdavex.smugchat.EMAIL_VERIFIED");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }
            }
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Classifies the intent as a send error, a deleted message or an ordinary message; only
        // the ordinary GCM type is acted on below.
        String messageType = gcm.getMessageType(intent);

        if(extras != null) {
            Log.v(TAG, "Message type: " + messageType + ", Data:s   " + extras.toString());

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.v("GcmMessage", "Ignoring message: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.v("GcmMessage", "Ignoring message: " + extras.toString());
            } else {
                SmugApplication application = getSmugApplication();
                if (application == null) return;
                if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                    // The order of these checks matters: a payload with id and sender_id is always
                    // handled as a chat message, even if it also carries "other" or "nu".
                    if (extras.containsKey("id") && extras.containsKey("sender_id")) {
                        Log.e("GcmIntentService.onHandleIntent() threadactivity", "DATA GCM received. ");
                        MessageInfo messageInfo = new MessageInfo(extras);
                        // Photos are handed to their writer ahead of the message itself; an absent
                        // or empty collection skips this write.
                        if (messageInfo.getPhotoCollection() != null && !messageInfo.getPhotoCollection().isEmpty()) {
                            application.getDbSpool().getPhotoWriter().save(messageInfo.getPhotoCollection());
                        }

                        // A system message that also carries "nu" means someone joined, so
                        // listeners are told and the thread is reloaded from the server.
                        if (MessageInfo.MessageType.SYSTEM.equals(messageInfo.getMessageType()) && extras.containsKey(Argument.UserAddedToConvo)) {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NEWUSER_JOIN));

                            ThreadFetchingService.loadThread(this.getApplication(), messageInfo.getThreadId());
                        }

                        if (extras.containsKey("is_sticker")) {
                            String issticker = extras.getString("is_sticker");
                            // Any value other than "0", for example "1", marks the message as a
                            // sticker; a missing or "0" value keeps the type MessageInfo derived
                            // from the extras.
                            if (issticker != null && !issticker.equals("0"))
                                messageInfo.setMessageType(MessageInfo.MessageType.STICKER);
                        }

                        application.getDbSpool().getMessageWriter().save(messageInfo);
                        // Saving and notification happen for every chat message, system ones
                        // included.
                        NotificationBuilderService.queueNotificationForBuilding(this, messageInfo);
                    } else if (extras.containsKey(Argument.OtherData)) {
                        try {
                            showTypingIndicator(extras);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (extras.containsKey(Argument.UserAddedToConvo)) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NEWUSER_JOIN));
                        // User_Added is sent only while ThreadActivity isn't running, while
                        // Friend_Joined below is sent either way.
                        if(!SmugApplication.isActivityRunning(getApplicationContext(), "com.evdavex.smugchat.ui.activity.ThreadActivity")) {
                            Intent in = new Intent("com.evdavex.smugchat.User_Added");
                            in.putExtra("userjoined", extras.getString("mname"));
                            LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                        }
                        Intent in = new Intent("com.evdavex.smugchat.Friend_Joined");
                        in.putExtra("Joined Friend", extras.getString("mname"));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                    } else if(extras.containsKey("action_email_verified")) {
                        Intent i = new Intent();
                        i.setAction("com.evdavex.smugchat.EMAIL_VERIFIED");
                        // Unlike the earlier local broadcast of the same action, this uses the
                        // context's global sendBroadcast.
                        sendBroadcast(i);
                    } else if(extras.toString().contains(this.getResources().getString(R.string.USING_SMUG))){
                        Intent in = new Intent("com.evdavex.smugchat.Friend_Joined");
                        in.putExtra("Joined Friend", extras.getString("mname"));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                    }
                }
            }
        }
        // Releases the wake lock held by the receiver that started this service.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void deleteTimer(String threadID) {
        // Cancelling stops the pending timeout; an unknown id makes this a no-op.
        Timer iconTimeout = timerTable.get(threadID);
        if (iconTimeout != null) {
            iconTimeout.cancel();
            timerTable.remove(threadID);
        }
    }

    void showTypingIndicator(final Bundle extras) throws JSONException {
        final SmugApplication app = getSmugApplication();

        // A missing or malformed "other" string throws JSONException to the caller, which prints
        // it.
        JSONObject data = new JSONObject(extras.getString("other"));
        if (data.has("x") && data.has("a") && data.has("c")) {

            final MessageInfo tempMessage = new MessageInfo();
            tempMessage.setThreadId(data.getString("c"));
            tempMessage.setSenderId(data.getString("a"));
            tempMessage.setSentTs(System.currentTimeMillis());
            tempMessage.setBody(TypingIcon.TYPING);
            // The id repeats the sender id, so with a = "42" it becomes "42-42: ttp-1"; the thread
            // id isn't part of it, so each sender has one indicator key.
            tempMessage.setId(data.getString("a") + "-" + data.getString("a") + ": ttp-1");
            tempMessage.setPending(true);
            tempMessage.setFailed(false);
            tempMessage.setMessageType(MessageInfo.MessageType.SYSTEM);

            // An x of 1 starts typing; any other integer stops it.
            if (data.getInt("x") == 1) {
                app.getDbSpool().getMessageWriter().save(tempMessage);
                // A repeated start signal saves the row again but keeps the first timer, so the 30
                // second timeout isn't extended.
                if (!timerTable.containsKey(tempMessage.getId())) {
                    // Remove the typing indicator if no stop signal arrives
                    Timer iconTimeout = new Timer();
                    iconTimeout.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            deleteTimer(tempMessage.getId());
                            app.getDbSpool().getMessageWriter().delete(tempMessage);
                        }
                    }, 30 * 1000);
                    timerTable.put(tempMessage.getId(), iconTimeout);
                }
            } else {
                deleteTimer(tempMessage.getId());
                // The stop signal deletes the placeholder row with the same derived id.
                app.getDbSpool().getMessageWriter().delete(tempMessage);
            }

        } else if(data.has("o") && data.has("m")) {
            SharedPreferences preferences = getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);

            // The full-screen pop-up is used only when the app isn't running and the "popups"
            // preference (default true) allows it; otherwise an in-app dialog is shown.
            if (!SmugApplication.isApplicationRunning(this) && preferences != null && preferences.getBoolean("popups", true)) {
                Intent i = new Intent(this, PopUpActivity.class);
                Log.d("Points Pop-Up", extras.toString());
                i.putExtras(extras);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                String message = null;
                if (extras.containsKey(Argument.AlertBody)) {
                    // "alert" takes priority over the "m" field inside "other"; if neither yields
                    // text, no dialog is shown, but the broadcasts still go out.
                    message = extras.getString(Argument.AlertBody);
                } else if(extras.containsKey(Argument.OtherData)) {
                    try {
                        message = new JSONObject(extras.getString(Argument.OtherData)).getString(Argument.OtherDataArgument.MessageBody);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(message != null) {
                    PopupService.showDialogMessage(this, getString(R.string.USER_GOT_POINTS), message);
                }

                // The points value is sent as the string taken from "o".
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UPDATE_POINT).putExtra("points", data.getString(Argument.OtherDataArgument.FlagNotifyGotPoints)));
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NEWUSER_JOIN));
            }
        }
    }
}
