/*
 * Wraps each call to the chat backend as a task on a NetworkSpool. Every public method builds a
 * URL under BASE_URL and an anonymous NetworkHandler that reads the response stream, attaches
 * arguments (usually the session token read from SmugApplication at call time), then enqueues the
 * task. Bodies are read whole into a String or JSONObject (getResultString, parseIntoJsonObject,
 * consumeJson) or handed to one lazily created StreamJsonParser. Outcomes reach callers only
 * through the callback objects they pass in, though some methods also return the enqueued task.
 * getThreads chains two requests and shares the checkInboxStartTime field between the call and the
 * later response.
 */
package com.evdavex.smugchat.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.PassFailCallback;
import com.evdavex.smugchat.info.obj.AdInfo;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.EarnInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.evdavex.smugchat.info.obj.RedeemHistoryInfo;
import com.evdavex.smugchat.info.obj.RedeemInfo;
import com.evdavex.smugchat.info.obj.SessionInfo;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UpgradeInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.parse.StreamJsonParser;
import com.evdavex.smugchat.net.NetworkSpool.NetworkHandler;
import com.evdavex.smugchat.net.NetworkSpool.NetworkTask;
import com.evdavex.smugchat.util.ComputeMD5;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep no session of their own: every request reads the current session token from the
 * application when it is built, so one connector can outlive logins and logouts.
 */
public class SmugApiConnector {

    /**
     * Used both to reach the SmugApplication (through getApplicationContext) and as the context
     * that most tasks are enqueued with; getAd is the one method that enqueues on a
     * caller-supplied context instead.
     */
    private final Context ctx;

    static final String AD_DEV_URL = "https://m.chatservice.example";

    public static final String AD_BASE_URL = "https://m.chatservice.example";

    static final String DEV_URL = "https://m.chatservice.example";
    static final String PROD_URL = "https://m.chatservice.example";
    /**
     * Every request URL in this class, including the two public invite URLs below, is built from
     * BASE_URL, so this single assignment decides which server all calls go to.
     */
    public static final String BASE_URL = PROD_URL;

    /**
     * These are static concatenations evaluated at class initialisation, so they always carry the
     * same host as BASE_URL.
     */
    public static final String INVITE_URL = BASE_URL + "/user/try";
    public static final String INVITE_RESULTS_URL = BASE_URL + "/ad/popupinvitesent";

    /**
     * Appended to the Unix-seconds timestamp before hashing in startVideo and finishVideo; the
     * server receives both the timestamp and the resulting keyhash.
     */
    static final String KEYHASH_SALT = "SALT_PLACEHOLDER";

    /**
     * Created on first use by getStreamParser and then shared by every response handler that
     * parses a stream.
     */
    private StreamJsonParser sjp;

    /**
     * Every task built through getSpool comes from this spool; sendText, inviteNoSMS and
     * deleteThread take the spool from the application instead.
     */
    private final NetworkSpool spool;

    private NetworkSpool getSpool() {
        return this.spool;
    }

    /**
     * Written by the no-argument-timestamp getThreads overload just before it reads the stored
     * inbox timestamp, and read back by the /topic response handler, which saves it as the last
     * inbox check time. Calling the timestamp overloads directly leaves the value from an earlier
     * call, or 0 if none.
     */
    private long checkInboxStartTime;


    /**
     * Only stores its two collaborators; no request is made until one of the public methods is
     * called.
     */
    public SmugApiConnector(Context context, NetworkSpool spooler) {
        this.spool = spooler;
        this.ctx = context;
    }


    /**
     * The cast assumes the application object is a SmugApplication; any other application class
     * makes this throw ClassCastException.
     */
    private SmugApplication getSmugApplication() {
        return (SmugApplication) ctx.getApplicationContext();
    }

    /**
     * Formats with %f under Locale.US so the decimal separator is always a dot and there are six
     * fraction digits whatever the device locale, e.g. 1500000000.5 becomes "1500000000.500000".
     */
    private String getTsString(double ts) {
        return String.format(Locale.US, "%f", ts);
    }

    /**
     * Expects the whole body to be one JSON object; an array or a bare value such as true makes
     * the JSONObject constructor throw JSONException.
     */
    private JSONObject parseIntoJsonObject(BufferedInputStream is) throws IOException, JSONException {
        return new JSONObject(getResultString(is));
    }

    /**
     * Reads line by line and appends without separators, so line breaks are dropped: a body of
     * "{\"a\":" then "1}" on two lines becomes "{\"a\":1}". An empty body yields an empty string
     * rather than null. The reader uses the platform default charset.
     */
    private String getResultString(BufferedInputStream is) throws IOException, JSONException {
        InputStreamReader ir = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(ir);

        String line;
        StringBuilder sb = new StringBuilder();
        while((line = br.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * Splits a decoded response into the two ApiConsumer outcomes. If the object has an "error"
     * member, its "code" and "message" go to con.error; if that member is not an object or lacks
     * either field, the JSONException is only printed and con receives no callback at all. Any
     * object without "error" goes to con.consume unchanged.
     */
    private void consumeJson(JSONObject response, ApiConsumer con) {
        if (response.has("error")) {
            try {
                JSONObject err = response.getJSONObject("error");
                if (err != null) {
                    con.error(err.getString("code"), err.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            con.consume(response);
        }
    }

    /**
     * Lazy single instance: the first caller creates the parser and stores it in the field, later
     * callers get the same object.
     */
    private StreamJsonParser getStreamParser() {

        StreamJsonParser sjp = this.sjp != null ? this.sjp : new StreamJsonParser();

        this.sjp = sjp;

        return sjp;
    }

    /**
     * Sends the password plus either the phone or the email from data, and on success builds the
     * user and session from the response, hands them to the handler, then stores the country
     * reported by the server, if any.
     */
    public void loginUser(final LoginData data, final LoginHandler handler) {
        try {
            URL url = new URL(BASE_URL + "/login");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        JSONObject response = parseIntoJsonObject(is); //TODO this should be happening in streamjsonparser, not here

                        consumeJson(response, new ApiConsumer() {
                            @Override
                            public void consume(JSONObject response) {
                                try {
                                    // A response missing "user" or "session" throws here, which is
                                    // caught below and reported through handleFailure without
                                    // registerLogin being called.
                                    UserInfo self = new UserInfo(response.getJSONObject("user"));
                                    SessionInfo session = new SessionInfo(response.getJSONObject("session"));
                                    // The handler is told about the login before the country is
                                    // stored, so code running inside registerLogin still sees the
                                    // previous country.
                                    handler.registerLogin(self, session);
                                    if (response.has("country")) {
                                        String country = response.getString("country");
                                        String country_str;
                                        // An all-digit value is treated as a calling code and
                                        // mapped to its region with libphonenumber, e.g. "44"
                                        // becomes "GB"; an unknown code maps to "ZZ". Any other
                                        // value is used as a region code after trimming and
                                        // upper-casing, so " us " becomes "US".
                                        if (TextUtils.isDigitsOnly(country)) {
                                            int icountryCode = Integer.parseInt(country.replace("+", ""));
                                            PhoneNumberUtil phoneutil = PhoneNumberUtil.getInstance();
                                            country_str = phoneutil.getRegionCodeForCountryCode(icountryCode);
                                        } else {
                                            country_str = country.trim().toUpperCase(Locale.US);
                                        }
                                        SmugApplication.getInstance().setCountry(country_str);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.handleFailure("Exception", e.getMessage());
                                }
                            }
                            @Override
                            public void error(String code, String message) {
                                handler.handleFailure(code, message);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.handleFailure("ApiError", "Error reading response");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.handleFailure("ApiError", "Malformed response");
                    }
                }

                @Override
                public void error() {
                    handler.handleFailure("ApiError", "Could not contact server");
                }
            };

            // The password is always sent; the phone (in raw form) takes priority over the email,
            // though each LoginData constructor sets only one of them.
            NetworkTask t = getSpool().createTask(url, hand).setArgument("pass", data.pass);
            if (data.number != null) {
                t.setArgument("phone", data.number.getRawNumber());
            } else if (data.email != null) {
                t.setArgument("email", data.email);
            }

            t.enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Success requires the body to be exactly the text true after line joining; a trailing newline
     * is tolerated because readLine strips it, but surrounding spaces or other casing count as
     * failure.
     */
    public void logoutUser(final LogoutCallback callback) {
        try {
            URL url = new URL(BASE_URL + "/logout");

            NetworkHandler hand = new NetworkHandler() {

                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    boolean success = false;

                    try {
                        String response = getResultString(is);
                        if (response.equals("true")) {
                            success = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    if (success) {
                        callback.success();
                    } else {
                        callback.fail();
                    }
                }

                @Override
                public void error() {
                    callback.fail();
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a completion signal on top of InfoConsumer: findContacts calls completed(true) after
     * the user list is parsed, and completed(false) on connection failure or a malformed URL.
     */
    public abstract static class FoundContactConsumer extends InfoConsumer<UserInfo> {

        public abstract void completed(Boolean success);
    }

    /**
     * Records the start of this inbox check before anything else, then uses the timestamp stored
     * in preferences (0 when never set) as the lower bound.
     */
    public void getThreads(InfoConsumer<ThreadInfo> consumer) {

        checkInboxStartTime = System.currentTimeMillis();
        long lastChecked = getSmugApplication().getLongPreference("SmugChat.inbox.timestamp", 0);

        getThreads(consumer, lastChecked);
    }

    /**
     * Guesses the unit by digit count: more than ten digits is taken as milliseconds and divided
     * by 1000, otherwise seconds. For example 1500000000000 (13 digits) becomes 1500000000.0,
     * while 1500000000 (10 digits) is kept. A minus sign counts toward the length.
     */
    public void getThreads(InfoConsumer<ThreadInfo> consumer, long since_ts) {
        double since;
        if (String.valueOf(since_ts).length() > 10)
            since = ((double)since_ts)/1000;
        else
            since = (double)since_ts;

        getThreads(consumer, since);
    }

    /**
     * Makes two requests in sequence: /topic/totalcount first, and only from inside its response
     * handler the /topic list. A connection failure on the first request therefore means the list
     * is never requested, and both failure handlers are silent toward the consumer.
     */
    public void getThreads(final InfoConsumer<ThreadInfo> consumer, final double since_ts) {
        try {
            URL url = new URL(BASE_URL + "/topic/totalcount");
            NetworkHandler hand = new NetworkHandler() {

                @Override
                public void consume(long streamSize, BufferedInputStream is) {

                    int count = 0;
                    try {
                        JsonReader read = new JsonReader(new InputStreamReader(is));
                        // Reads only the first member of the top-level object as an int and
                        // ignores its name, e.g. {"total":5} gives 5. If the body does not start
                        // with an object, count stays 0 and the inbox total is not updated.
                        if (read.peek() == JsonToken.BEGIN_OBJECT) {
                            read.beginObject();
                            read.nextName();
                            count = read.nextInt();
                            getSmugApplication().updateInboxTotal(count);
                        }
                    }catch (IOException e) {
                        e.printStackTrace();
                    }

                    // On a first load (since 0) with an empty inbox the application is told
                    // loading is done at once; the /topic handler below can broadcast the same
                    // event again if it parses no threads.
                    if (since_ts == 0 && count == 0)
                        SmugApplication.getInstance().broadcastInboxLoaded();

                    try {
                        URL url = new URL(BASE_URL + "/topic");
                        NetworkHandler hand = new NetworkHandler() {
                            @Override
                            public void consume(long streamSize, BufferedInputStream is) {
                                // parseThreadList pushes each thread into the consumer; a result
                                // of 0 on a first load is treated as an empty, fully loaded inbox.
                                if (getStreamParser().parseThreadList(is, consumer) == 0 && since_ts == 0) {
                                    SmugApplication.getInstance().broadcastInboxLoaded();
                                }

                                // remember when this inbox check started
                                getSmugApplication().setLastInboxCheckedTime(checkInboxStartTime);
                            }

                            // A failure of the list request does not reach the consumer; only the
                            // stored check time is left unchanged.
                            @Override
                            public void error() {

                            }
                        };

                        //we're going to wait for all current messages, plus the ones that update in a day
                        int sender = (int)Math.floor(since_ts) - 86400;
                        // The lower bound goes out in whole seconds minus one day, e.g. since
                        // 1500000000.7 floors to 1500000000 and is sent as "1499913600"; a since
                        // of 0 is sent as "-86400".
                        String senderts = "" + sender;

                        getSpool().createTask(url, hand).setArgument("since_ts", senderts).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }




                }

                @Override
                public void error() {
                }
            };

            // This enqueues the count request; the list request is built later in its handler with
            // the token current at that moment.
            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The no_messages flag asks for the thread record only; messages are fetched separately
     * through getThreadMessages.
     */
    public void getThread(String threadId, final InfoConsumer<ThreadInfo> consumer) {
        try {
            URL url = new URL(BASE_URL + "/topic/" + threadId);

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    getStreamParser().parseThreadData(is, consumer);
                }

                @Override
                public void error() {
                    consumer.error("ApiError", "Could not contact server");
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).setArgument("no_messages", "1").enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }



    }

    /**
     * Any parse outcome is left to parseMessageData; only connection failure is reported here.
     */
    public void getMessage(String id, final InfoConsumer<MessageInfo> consumer) {
        try {
            URL url = new URL(BASE_URL + "/message/" + id);

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    getStreamParser().parseMessageData(is, consumer);
                }

                @Override
                public void error() {
                    consumer.error("ApiError", "could not connect to server");
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes only when the server echoes back the same id under "deleted"; any other body, a read
     * error or a malformed JSON response all end in after.fail. A null after is allowed and simply
     * gets no callback.
     */
    public void deleteMessage(MessageInfo message, final PassFailCallback after) {
        try {
            final String messageId = message.getId();
            URL url = new URL(String.format("%s/message/%s/delete", BASE_URL, messageId));
            NetworkHandler hand = new NetworkHandler() {

                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        JSONObject response = parseIntoJsonObject(is);
                        if (response.has("deleted") && messageId.equals(response.getString("deleted"))) {
                            if (after != null)
                                after.pass();
                        } else {
                            // Calling this handler's own error method keeps every failure route
                            // funnelled into the single null-checked after.fail call.
                            error();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        error();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        error();
                    }
                }

                @Override
                public void error() {
                    if (after != null)
                        after.fail();
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A latest of -1 makes the full overload skip the latest_ts, oldest_ts and max arguments.
     */
    public void getThreadMessages(ThreadInfo thread, double since_ts, final InfoConsumer<MessageInfo> consumer) {
        getThreadMessages(thread, since_ts, -1, consumer);
    }

    /**
     * Fills in the service's default page size as the message count.
     */
    public void getThreadMessages(ThreadInfo thread, double earliest, double latest, final InfoConsumer<MessageInfo> consumer) {
        getThreadMessages(thread, earliest, latest, ThreadFetchingService.MESSAGE_PAGE_SIZE, consumer);
    }

    /**
     * Each bound is sent only when meaningful: since_ts when earliest is non-negative, the latest
     * group when latest is positive, and max_messages when count is positive.
     */
    public void getThreadMessages(ThreadInfo thread, double earliest, double latest, int count, final InfoConsumer<MessageInfo> consumer) {
        //TODO make this return a NetworkTask so it can be stopped if you really need it to

        try {
            URL url = new URL(BASE_URL + "/topic/" + thread.getId());

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    getStreamParser().parseThreadMessages(is, consumer);
                }

                @Override
                public void error() {
                    consumer.error("ApiError", "Could not get messages from server");
                }
            };

            NetworkTask task = getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken());


            //we're going to wait for all current messages, plus the ones that update in a day
            int sender = (int)Math.floor(earliest/1000) - 86400;
            // Unlike getThreads, earliest is divided by 1000 here, so it is expected in
            // milliseconds: 1500000000000 becomes 1500000000 - 86400 = 1499913600. An earliest of
            // 0 still sends "-86400"; a negative earliest sends no since_ts.
            String senderts = "" + sender;

            if (earliest >= 0) {
                task.setArgument("since_ts", senderts);
            }

            // latest is not scaled; it is sent under both latest_ts and oldest_ts with six
            // decimals via getTsString, together with a fixed max of 20.
            if (latest > 0) {
                task.setArgument("latest_ts", getTsString(latest));
                task.setArgument("max", "20");
                task.setArgument("oldest_ts", getTsString(latest));
            }

            // With the default page size this adds max_messages alongside any max of 20 set above;
            // both can be sent in one request.
            if (count > 0) {
                task.setArgument("max_messages", Integer.toString(count));
            }


            task.enqueue(ctx);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The empty list leads the full overload to send no media argument.
     */
    public void postMessage (final ThreadInfo thread, String body, final InfoConsumer<MessageInfo> consumer) {
        postMessage(thread, body, new ArrayList<AttachmentInfo>(), consumer);
    }

    /**
     * Fire-and-forget: both handler outcomes are ignored, and the broad catch also absorbs runtime
     * exceptions such as a null thread, logging them at debug level only.
     */
    public void postTypingNotification (ThreadInfo thread, boolean isOn) {
        try {
            URL url = new URL(BASE_URL + "/topic/chatting");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                }

                @Override
                public void error() {
                }
            };

            // The boolean is sent as "1" or "0".
            getSpool().createTask(url, hand).setArgument("cid", thread.getId())
                    .setArgument("is_on", String.valueOf(isOn ? 1 : 0))
                    .setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (Exception e) {
            Log.d("SmugApiConnector.postTypingNotification()", "error during typing notification");
        }
    }

    /**
     * The full overload reads only the thread id, so a throwaway ThreadInfo carrying just the
     * placeholder's thread id is enough.
     */
    public void postMessage (MessageInfo placeholder, Collection<AttachmentInfo> media, final InfoConsumer<MessageInfo> consumer) {
        ThreadInfo placeholderThread = new ThreadInfo();
        placeholderThread.setId(placeholder.getThreadId());

        postMessage(placeholderThread, placeholder.getBody(), media, consumer);
    }

    /**
     * Sends the body text and, if any attachments have a remote resource id, their ids in ordinal
     * order; the created message is parsed from the response into the consumer.
     */
    public void postMessage (final ThreadInfo thread, String body, Collection<AttachmentInfo> media, final InfoConsumer<MessageInfo> consumer) {
        try {
            URL url = new URL(BASE_URL + "/topic/" + thread.getId() + "/send");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    getStreamParser().parseMessageData(is, consumer);
                }

                @Override
                public void error() {

                    consumer.error("ApiError", "Could not get messages from server");
                }
            };

            NetworkTask t = getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).setArgument("message", body);

            if (media != null) {
                ArrayList<String> ids = new ArrayList<>();
                // Sorting a copy by AttachmentInfo.CompareOrdinal fixes the id order independently
                // of how the caller's collection iterates, and leaves that collection untouched.
                ArrayList<AttachmentInfo> mediaList = new ArrayList<>(media);
                Collections.sort(mediaList, AttachmentInfo.CompareOrdinal);

                //set our list of resource ids into the request
                for (AttachmentInfo p : mediaList) {
                    // Null entries and attachments without a remote resource id are skipped, so
                    // the media list can be shorter than the collection.
                    if (p != null && p.getRemoteResourceId() != null)
                        ids.add(p.getRemoteResourceId());
                }

                // If no attachment qualifies, no media argument is sent at all rather than an
                // empty one.
                if (!ids.isEmpty()) {
                    t.setArgument("media", ids);
                }
            }

            t.enqueue(ctx);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for a thread with the given users; the response thread, new or existing,
     * goes to the consumer. Calling it with no users sends an empty account_id list.
     */
    public void openThread(final InfoConsumer<ThreadInfo> consumer, final UserInfo... others) {
        try {
            URL url = new URL(BASE_URL + "/topic/create");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    // todo maybe check the stream to see if it's an existing thread or a new one and
                    // tell the gui
                    getStreamParser().parseThreadData(is, consumer);
                }

                @Override
                public void error() {
                    // Each user's display name is logged before the single error reaches the
                    // consumer.
                    for (UserInfo other : others) {
                        Log.d("ApiError", "Could not open thread with user " + other.getDisplayName());
                    }
                    consumer.error("ApiError", "Could not open thread");
                }
            };

            List<String> ids = new ArrayList<>(others.length);
            for (UserInfo other : others) {
                ids.add(other.getId());
            }

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).setArgument("account_id", ids).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The contact lists are passed as prepared strings; completed(true) follows parsing whatever
     * the parser found, so it signals only that a response was read.
     */
    public void findContacts(String phoneNumbers, String emails, final FoundContactConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/user/contacts");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    getStreamParser().parseUserList(is, consumer);
                    consumer.completed(true);
                }

                @Override
                public void error() {
                    consumer.error("ApiError", "Failed in submitting contacts");
                    consumer.completed(false);
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).setArgument("email", emails).setArgument("phone", phoneNumbers).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            consumer.completed(false);
        }
    }

    /**
     * Registers the device at app start: null session or push token values are replaced by empty
     * strings, and the application's device hash map is added as extra arguments.
     */
    public void deviceStartUp(String token, final ApiConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/user/loadapp");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    //todo assuming we get json object here
                    try {
                        JSONObject response = parseIntoJsonObject(is);
                        consumeJson(response, consumer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.error("ApiError", "Error reading response");
                    } catch (JSONException e) {
                        consumer.error("ApiError", "Could not check in");
                    }
                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };
            Map<String, String> deviceData = SmugApplication.getInstance().getUserHash();

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken() != null ? getSmugApplication().getSessionToken() : "")
                    .setArgument("token", token == null ? "" : token)
                    .setArgument("type", "gcm")
                    .setArgument(deviceData)
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a connection failure reaches the consumer; a successful body is not read, so
     * consumer.consume is never called by this method.
     */
    public void serverPing(final ApiConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/user/support_id");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {

                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };
            Map<String, String> deviceData = SmugApplication.getInstance().getUserHash();

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument(deviceData)
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Boolean.valueOf accepts true in any casing, so "TRUE" passes while "1" or "yes" fail; this
     * is looser than the exact match used in logoutUser.
     */
    public void validateUser(UserInfo info, final PassFailCallback after) {
        try {
            URL url = new URL(BASE_URL + "/twilio/checkverified");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    boolean success = false;

                    try {
                        String response = getResultString(is);
                        if (response != null && Boolean.valueOf(response)) {
                            success = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    if (success) {
                        after.pass();
                    } else {
                        // Routing through error keeps a single place, after.fail, for every
                        // non-true outcome.
                        error();
                    }
                }

                @Override
                public void error() {
                    after.fail();
                }
            };

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken() != null ? getSmugApplication().getSessionToken() : "")
                    .setArgument("phone_number", info.getPhone())
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same response handling as deviceStartUp, but the session and push token are passed as they
     * are, without replacing null with an empty string.
     */
    public void deviceCheckin(String token, final ApiConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/user/device");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    //todo assuming we get json object here
                    try {
                        JSONObject response = parseIntoJsonObject(is);
                        consumeJson(response, consumer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.error("ApiError", "Error reading response");
                    } catch (JSONException e) {
                        consumer.error("ApiError", "Could not check in");
                    }
                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };
            Map<String, String> deviceData = SmugApplication.getInstance().getUserHash();

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .setArgument("token", token)
                    .setArgument("type", "gcm")
                    .setArgument(deviceData)
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * parseReadReceipts may throw IOException, which is turned into a consumer error; other
     * outcomes are left to the parser.
     */
    public void getReadReceipts(String threadId, final InfoConsumer<ReadReceipts> consumer) {
        try {
            URL url = new URL(BASE_URL + "/topic/" + threadId + "/read");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        getStreamParser().parseReadReceipts(is, consumer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.error("ApiError", "Error reading thread response");
                    }
                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };

            getSpool().createTask(url, hand)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .enqueue(ctx);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a text value with no session argument and stores it in the application. An empty
     * body or read failure never clears the stored value; the failures are only logged.
     */
    public void getSarahBot() {
        try {
            URL url = new URL(BASE_URL + "/user/support_id");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        byte[] contents = new byte[1024];
                        int bytesRead = 0;
                        String botstring = "";
                        while ((bytesRead = is.read(contents)) != -1) {
                            botstring = new String(contents, 0, bytesRead);
                        }

                        // The stored value is replaced only when the new text is non-empty and
                        // differs, avoiding a needless write for an unchanged value.
                        if (!botstring.equals("") && !botstring.equals(getSmugApplication().getSarahBot())) {
                            getSmugApplication().setSarahBot(botstring);
                        }

                    } catch (IOException e) {
                        Log.e("API", "Sarah... Sarah... No time is a good time for goodbye!!");
                    }
                }

                @Override
                public void error() {
                    Log.e("API", "Sarah... Sarah... No time is a good time for goodbye!!");

                }
            };

            getSpool().createTask(url, hand).enqueue(ctx);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument name is the type parameter itself, so type "email" with mfield set to an
     * address sends email=address. No session token is sent.
     */
    public void checkCanRegister(String mfield, String type, final ApiConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/login/takencheck");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    //todo assuming we get json object here
                    try {
                        JSONObject response = parseIntoJsonObject(is);
                        consumeJson(response, consumer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.error("ApiError", "Error reading response");
                    } catch (JSONException e) {
                        consumer.error("ApiError", "Could not check in");
                    }
                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument(type, mfield)
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget event post: both handler outcomes are ignored and no callback reaches the
     * consumer. The map entries are added after the single type/mfield pair.
     */
    public void postArrayAnalytics(HashMap<String, String> allitems, String mfield, String type, final ApiConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/user/postevent");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                }

                @Override
                public void error() {
                }
            };

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken() != null ? getSmugApplication().getSessionToken() : "")
                    .setArgument(type, mfield)
                    .setArgument(allitems)
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as postArrayAnalytics with one key/value pair; a null session token is sent as an empty
     * string.
     */
    public void postAnalytics(String mfield, String type, final ApiConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/user/postevent");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                }

                @Override
                public void error() {
                }
            };

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken() != null ? getSmugApplication().getSessionToken() : "")
                    .setArgument(type, mfield).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply goes through consumeJson, so a server "error" object arrives as consumer.error
     * with the server's code and message.
     */
    public void getSmsInviteText(final ApiConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/popup/sms_invite");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        JSONObject response = parseIntoJsonObject(is);
                        consumeJson(response, consumer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.error("ApiError", "Error reading response");
                    } catch (JSONException e) {
                        consumer.error("ApiError", "Could not check in");
                    }

                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void getEmailInviteText(final ApiConsumer consumer) {
        try {
            // Same endpoint as getSmsInviteText, with is_email=1 carried in the query string while
            // the other arguments travel in the POST body.
            URL url = new URL(BASE_URL + "/popup/sms_invite?is_email=1");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        JSONObject response = parseIntoJsonObject(is);
                        consumeJson(response, consumer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.error("ApiError", "Error reading response");
                    } catch (JSONException e) {
                        consumer.error("ApiError", "Could not check in");
                    }

                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * No session token is sent; the email and its token identify the request, with type fixed to
     * "user".
     */
    public void isVerified(String email, String token, final ApiConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/user/verified");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        JSONObject response = parseIntoJsonObject(is);
                        consumeJson(response, consumer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.error("ApiError", "Error reading response");
                    } catch (JSONException e) {
                        consumer.error("ApiError", "Could not check in");
                    }

                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST).setArgument("type", "user").setArgument("email", email).setArgument("token", token).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget: both handler outcomes are ignored.
     */
    public void neverVerified(String phone) {
        try {
            URL url = new URL(BASE_URL + "/user/never_verified");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                }

                @Override
                public void error() {
                }
            };

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST).setArgument("type", "user").setArgument("phone", phone).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void startVideo(final int advertiser, final ApiConsumer consumer) {
        try {
            // Captured once, so the timestamp hashed, the timestamp sent and the ad time stored
            // when the reply arrives are all the same second.
            final long unixTime = System.currentTimeMillis() / 1000L;
            URL url = new URL(BASE_URL + "/video/start");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        // The reply skips consumeJson, so a server "error" object is passed to
                        // consumer.consume; read or parse failures are only printed and the
                        // consumer gets no callback.
                        JSONObject response = parseIntoJsonObject(is);
                        consumer.consume(response);
                        SmugApplication.getInstance().setAdTime("" + unixTime);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };
            // The hash input is the decimal seconds value followed by the salt, e.g. 1500000000
            // hashes the text "1500000000" plus KEYHASH_SALT.
            String keyhash = ComputeMD5.compute(unixTime + KEYHASH_SALT);

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .setArgument("keyhash", keyhash)
                    .setArgument("advertiser", "" + advertiser)
                    .setArgument("timestamp", "" + unixTime)
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a fresh timestamp at call time rather than the one from startVideo, and also sends the
     * ad key held by the application.
     */
    public void finishVideo (int advertiser, final ApiConsumer consumer) {
        try {
            URL url = new URL(BASE_URL + "/video/end");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        // As in startVideo, any decoded object goes to consume unfiltered and read
                        // or parse failures produce no callback.
                        JSONObject response = parseIntoJsonObject(is);
                        consumer.consume(response);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error() {
                    consumer.error("ConnectionError", "Error in connection");
                }
            };

            long unixTime = System.currentTimeMillis() / 1000L;
            String keyhash = ComputeMD5.compute(unixTime + KEYHASH_SALT);

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .setArgument("key", getSmugApplication().getAdKey())
                    .setArgument("advertiser", "" + advertiser)
                    .setArgument("keyhash", keyhash)
                    .setArgument("timestamp", "" + unixTime)
                    .enqueue(ctx);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds profile fields to the login credentials; registerUser expects birthday as
     * month/day/year and gender as male or female in any casing.
     */
    public static class RegistrationData extends LoginData {
        public final String firstName;
        public final String lastName;
        public final String birthday;
        public final String gender;
        public final String iconUrl;
        public final String country;

        public RegistrationData(SmugPhoneNumber number, String firstName, String lastName, String pass, String birthday, String gender, String iconUrl, String country) {
            super(number, pass);
            this.firstName = firstName;
            this.lastName = lastName;
            this.birthday = birthday;
            this.gender = gender;
            this.iconUrl = iconUrl;
            this.country = country;
        }

        public RegistrationData(String email, String firstName, String lastName, String pass, String birthday, String gender, String iconUrl, String country) {
            super(email, pass);
            this.firstName = firstName;
            this.lastName = lastName;
            this.birthday = birthday;
            this.gender = gender;
            this.iconUrl = iconUrl;
            this.country = country;
        }
    }

    /**
     * loginUser calls exactly one of these per request on the paths it handles.
     */
    public interface LoginHandler {
        void registerLogin(UserInfo self, SessionInfo session);

        void handleFailure(String code, String message);
    }

    /**
     * redeemOffer passes a null code when the response has none.
     */
    public interface RewardHandler {
        void handleReward(UserInfo user, String title, String description, String code);

        void fail();
    }

    /**
     * Each constructor sets exactly one of number and email and leaves the other null, which
     * loginUser and registerUser use to choose which field to send.
     */
    public static class LoginData {
        public final SmugPhoneNumber number;
        public final String pass;
        public final String email;

        public LoginData(SmugPhoneNumber number, String pass) {
            this.number = number;
            this.pass = pass;
            this.email = null;
        }

        public LoginData(String email, String pass) {
            this.number = null;
            this.pass = pass;
            this.email = email;
        }
    }

    /**
     * Creates an account from RegistrationData, optional social tokens and an id; the created
     * user, recognised by an "id" member in the reply, goes to rc.consume.
     */
    public void registerUser(final RegistrationData data, String fbid, HashMap<String, String> facebooktokens, final InfoConsumer<UserInfo> rc) {
        try {
            URL url = new URL(BASE_URL + "/login/new");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    boolean success = false;
                    try {
                        JSONObject response = parseIntoJsonObject(is);

                        // A reply without "id" counts as failure and ends in rc.error("Problems",
                        // ...).
                        if (response != null && response.has("id")) {
                            rc.consume(new UserInfo(response));
                            success = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        rc.error("ApiError", "Malformed response");
                    }

                    if (!success) {
                        rc.error("Problems", "Misc problems");
                    }
                }

                @Override
                public void error() {
                    rc.error("Problems", "Misc problems");
                }
            };

            // When data.country is null the saved application country is used; otherwise
            // data.country is used as given. The libphonenumber region lookup then applies only if
            // the result is empty or "0" and data.country is non-null.
            String country = "";
            if (data == null || data.country == null) {
                country = SmugApplication.getInstance().getSavedCountry();
            }

            if (data != null && data.country != null) {
                country = data.country;
            }

            if ((country.equals("") || country.equals("0")) && data.country != null) {
                country = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(data.country.toUpperCase(Locale.US)));
            }

            NetworkTask task = getSpool().createTask(url, hand)
                    .setArgument("country", country)
                    .setArgument("pass", data.pass)
                    .setArgument("first_name", data.firstName)
                    .setArgument("last_name", data.lastName);

            // birthday is expected as month/day/year
            String[] date = data.birthday.split("/");

            // Requires at least three slash-separated parts; "7/4/1990" sends month 7, day 4, year
            // 1990, while a shorter string throws ArrayIndexOutOfBoundsException, which is not
            // caught here.
            task.setArgument("year", date[2])
                    .setArgument("month", date[0])
                    .setArgument("day", date[1]);

            // Any other value, such as an empty string, sends no gender argument.
            if (data.gender.equalsIgnoreCase("male")) {
                task.setArgument("gender", "m");
            } else if (data.gender.equalsIgnoreCase("female")) {
                task.setArgument("gender", "f");
            }

            // The url argument is always present, as an empty string when there is no icon.
            if (data.iconUrl != null && data.iconUrl.length() > 0) {
                task.setArgument("url", data.iconUrl);
            } else {
                task.setArgument("url", "");
            }

            if (facebooktokens != null && facebooktokens.size() > 0) {
                task.setArgument(facebooktokens);
            }

            // fbid must be non-null; an empty string simply omits the argument.
            if (!fbid.isEmpty())
                task.setArgument("fbid", fbid);

            // Email is preferred over phone; the phone goes out in getNumber form, unlike
            // loginUser, which sends getRawNumber.
            if (data.email != null) {
                task.setArgument("email", data.email);
            } else if (data.number != null) {
                task.setArgument("phone", data.number.getNumber());
            }



            // Binds the task to the context before enqueuing, as getAd also does; the other
            // requests here skip this step.
            task.bindToContext();
            task.enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the token argument, not the one stored in the application. A false result from
     * parseUserIndex is reported only through ownInfo, never contactInfo.
     */
    public void checkSession(String token, final InfoConsumer<UserInfo> ownInfo,
                             final InfoConsumer<UserInfo> contactInfo) {
        try {
            URL url = new URL(BASE_URL + "/user");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    // parse into self-info and return!
                    if (!getStreamParser().parseUserIndex(is, ownInfo, contactInfo)) {
                        error();
                    }
                }

                @Override
                public void error() {
                    ownInfo.error("ApiError", "Could not contact server or something");
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", token).enqueue(ctx);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the enqueued task, or null when the URL cannot be built. A connection failure is
     * only logged, so the consumer then receives no callback.
     */
    public NetworkTask getUserInfo(String userId, final InfoConsumer<UserInfo> consumer) {
        NetworkTask task = null;
        try {
            URL url = new URL(BASE_URL + "/user/" + userId);

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    // parse into user info and return!
                    boolean valid = false;
                    try {
                        String response = getResultString(is);
                        // An empty body, a body without "id" or unparseable JSON all end in the
                        // single EmptyResponse error below.
                        if (response != null && response.length() > 0) {
                            JSONObject data = new JSONObject(response);
                            if (data.has("id")) {
                                valid = true;
                                consumer.consume(new UserInfo(data));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!valid) {
                        consumer.error("EmptyResponse", "Could not get user data form response");
                    }
                }

                @Override
                public void error() {
                    Log.e("ApiError", "Error getting user info");
                }
            };

            task = getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return task;
    }

    /**
     * Sends the old and new passwords; success needs a body that Boolean.valueOf reads as true,
     * and the task is returned, or null if the URL fails.
     */
    public NetworkTask updatePassword(String oldPass, String newPass,
                                      final PassFailCallback after) {

        NetworkTask task = null;

        try {
            URL url = new URL(BASE_URL + "/login/update");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    boolean success = false;
                    try {
                        String result = getResultString(is);

                        if (result != null && Boolean.valueOf(result)) {
                            success = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    if (success) {
                        after.pass();
                    } else {
                        error();
                    }

                }

                @Override
                public void error() {
                    after.fail();
                }
            };

            task = getSpool().createTask(url, hand)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .setArgument("new_pass", newPass).setArgument("pass", oldPass)
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return task;
    }

    /**
     * Shares the /login/update endpoint and the true/false reply handling of updatePassword,
     * returning the task or null.
     */
    public NetworkTask updateName(String firstname, String lastname, final PassFailCallback after) {
        NetworkTask task = null;
        try {
            URL url = new URL(BASE_URL + "/login/update");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    boolean success = false;
                    try {
                        String result = getResultString(is);

                        if (result != null && Boolean.valueOf(result)) {
                            success = true;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    if (success) {
                        after.pass();
                    } else {
                        error();
                    }
                }

                @Override
                public void error() {
                    after.fail();
                }
            };

            task = getSpool().createTask(url, hand)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .setArgument("new_pass", firstname).setArgument("pass", lastname)
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return task;
    }
    /**
     * Success is a body Boolean.valueOf reads as true; everything else, including read errors,
     * ends in after.fail. Returns the task, or null if the URL fails.
     */
    public NetworkTask addSecondaryContact(String phone,
                                           String mail,
                                           String hasher,
                                           String phone_base,
                                           String country,
                                           String hash_base,
                                           final PassFailCallback after) {

        NetworkTask task = null;

        try {
            URL url = new URL(BASE_URL + "/alternate/android");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    boolean success = false;
                    try {
                        String result = getResultString(is);

                        if (result != null && Boolean.valueOf(result)) {
                            success = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    if (success) {
                        after.pass();
                    } else {
                        error();
                    }

                }

                @Override
                public void error() {
                    after.fail();
                }
            };

            task = getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).setArgument("mail", mail).setArgument("phone", phone).setArgument("hash", hasher).setArgument("phone_base", phone_base).setArgument("country", "" + country).setArgument("hash_base", hash_base).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return task;

    }

    /**
     * A reply that parseSingleUser cannot turn into a user ends in "Could not update"; a parsed
     * user goes to the consumer.
     */
    public NetworkTask updateSelf(UserInfo self, final InfoConsumer<UserInfo> consumer) {
        NetworkTask task = null;
        try {
            URL url = new URL(BASE_URL + "/user/update");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    UserInfo fetched = getStreamParser().parseSingleUser(is);

                    if (fetched != null) {
                        consumer.consume(fetched);
                    } else {
                        consumer.error("ApiError", "Could not update");
                    }
                }

                @Override
                public void error() {
                    consumer.error("ApiError", "Could not reach server");
                }
            };
            task = getSpool().createTask(url, hand)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .setArgument("first_name", self.getFirstName())
                    .setArgument("last_name", self.getLastName())
                    .setArgument("image_url", self.getIconUrl()).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return task;
    }

    /**
     * Ids are joined with a trailing comma kept, e.g. users a and b send "a,b,"; an empty array
     * sends an empty string.
     */
    public void addUsersToThread(UserInfo[] users, ThreadInfo thread, final InfoConsumer<ThreadInfo> consumer) {
        try {
            String accounts = "";
            URL url = new URL(BASE_URL + "/topic/addmultiple/");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    getStreamParser().parseThreadData(is, consumer);
                }

                @Override
                public void error() {
                    consumer.error("Api Error", "Could not reach server");
                }
            };
            for (UserInfo info : users) {
                accounts += info.getId() + ",";
            }
            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).setArgument("accounts", accounts).setArgument("cid", thread.getId()).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enqueues with onContext rather than ctx and returns the task, or null if the URL fails;
     * whatever parseAd returns is passed to consume.
     */
    public NetworkTask getAd(Context onContext, final InfoConsumer<AdInfo> consumer) {
        NetworkTask task = null;

        try {
            URL url = new URL(BASE_URL + "/ad");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    consumer.consume(getStreamParser().parseAd(is));
                }

                @Override
                public void error() {
                    consumer.error("ApiError", "could not connect to server");
                }
            };

            Map<String, String> devicedata = SmugApplication.getInstance().getUserHash();
            task = getSpool().createTask(url, hand)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .setArgument("type", "android")
                    .setArgument(devicedata)
                    .bindToContext().enqueue(onContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return task;
    }

    public interface PasswordCallback {
        public void success();

        public void fail();
    }

    /**
     * An input containing '@' is treated as an email and selects the first path with an email
     * argument; anything else is sent as a phone. Success requires the exact body true.
     */
    public void getNewpass(final String input, final PasswordCallback callback) {
        String type;
        String arg;
        if (input.contains("@")) {
            type = "aws";
            arg = "email";
        } else {
            type = "twilio";
            arg = "phone";
        }

        String path = String.format("/%s/forgot", type);

        try {
            URL url = new URL(BASE_URL + path);
            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    boolean success = false;

                    try {

                        if (getResultString(is).equals("true")) {
                            success = true;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    if (success) {
                        callback.success();
                    } else {
                        callback.fail();
                    }
                }

                @Override
                public void error() {
                    callback.fail();
                }
            };
            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).setArgument(arg, input).setArgument("type", "android").enqueue(ctx);
        } catch (MalformedURLException me) {
            me.printStackTrace();
        }
    }

    /**
     * Each number is parsed with the application's country, formatted, and hashed with MD5; the
     * hashes are joined with a trailing comma. Unparseable numbers are skipped after printing the
     * exception, and an empty list sends an empty key.
     */
    public void getNewInvite(Iterable<String> inviteList) {
        StringBuilder hashListBuilder = new StringBuilder();

        for (String invite : inviteList) {
            try {
                SmugPhoneNumber formattedNumber = new SmugPhoneNumber(invite, getSmugApplication().getCountry());
                String number_hash = ComputeMD5.compute(formattedNumber.getNumber());
                hashListBuilder.append(number_hash).append(',');
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }

        // Fire-and-forget: both handler outcomes are ignored.
        NetworkHandler hand = new NetworkHandler() {
            @Override
            public void consume(long streamSize, BufferedInputStream is) {

            }

            @Override
            public void error() {

            }
        };

        String path = "/user/invite/";

        try {
            URL url = new URL(BASE_URL + path);
            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).setArgument("key", hashListBuilder.toString()).enqueue(ctx);

        } catch (MalformedURLException me) {
            me.printStackTrace();
        }

    }

    /**
     * Parses each history record into the consumer, then tells after whether none were found; a
     * read failure goes to consumer.error and after is not called.
     */
    public void getRedeemHistory(final InfoConsumer<RedeemHistoryInfo> consumer, final EmptyHandler after) {
        try {
            URL url = new URL(BASE_URL + "/offers/history");

            Log.d("Redeem Url: ", url.toString());

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        if (getStreamParser().parseRedeemHistoryObjects(is, consumer) == 0) {
                            after.informEmpty(true);
                        } else {
                            after.informEmpty(false);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        error();
                    }
                }

                @Override
                public void error() {
                    consumer.error("ApiError", "Problems connecting");
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A read failure is only printed, so the consumer gets no callback in that case.
     */
    public void getRedeemList(final InfoConsumer<RedeemInfo> consumer) {
        try {
            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        getStreamParser().parseRedeemObject(is, consumer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        //todo pass up error - io exception
                    }

                }

                @Override
                public void error() {
                    consumer.error("ApiError", "Connection Error");
                }
            };
            URL url = new URL(BASE_URL + "/offers/");
            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A reward requires title, description and user in the reply, with code optional; any "error"
     * member, missing field, read error or bad URL ends in handle.fail. The email argument is sent
     * only when non-null.
     */
    public void redeemOffer(RedeemInfo redeem, String paypalEmail, final RewardHandler handle) {
        try {
            URL url = new URL(BASE_URL + "/offers/deduct/");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    UserInfo user = null;
                    String title = null;
                    String desc = null;
                    String code = null;
                    try {


                        JSONObject response = parseIntoJsonObject(is);

                        if (response.has("error")) {
                            //todo read error data
                            error();
                            return;
                        }

                        if (response.has("title")) {
                            title = response.getString("title");
                        }

                        if (response.has("description")) {
                            desc = response.getString("description");
                        }

                        if (response.has("user")) {
                            user = new UserInfo(response.getJSONObject("user"));
                        }

                        if (response.has("code")) {
                            code = response.getString("code");
                        }

                        if (title != null && desc != null && user != null) {
                            handle.handleReward(user, title, desc, code);
                        } else {
                            handle.fail();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        handle.fail();
                        //todo need error response here
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handle.fail();
                        //todo need error response here
                    }
                }

                @Override
                public void error() {
                    handle.fail();
                }
            };

            NetworkTask t = getSpool().createTask(url, hand).setArgument("offer_type", redeem.getOfferType()).setArgument("session_id", getSmugApplication().getSessionToken());
            if (paypalEmail != null) {
                t.setArgument("email", paypalEmail);
            }
            t.enqueue(ctx);

        } catch (MalformedURLException e1) {
            handle.fail();
        }
    }

    /**
     * getUserPoints calls the first two methods and getPointByCountry the third.
     */
    public interface PointsHandler {
        void handlePoints(String points, String totalPoints);
        void handleGivenPoints(String points, Boolean limitExceed);
        void handleCountryUser(HashMap<String, String> phoneHashList, Boolean isReceivedPoints);
    }

    /**
     * Success needs a top-level "user" object; inside that branch, points and total_points_earned
     * give handlePoints, and a top-level android_max_points gives handleGivenPoints with true.
     * Without either, error only logs, so the handler gets nothing.
     */
    public void getUserPoints(final PointsHandler after) {
        try {
            URL url = new URL(BASE_URL + "/offers/user");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    boolean success = false;
                    try {
                        JSONObject pointsHash = parseIntoJsonObject(is);
                        if (pointsHash != null && pointsHash.has("user")) {
                            JSONObject userData = pointsHash.getJSONObject("user");
                            if (userData != null && userData.has("points") && userData.has("total_points_earned")) {
                                String userPoints = userData.getString("points");
                                String totalPoints = userData.getString("total_points_earned");
                                success = true;
                                after.handlePoints(userPoints, totalPoints);
                            }
                            // This check sits inside the "user" branch, so android_max_points is
                            // ignored when the reply has no "user" member.
                            if (pointsHash != null && pointsHash.has("android_max_points")) {
                                String limitExceed = pointsHash.getString("android_max_points");
                                success = true;
                                after.handleGivenPoints(limitExceed, success);
                            }

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    if (!success) {
                        error();
                    }
                }

                @Override
                public void error() {
                    Log.i("Api", "Could not get points!");
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (MalformedURLException e1) {
            Log.i("Api", "Bad url for points?");
        }
    }

    /**
     * Builds a phone-to-points map, with points as decimal strings, from a top-level array or
     * object of user records, then hands it over once the reader is closed.
     */
    public void getPointByCountry(final PointsHandler after) {

        final HashMap<String, String> phoneHashList = new HashMap<String, String>();
        try {
            URL url = new URL(BASE_URL + "/user/getpointvalues");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    boolean success = false;
                    try {
                        JsonReader reader = getStreamParser().getJsonReader(is);
                        JsonToken first = reader.peek();

                        // The closing call below mirrors whichever container was opened; any other
                        // first token opens nothing and the loop reads from the top level.
                        if (first.equals(JsonToken.BEGIN_ARRAY)) {
                            reader.beginArray();
                        } else if (first.equals(JsonToken.BEGIN_OBJECT)) {
                            reader.beginObject();
                        }

                        while (reader.hasNext()) {
                            UsersData user = getStreamParser().parseUserData(reader);
                            // A repeated phone overwrites the earlier entry, so the last record
                            // for a number wins.
                            phoneHashList.put(user.getPhone(), Integer.toString(user.getPoint()));
                        }

                        if (first.equals(JsonToken.BEGIN_ARRAY)) {
                            reader.endArray();
                        } else if (first.equals(JsonToken.BEGIN_OBJECT)) {
                            reader.endObject();
                        }

                        if (reader != null) {
                            reader.close();
                            //true value for notify all the received data from the API call.
                            success = true;
                        }

                        // Reached only when no IOException occurred, so the flag passed here is
                        // true; on a read failure the handler is not called and error only logs.
                        after.handleCountryUser(phoneHashList, success);
                        Log.d("phoneHashList size", Integer.toString(phoneHashList.size()));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (!success) {
                        error();
                    }
                }

                @Override
                public void error() {
                    Log.i("Api", "Could not get points!");
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (MalformedURLException e1) {
            Log.i("Api", "Bad url for points?");
        }
    }

    /**
     * One record from the points-by-country reply; only phone and point are read by
     * getPointByCountry.
     */
    public static class UsersData {
        public final String email;
        public final String phone;
        public final int point;

        public UsersData(String email, String phone, int point) {
            this.email = email;
            this.phone = phone;
            this.point = point;
        }

        public String getPhone() {
            return phone;
        }

        public int getPoint() {
            return point;
        }
    }

    /**
     * A read failure from parseGoalObject is routed through error to the consumer.
     */
    public void getGoalsList(final InfoConsumer<EarnInfo> consumer) {
        try {
            URL url = new URL(BASE_URL + "/offers/goals");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        getStreamParser().parseGoalObject(is, consumer);
                        Log.d("Goal Api Connected", "Connected");
                    } catch (IOException e1) {
                        error();
                    }
                }

                @Override
                public void error() {
                    consumer.error("ApiError", "Connection Error");
                }
            };

            getSpool().createTask(url, hand, NetworkSpool.HTTP_METHOD.POST).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply goes through consumeJson, so a server "error" object becomes consumer.error with
     * the server's code and message.
     */
    public void postConfirmedVerificationCode(final String code, final String phone, final ApiConsumer consumer) {

        try {
            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    try {
                        JSONObject response = parseIntoJsonObject(is);
                        consumeJson(response, consumer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.error("ApiError", "Error reading response");
                    } catch (JSONException e) {
                        consumer.error("ApiError", "Error parsing the JSON response when posting verification code");
                    }
                }

                @Override
                public void error() {
                    consumer.error("ApiError", "Error verifying the SMS verification code");
                }
            };

            getSpool().createTask(new URL(BASE_URL + "/user/isverifiedphone"), hand, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken())
                    .setArgument("code", code)
                    .setArgument("phone", phone)
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget: both handler outcomes are ignored. The spool comes from the application
     * rather than the field.
     */
    public void sendText(String phonenumber, String messagebody, String name) {
        NetworkHandler hand = new NetworkHandler() {
            @Override
            public void consume(long streamSize, BufferedInputStream is) {
            }

            @Override
            public void error() {

            }
        };
        String path;
        try {
            if (messagebody != null) {
                // with a message body, send it along with the invite
                path = "/twilio/invitenosms";
                URL url = new URL(BASE_URL + path);
                getSmugApplication().getNetworkSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken())
                        .setArgument("phone", phonenumber)
                        .setArgument("message_body", messagebody)
                        .setArgument("name", name)
                        .enqueue(ctx);

            } else {
                // otherwise only the number is sent
                path = "/twilio/send_androidtext";
                URL url = new URL(BASE_URL + path);
                getSmugApplication().getNetworkSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken())
                        .setArgument("phone_number", phonenumber)
                        .enqueue(ctx);
            }
        } catch (MalformedURLException me) {
            me.printStackTrace();
        }
    }

    /**
     * Joins the entries and then drops the final comma, e.g. "a" and "b" give "a,b,", then "a,b";
     * an empty list sends an empty string.
     */
    public void inviteNoSMS(Iterable<String> inviteList) {
        String hashList = "";

        for (String invite : inviteList) {
            hashList = (hashList.concat(invite)) + ",";
        }


        NetworkHandler hand = new NetworkHandler() {
            @Override
            public void consume(long streamSize, BufferedInputStream is) {

            }

            @Override
            public void error() {

            }
        };

        // drop the trailing comma
        if (!hashList.isEmpty()) {
            hashList = hashList.substring(0, hashList.length() - 1);
        }
        String path = "/twilio/invitenosms";

        try {
            URL url = new URL(BASE_URL + path);
            getSmugApplication().getNetworkSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken())
                    .setArgument("phones", hashList)
                    .enqueue(ctx);
        } catch (MalformedURLException me) {
            me.printStackTrace();
        }
    }

    /**
     * A POST to the delete path; the reply is parsed into the listener, and both connection
     * failure and a bad URL are reported to it.
     */
    public void deleteThread(String threadId, final InfoConsumer<ThreadInfo> deletedThreadListener) {
        try {
            NetworkHandler handler = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    getStreamParser().parseSingleThread(is, deletedThreadListener);
                }

                @Override
                public void error() {
                    deletedThreadListener.error("Api", "Could not reach server properly");
                }
            };
            getSmugApplication().getNetworkSpool().createTask(new URL(String.format("%s/topic/%s/delete", BASE_URL, threadId)), handler, NetworkSpool.HTTP_METHOD.POST)
                    .setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (MalformedURLException e1) {
            deletedThreadListener.error("Api", "Somehow, the url was wrong?");
        }
    }

    /**
     * Fire-and-forget: the reply body is not read, only closed. No session token is sent.
     */
    public void sendConfirmationEmail(String email, String token) {
        try {
            URL url = new URL(BASE_URL + "/aws/send_email");

            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is){
                    //todo if we ever care about the response, interpret it here

                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error() {

                }
            };

            getSpool().createTask(url, hand).setArgument("email", email)
                    .setArgument("token", token)
                    .setArgument("type", "android")
                    .setArgument("mode", "prod")
                    .enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


    }

    /**
     * logoutUser calls exactly one of these per response or connection failure.
     */
    public interface LogoutCallback {

        public void success();

        public void fail();
    }

    /**
     * consumeJson routes to error with the server's own code; the methods here use "ApiError" and
     * "ConnectionError" for local failures.
     */
    public interface ApiConsumer {
        void consume(JSONObject data);

        void error(String code, String message);
    }

    /**
     * Called by getRedeemHistory with true when the parser returned zero records.
     */
    public interface EmptyHandler {
        void informEmpty(Boolean empty);

    }

    /**
     * Reads the same endpoint as getUserPoints but parses it for an upgrade message; a connection
     * failure is only logged, and callback.error is not called here.
     */
    public void forceUpgrade(final UpgradeCallback callback) {
        try {
            URL url = new URL(BASE_URL + "/offers/user");
            NetworkHandler hand = new NetworkHandler() {
                @Override
                public void consume(long streamSize, BufferedInputStream is) {
                    callback.consume(getStreamParser().parseUpgradeMessage(is));
                }

                @Override
                public void error() {
                    Log.e("Check Force Upgrade", "Error checking whether to force upgrade");
                }
            };

            getSpool().createTask(url, hand).setArgument("session_id", getSmugApplication().getSessionToken()).enqueue(ctx);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * forceUpgrade passes whatever parseUpgradeMessage returns to consume.
     */
    public interface UpgradeCallback {
        void consume(UpgradeInfo message);
        void error();
    }

}
