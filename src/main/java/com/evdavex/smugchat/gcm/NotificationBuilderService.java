/*
 * Makes sure a chat message has its sender's UserInfo and its ThreadInfo before handing it to
 * NotificationService.showMessageNotification. queueNotificationForBuilding starts the chain with
 * a BuildMessage intent. onHandleIntent then either shows the notification at once or looks up
 * what is missing. Database lookups run as a DbSpool task, and API lookups run through
 * InfoConsumer callbacks. Each outcome re-starts this service with a new intent, so all state
 * between passes travels in intent extras, including a retry count that defaults to MAX_RETRY. On
 * the API path the thread is always fetched before the sender, and results are saved to the
 * database before the next pass.
 */
package com.evdavex.smugchat.gcm;

import android.content.Context;
import android.content.Intent;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.evdavex.smugchat.mailman.SmugIntentService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * IntentService intended to create notifications for the messages provided.
 *
 * If the UserInfo and ThreadInfo were provided with the intent, we won't have to load them…
 * otherwise, we might need to get them from the DB or the API.
 */
public class NotificationBuilderService extends SmugIntentService
{
    /**
     * Retry budget used whenever an intent carries no RetryCount extra, so a fresh chain starts at
     * 3.
     */
    private static final int MAX_RETRY = 3;

    public NotificationBuilderService()
    {
        super( "NotificationBuilderService" );
    }

    /** Send proper intent arguments to let the builder know
     * what the message and its attachments are.
     *
     * @param ctx Context
     * @param message The message to parse
     */
    public static void queueNotificationForBuilding( Context ctx, MessageInfo message )
    {
        Intent builder = new Intent( ctx, NotificationBuilderService.class );
        builder.setAction( Action.BuildMessage );
        builder.putExtra( Argument.MessageInfo, message );
        // Photos travel only when there are some; with none, onHandleIntent keeps an empty list
        // and fillInFromDatabase loads them from the photo table.
        if( message.getPhotoCollection() != null && !message.getPhotoCollection().isEmpty() )
        {
            builder.putParcelableArrayListExtra( Argument.MediaInfoList, new ArrayList<>(
                    message.getPhotoCollection() ) );
        }
        // The last argument is an integer taken from the message id's hashCode.
        sendWakeupIntent( ctx, builder, message.getId().hashCode() );
    }

    /** Get the UserInfo and ThreadInfo for the message from the DB or API,
     * then build the notification from that
     * @param intent
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        // An intent without an action becomes "", which matches neither action below, so such an
        // intent does nothing.
        String action;
        if( intent.getAction() != null )
            action = intent.getAction();
        else
            action = "";

        MessageInfo mess = null;
        UserInfo sender = null;
        ThreadInfo convo = null;
        // Starts empty rather than null, so later isEmpty checks are safe when no media extra was
        // sent.
        ArrayList<AttachmentInfo> mediaList = new ArrayList<>();
        if( intent.hasExtra( Argument.MessageInfo ) )
            mess = intent.getParcelableExtra( Argument.MessageInfo );
        // Without a message there is nothing to build, so every other extra is ignored.
        if( mess != null )
        {
            if( intent.hasExtra( Argument.UserInfo ) )
                sender = intent.getParcelableExtra( Argument.UserInfo );
            if( intent.hasExtra( Argument.ThreadInfo ) )
                convo = intent.getParcelableExtra( Argument.ThreadInfo );
            if( intent.hasExtra( Argument.MediaInfoList ) )
                mediaList = intent.getParcelableArrayListExtra( Argument.MediaInfoList );
            if( Action.BuildMessage.equals( action ) )
            {
                // The database is tried first; only fillInFromDatabase moves the chain onto the
                // API path.
                if( sender == null || convo == null )
                    fillInFromDatabase( mess, sender, convo, mediaList, intent.getIntExtra( Argument.RetryCount,
                                                                                            MAX_RETRY ) );
                else
                    NotificationService.showMessageNotification( this, mess, sender, convo, mediaList );
            }
            else if( Action.BuildMessageFromAPI.equals( action ) )
            {
                // The thread is fetched before the user, because the thread's user list may
                // already contain the sender and save a second API call.
                if( convo == null || sender == null )
                {
                    // A missing count means a fresh chain, so MAX_RETRY applies.
                    int retries = intent.getIntExtra( Argument.RetryCount,
                                                MAX_RETRY );
                    if( convo == null )
                        getThreadFromApi( mess, sender, mediaList, retries );
                    else
                        getUserFromApi( mess, convo, mediaList, retries );
                }
                else
                    NotificationService.showMessageNotification( this, mess, sender, convo, mediaList );
            }
        }
    }


    /** Get the user info from the API
     * @param mess The target message
     * @param convo The thread, as gotten from the app
     */
    void getUserFromApi( final MessageInfo mess, final ThreadInfo convo, final ArrayList<AttachmentInfo> mediaList, final int retries )
    {
        final SmugApplication app = getSmugApplication();
        // No value is returned; the callbacks below hand the result back by starting this service
        // again on the API path.
        getApi().getUserInfo( mess.getSenderId(), new InfoConsumer<UserInfo>()
        {
            @Override
            public void consume( UserInfo info )
            {
                // Only a real user is saved, but the intent below is sent either way; with a null
                // info the next pass still lacks a sender and calls getUserFromApi again with
                // retries unchanged.
                if( info != null ) //save new user to database
                    app.getDbSpool().getUserWriter().save( new UserInfo[]{ info } );
                Intent returnIntent = new Intent( app, NotificationBuilderService.class );
                returnIntent.setAction( Action.BuildMessageFromAPI );
                returnIntent.putExtra( Argument.MessageInfo, mess );
                returnIntent.putExtra( Argument.UserInfo, info );
                returnIntent.putExtra( Argument.ThreadInfo, convo );
                // A reply, even a null one, keeps the count as it is; only the error path lowers
                // it.
                returnIntent.putExtra( Argument.RetryCount, retries );
                if( mediaList != null && !mediaList.isEmpty() )
                    returnIntent.putExtra( Argument.MediaInfoList, mediaList );
                app.startService( returnIntent );
            }

            @Override
            public void error( String code, String message )
            {
                super.error( code, message );
                Intent returnIntent = new Intent( app, NotificationBuilderService.class );
                returnIntent.setAction( Action.BuildMessageFromAPI );
                returnIntent.putExtra( Argument.MessageInfo, mess );
                returnIntent.putExtra( Argument.ThreadInfo, convo );
                // Each error lowers the count by one before the check below, so starting from 3
                // the intents carry 2, 1 and 0, and the pass at 0 ends the chain on its next
                // error: four API attempts in all.
                returnIntent.putExtra( Argument.RetryCount, retries - 1 );
                if( mediaList != null && !mediaList.isEmpty() )
                    returnIntent.putExtra( Argument.MediaInfoList, mediaList );
                if( retries > 0 )
                    app.startService( returnIntent );
            }
        } );
    }

    /** Get the ThreadInfo from API as the final search…
     *
     * @param mess The target message
     * @param sender A UserInfo object, as gotten from the app
     */
    void getThreadFromApi( final MessageInfo mess, final UserInfo sender, final ArrayList<AttachmentInfo> mediaList, final int retries )
    {
        final SmugApplication app = getSmugApplication();
        getApi().getThread( mess.getThreadId(), new InfoConsumer<ThreadInfo>()
        {
            // Guards deliverResults so this callback object starts at most one follow-up intent,
            // even if consume and error both fire.
            boolean alreadySent = false;

            @Override
            public void consume( ThreadInfo info )
            {
                DbSpool spool = app.getDbSpool();

                // Falls back to the sender passed in when no listed user matches.
                UserInfo aUser = sender;
                //save new thread to database
                List<UserInfo> users = info.getUsers();
                // Users are saved before the ThreadUser join rows that refer to them.
                if( users != null && !users.isEmpty() )
                {
                    spool.getUserWriter().save( users );
                    ArrayList<ThreadUser> userJoins = new ArrayList<>( users.size() );
                    for( UserInfo u : users )
                    {
                        // Null users and ids are skipped for matching; if several users share the
                        // sender id, the last one wins.
                        if( u != null && u.getId() != null && u.getId().equals( mess.getSenderId() ) )
                        {
                            aUser = u;
                        }
                        // A join row is added for every listed user, whether or not it matched.
                        userJoins.add( new ThreadUser( info, u ) );
                    }
                    spool.getThreadUserWriter().save( userJoins );
                }
                if( info.getLatestMessage() != null )
                    spool.getMessageWriter().save( new MessageInfo[]{ info.getLatestMessage() } );
                // The thread row is saved last, after its users, joins and latest message.
                spool.getThreadWriter().save( new ThreadInfo[]{ info } );

                // Passing the matched user lets the next pass find both objects and show the
                // notification without a user API call.
                deliverResults( info, mess, aUser, mediaList );
            }

            @Override
            public void error( String code, String message )
            {
                super.error( code, message );
                // A failed lookup delivers no thread, which lowers the count in deliverResults.
                deliverResults( null, mess, sender, mediaList );
            }

            void deliverResults( ThreadInfo thread, MessageInfo mess, UserInfo sender, ArrayList<AttachmentInfo> mediaList )
            {
                if( !alreadySent )
                {
                    alreadySent = true;
                    Intent deliverIntent = new Intent( app, NotificationBuilderService.class );
                    deliverIntent.setAction( Action.BuildMessageFromAPI );
                    deliverIntent.putExtra( Argument.MessageInfo, mess );
                    // Example: with retries at 2, a fetched thread keeps 2 in the intent, while a
                    // failure sends 1.
                    if( thread != null ) // Keep the retry count only if we have an actual thread
                    {
                        deliverIntent.putExtra( Argument.ThreadInfo, thread );
                        deliverIntent.putExtra( Argument.RetryCount, retries );
                    }
                    else
                        deliverIntent.putExtra( Argument.RetryCount, retries - 1 );
                    if( sender != null ) //But go ahead and take care of the user info if we have it
                        deliverIntent.putExtra( Argument.UserInfo, sender );
                    if( mediaList != null && !mediaList.isEmpty() )
                        deliverIntent.putExtra( Argument.MediaInfoList, mediaList );
                    // At 0 nothing is started, even when a thread was fetched and saved.
                    if( retries > 0 )
                        app.startService( deliverIntent );
                }
            }
        } );
    }

    /** Get the ThreadInfo from the DB, which may not be there. Otherwise, back off to the API.
     * @param message The target message
     */
    void fillInFromDatabase( final MessageInfo message, final UserInfo sender, final ThreadInfo convo, final ArrayList<AttachmentInfo> mediaList, final int retries )
    {
        final SmugApplication app = getSmugApplication();
        // The lookups run inside a DbSpool task, so this method returns before they finish.
        app.getDbSpool().enqueue( new DbSpool.DbTask()
        {
            @Override
            public void executeDbTask( DbHelper db )
            {
                // Set by each branch that starts an intent or shows the notification; if a query
                // throws SQLException it stays false and the finally block falls back to
                // retryBuilder.
                boolean intentSent = false;
                UserInfo dSender = sender;
                ThreadInfo dConvo = convo;
                ArrayList<AttachmentInfo> dMediaList = mediaList;
                try
                {
                    if( dSender == null )
                        dSender = db.getUserDao().queryForId( message.getSenderId() );
                    if( dConvo == null )
                        dConvo = db.getThreadDao().queryForId( message.getThreadId() );
                    // Photos are matched on both the message_id and thread_id columns, and only
                    // when the intent brought none.
                    if( dMediaList == null || dMediaList.isEmpty() )
                        dMediaList = new ArrayList<>( db.getPhotoDao().query(
                                db.getPhotoDao().queryBuilder().where().eq( "message_id", message.getId() ).and().eq( "thread_id", message.getThreadId() ).prepare() ) );

                    // Whatever the database did find is carried forward, so the API only fetches
                    // what is still missing.
                    if( dConvo == null || dSender == null ) //Something went wrong… something WRONG happened
                    {
                        useApiBuilder( message, dSender, dConvo, dMediaList );
                        intentSent = true;
                    }
                    else
                    {
                        deliverNotification( message, dSender, dConvo, dMediaList );
                        intentSent = true;
                    }
                }
                catch( SQLException e )
                {
                    e.printStackTrace();
                } finally
                {
                    if( !intentSent )
                    {
                        // Passes the original mediaList rather than dMediaList, and a count
                        // already lowered by one.
                        retryBuilder( message, dSender, dConvo, mediaList, retries - 1 );
                    }
                }
            }

            void useApiBuilder( MessageInfo msg, UserInfo user, ThreadInfo thread, ArrayList<AttachmentInfo> mediaList )
            {
                Intent retryIntent = new Intent( app, NotificationBuilderService.class );
                retryIntent.setAction( Action.BuildMessageFromAPI );
                retryIntent.putExtra( Argument.MessageInfo, msg );
                if( user != null )
                    retryIntent.putExtra( Argument.UserInfo, user );
                if( thread != null )
                    retryIntent.putExtra( Argument.ThreadInfo, thread );
                if( mediaList != null && !mediaList.isEmpty() )
                    retryIntent.putExtra( Argument.MediaInfoList, mediaList );
                // Uses the enclosing method's retries, so moving to the API does not lower the
                // count.
                retryIntent.putExtra( Argument.RetryCount, retries );
                app.startService( retryIntent );

            }

            void retryBuilder( MessageInfo m, UserInfo u, ThreadInfo t, ArrayList<AttachmentInfo> mediaList, int retries )
            {
                Intent retryIntent = new Intent( app, NotificationBuilderService.class );
                retryIntent.setAction( Action.BuildMessage );
                retryIntent.putExtra( Argument.MessageInfo, m );
                if( mediaList != null && !mediaList.isEmpty() )
                    retryIntent.putExtra( Argument.MediaInfoList, mediaList );
                if( u != null )
                    retryIntent.putExtra( Argument.UserInfo, u );
                if( t != null )
                    retryIntent.putExtra( Argument.ThreadInfo, t );
                // The count is lowered here as well as by the caller: called from the finally
                // block with 2 (from 3), the new intent carries 1.
                retryIntent.putExtra( Argument.RetryCount, retries - 1 );
                // With a value of 0 coming in, no intent is started and the chain ends without a
                // notification.
                if( retries > 0 )
                    app.startService( retryIntent );
            }

            void deliverNotification( MessageInfo message, UserInfo user, ThreadInfo thread, ArrayList<AttachmentInfo> mediaList )
            {
                // Uses the application context captured outside the task, not the service
                // instance.
                NotificationService.showMessageNotification( app, message, user, thread, mediaList );
            }
        } );
    }


    /**
     * Extra keys shared by every intent this service sends to itself; RetryCount is private, so
     * only this class sets the count.
     */
    public static final class Argument
    {
        public static final String MessageInfo = "NotificationBuilder.UserInfo.sender";
        public static final String UserInfo = "NotificationBuilder.MessageInfo";
        public static final String ThreadInfo = "NotificationBuilder.ThreadInfo";
        public static final String MediaInfoList = "NotificationBuilder.List.AttachmentInfo";
        private static final String RetryCount = "NotificationBuilder.int.RetryCount";

    }

    /**
     * BuildMessageFromAPI is private, so callers outside this class can only start the
     * database-first path.
     */
    public static final class Action
    {
        public static final String BuildMessage = "NotificationBuilder.BuildMessage";
        private static final String BuildMessageFromAPI = "NotificationBuilder.BuildMessageFromAPI";
    }
}
