/*
 * Runs background fetches of one chat thread's messages. Static helpers pack a ThreadInfo, time
 * bounds and a count into an Intent with one of three actions and start this service. When the
 * Intent arrives, onHandleIntent unpacks it and calls the matching fetch method. Each fetch hands
 * the API a MessageWriter, which turns every delivered message into a task on the application's
 * database spool. That task stores attachments and the message only when no matching row exists
 * yet, and for system messages it also asks ThreadFetchingService to reload the thread.
 */
package com.evdavex.smugchat.info;

import android.content.Context;
import android.content.Intent;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.db.WriteProxy;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.mailman.SmugIntentService;
import com.evdavex.smugchat.net.ThreadFetchingService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessagePollingService extends SmugIntentService {
    public MessagePollingService() {
        super("MessagePollingService");
    }
    /**
     * These strings select which fetch onHandleIntent runs; an Intent with any other action, or
     * with none, is ignored.
     */
    public interface Action {
        public static final String ReplaceMissing = "Missed.Message.Update";
        public static final String PollThread = "Recurring.Thread.Update";
        public static final String FetchBatch = "Next.Thread.Update";
    }
    /**
     * The senders and onHandleIntent share these keys for the Intent extras; a value stored under
     * a key the reader does not use falls back to the reader's default of 0.
     */
    public interface Argument {
        public static final String ThreadInfo = "ThreadInfo.pollMe";
        public static final String LowerBoundTime = "ThreadInfo.SentTS";
        public static final String UpperBoundTime = "ThreadInfo.Previous.SentTS";
        public static final String Count = "ThreadInfo.Count";
    }
    /**
     * Queues a FetchBatch request that carries since as the upper bound and number as the count;
     * getThreadMessages later passes them to the API with a lower bound of 0.0.
     */
    public static void fetchMoreThreadMessages(Context ctx, ThreadInfo threadInfo, long since, int number)
    {
        Intent msgpoll = new Intent(ctx,MessagePollingService.class);
        msgpoll.setAction(Action.FetchBatch);
        msgpoll.putExtra(Argument.ThreadInfo,threadInfo);
        msgpoll.putExtra(Argument.UpperBoundTime,since);
        msgpoll.putExtra(Argument.Count,number);
        ctx.startService(msgpoll);
    }
    /**
     * Queues a ReplaceMissing request with both timestamps; their order does not matter because
     * getMissingMessages takes their minimum and maximum.
     */
    public static void updateThread(Context ctx, ThreadInfo threadInfo, long mostRecentExisting, long mostRecentNew)
    {
        Intent msgpoll = new Intent(ctx,MessagePollingService.class);
        msgpoll.setAction(Action.ReplaceMissing);
        msgpoll.putExtra(Argument.ThreadInfo,threadInfo);
        msgpoll.putExtra(Argument.UpperBoundTime,mostRecentNew);
        msgpoll.putExtra(Argument.LowerBoundTime, mostRecentExisting);
        ctx.startService(msgpoll);
    }
    /**
     * Queues a PollThread request that carries only the lower bound.
     */
    public static void updateThread(Context ctx, ThreadInfo threadInfo, long mostRecentExisting)
    {
        Intent msgpoll = new Intent(ctx,MessagePollingService.class);
        msgpoll.setAction(Action.PollThread);
        msgpoll.putExtra(Argument.ThreadInfo,threadInfo);
        msgpoll.putExtra(Argument.LowerBoundTime, mostRecentExisting);
        ctx.startService(msgpoll);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (Action.PollThread.equals(action))
        {
            // A missing long or int extra arrives as 0 and a missing ThreadInfo as null, and each
            // fetch method does nothing when the thread is null.
            getThreadMessages((ThreadInfo) intent.getParcelableExtra(Argument.ThreadInfo),intent.getLongExtra(Argument.LowerBoundTime,0));
        }
        else if (Action.ReplaceMissing.equals(action))
        {
            getMissingMessages((ThreadInfo)intent.getParcelableExtra(Argument.ThreadInfo), intent.getLongExtra(Argument.UpperBoundTime,0),intent.getLongExtra(Argument.LowerBoundTime,0));
        }
        else if (Action.FetchBatch.equals(action))
        {
            getThreadMessages((ThreadInfo)intent.getParcelableExtra(Argument.ThreadInfo), intent.getLongExtra(Argument.UpperBoundTime,0),intent.getIntExtra(Argument.Count,0));
        }
    }
    /**
     * Both bounds go through min and max, so callers may pass them in either order, e.g. 5000 and
     * 2000 become lowTime 2.0 and highTime 5.0.
     */
    void getMissingMessages(ThreadInfo ti, long mostRecentExisting, long mostRecentNew){
        if (ti!=null){
            double highTime = (double)Math.max(mostRecentExisting,mostRecentNew)/1000;
            double lowTime = (double)Math.min(mostRecentExisting,mostRecentNew)/1000;
            getApi().getThreadMessages(ti,lowTime,highTime,new MessageWriter(getSmugApplication()));
        }
    }
    void getThreadMessages(ThreadInfo ti, long mostRecentNew){
        if (ti!=null){
            getApi().getThreadMessages(ti, mostRecentNew, new MessageWriter(getSmugApplication()));
        }
    }
    void getThreadMessages(ThreadInfo ti, long mostRecentNew, int maxTest){
        if (ti!=null){
            getApi().getThreadMessages(ti, 0.0, mostRecentNew, maxTest, new MessageWriter(getSmugApplication()));
        }
    }
    /**
     * Consumer that persists each delivered message; both writers are taken from the application's
     * spool once, at construction, and reused for every message.
     */
    static class MessageWriter extends InfoConsumer<MessageInfo> {
        final WriteProxy<MessageInfo,String> messageWriter;
        final WriteProxy<AttachmentInfo,Integer> mediaWriter;
        final Context context;

        public MessageWriter(SmugApplication app)
        {
            messageWriter = app.getDbSpool().getMessageWriter();
            mediaWriter = app.getDbSpool().getPhotoWriter();
            context = app;
        }
        @Override
        public void consume(final MessageInfo minfo) {
            if (minfo !=null){
                // The database work runs later as a spool task, so consume returns before anything
                // is stored, and minfo is captured as final for that task.
                SmugApplication.getInstance().getDbSpool().enqueue(new DbSpool.DbTask() {
                    @Override
                    public void executeDbTask(DbHelper dbo) {
                        try{
                            if (minfo.getPhotoCollection()!=null && !minfo.getPhotoCollection().isEmpty())
                            {
                                // The loop runs over a copy, so it does not see later changes to
                                // the message's photo collection.
                                List<AttachmentInfo> att = new ArrayList<AttachmentInfo>(minfo.getPhotoCollection());
                                for (AttachmentInfo anAtt : att){
                                    // An attachment counts as already stored only if its thread,
                                    // photo and message ids all match, so the same photo in
                                    // another message is saved again.
                                    List<AttachmentInfo> attachquery = dbo.getPhotoDao().query(dbo.getPhotoDao().queryBuilder().where().
                                            eq("thread_id",anAtt.getThreadId()).and().eq("photo_id",anAtt.getRemoteResourceId()).and()
                                            .eq("message_id",anAtt.getMessageId()).prepare());
                                    if (attachquery.size()==0||attachquery==null){
                                        mediaWriter.save(anAtt);
                                    }
                                }
                            }
                            // The lookup is by _id, and with the limit of one it returns at most
                            // one row.
                            List<MessageInfo> mi = dbo.getMessageDao().query(dbo.getMessageDao().queryBuilder().orderBy("sent_ts",false).limit(1l).where()
                                    .eq("_id",minfo.getId()).prepare());
                            if (mi.size()==0||mi==null){
                                messageWriter.save(minfo);
                            }
                            // A system message also triggers a reload of its whole thread, whether
                            // or not the message was new.
                            if(MessageInfo.MessageType.SYSTEM.equals(minfo.getMessageType())){
                                ThreadFetchingService.loadThread(context,minfo.getThreadId());
                            }
                        }
                        catch (SQLException e){}

                    }
                });
            }
        }
    }
}
