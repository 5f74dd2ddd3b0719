package com.evdavex.smugchat.gcm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.mailman.SmugIntentService;
import com.evdavex.smugchat.net.BitmapDownloader;
import com.evdavex.smugchat.net.FileCache;
import com.evdavex.smugchat.net.OnFileLoadedListener;
import com.evdavex.smugchat.ui.activity.PopUpActivity;
import com.evdavex.smugchat.ui.activity.SplashActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Intent Service used by the SmugChat Application to post Notifications using a new
 * background thread.
 *
 */
public class NotificationService extends SmugIntentService
{
    public NotificationService()
    {
        super( "SmugIntentService" );
    }

    /**
     * Cancel a current notification using the provided Notification Identifier (think threadID)
     *
     * @param context Calling context. Used for the NotificationManager.
     * @param id ID of the Notification to cancel
     *
     * @see android.app.NotificationManager
     */
    public static void cancelNotification( Context context, int id )
    {
        // To remove a message notification, pass the id that onSuccess derives from the thread id.
        NotificationManager manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
        manager.cancel( id );
    }

    /**
     * Schedule a Notification based on the Message and relative data.
     *
     * @param ctx Context used to schedule the service.
     * @param message Message that needs to be put in the notification
     * @param sender User who sent the above message, used in conjunction with the sender's DisplayName,
     *               as well as for the Notification icon.
     * @param thread Thread the message belongs to
     */
    public static void showMessageNotification( Context ctx, MessageInfo message, UserInfo sender, ThreadInfo thread, ArrayList<AttachmentInfo> media )
    {
        // The service is fired by an alarm through a PendingIntent rather than started directly.
        Intent intent = new Intent( ctx, NotificationService.class );
        intent.setAction( Action.MessageNotification );

        intent.putExtra( Argument.MessageInfo, message );
        intent.putExtra( Argument.UserInfo, sender );
        intent.putExtra( Argument.ThreadInfo, thread );
        if( media != null && !media.isEmpty() )
            intent.putExtra( Argument.MediaList, media );
        // The request code is the thread id's hash, and FLAG_UPDATE_CURRENT is set. A second
        // message for the same thread, arriving before the alarm fires, replaces the pending
        // extras instead of adding a second request.
        PendingIntent wakeUp = PendingIntent.getService( ctx, message.getThreadId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT );

        AlarmManager alarm = (AlarmManager) ctx.getSystemService( Context.ALARM_SERVICE );
        // RTC_WAKEUP at the current time fires at once and can wake the device.
        alarm.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), wakeUp );
    }


    /**
     * Just in case the Bitmap fails to load, send the notification request again.
     *
     * @param app Context used to restart the service.
     * @param message Message that needs to be put in the notification
     * @param sender User who sent the above message, used in conjunction with the sender's DisplayName
     */
    static void onFailed( Context app, MessageInfo message, ThreadInfo thread, UserInfo sender, ArrayList<AttachmentInfo> mediaList )
    {
        Intent retry = new Intent( app, NotificationService.class );
        retry.setAction( Action.MessageNotification );
        retry.putExtra( Argument.MessageInfo, message );
        retry.putExtra( Argument.ThreadInfo, thread );
        retry.putExtra( Argument.UserInfo, sender );
        retry.putExtra( Argument.MediaList, mediaList );
        app.startService( retry );
    }

    /**
     * Bitmap has been loaded, build and display the Notification.
     *
     * @param app Application used to get system services
     * @param message Message that needs to be put in the notification
     * @param sender User who sent the above message, used in conjunction with the sender's DisplayName
     * @param bitmap Scaled down image of the user's header picture. Used for the display in the
     *               notification tray.
     */
    static void onSuccess( SmugApplication app, MessageInfo message, ThreadInfo thread, UserInfo sender, ArrayList<AttachmentInfo> mediaList, Bitmap bitmap )
    {
        // Pads to at least 200 characters and then trims, so the net effect is a trim and longer
        // bodies are kept whole. "Hi" becomes "Hi" plus 198 spaces, then "Hi". A null body becomes
        // "null".
        String ticker = String.format( "%-200s", message.getBody() ).trim();

        // Sound plays when the "sound" preference is true or unset.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder( app )
                        .setSmallIcon( R.drawable.notification )
                        .setContentTitle( sender.getLongName() )
                        .setSound( SmugApplication.getInstance().getApplicationPreferences().getBoolean( "sound", true ) ? Uri.parse( "android.resource://" + app.getPackageName() + "/" + R.raw.message ) : null )
                        .setStyle( new NotificationCompat.BigTextStyle().bigText( ticker) )
                        .setContentText( ticker );
        // Falls back to the bundled contact icon when the sender's picture did not decode.
        if( bitmap != null )
            builder.setLargeIcon( bitmap );
        else
            builder.setLargeIcon( BitmapFactory.decodeResource( app.getResources(), R.drawable.contact_chat_icon ) );
        Intent intent = SplashActivity.getSplashConvoIntent( app, thread );
        // FLAG_ONE_SHOT lets this tap intent be used only once. Its request code is the thread's
        // hash code.
        PendingIntent contentIntent = PendingIntent.getActivity( app, thread.hashCode(), intent,
                                                                 PendingIntent.FLAG_UPDATE_CURRENT |
                                                                 PendingIntent.FLAG_ONE_SHOT );
        builder.setContentIntent( contentIntent ); // Display on click
        Notification notification = builder.build();
        // Auto-cancel removes the entry from the tray once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Skipped while ThreadActivity is running. In that case the local broadcast below
        // announces the message instead.
        if( !SmugApplication.isActivityRunning( app, ThreadActivity.class.getCanonicalName() ) )
        {
            NotificationManager notificationManager = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );

            // Numeric thread ids are used as the id directly, and others use their hash code, e.g.
            // "42" gives 42. Each thread has one tray entry, which newer messages replace.
            notificationManager.notify( TextUtils.isDigitsOnly( message.getThreadId() ) ? Integer.parseInt(message.getThreadId()) :  message.getThreadId().hashCode(), notification );
        }
        // A popup is shown when PopUpActivity is already running or the app is not running,
        // provided the "popups" preference is true or unset.
        if( ( SmugApplication.isActivityRunning( app, PopUpActivity.class.getCanonicalName() ) || !SmugApplication.isApplicationRunning( app ) ) && app.getBooleanPreference( "popups", true ) )
        {
            showPopup( app, message, thread, sender, mediaList );
        }

        if( SmugApplication.isActivityRunning( app, ThreadActivity.class.getCanonicalName() ) )
        {
            Intent toast = new Intent( "com.evdavex.smugchat.NewMessageToast" );
            toast.putExtra( "Thread", thread );
            toast.putExtra( "Sender", sender.getFirstName() );
            LocalBroadcastManager.getInstance( app.getApplicationContext() ).sendBroadcast( toast );
        }

    }

    /**
     * Display a PopUp with the provided information.
     * @param context Calling context
     * @param message Info needed to display the popup effectively.
     */
    static void showPopup( Context context, MessageInfo message, ThreadInfo thread, UserInfo sender, ArrayList<AttachmentInfo> mediaList )
    {
        Intent popupIntent = new Intent( context, PopUpActivity.class );
        popupIntent.putExtra( "Arg.MessageInfo", message );
        popupIntent.putExtra( "Arg.ThreadInfo", thread );
        popupIntent.putExtra( "Arg.UserInfo", sender );
        popupIntent.putExtra( "Arg.MessageInfo.AttachmentInfo", mediaList );
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP brings an
        // existing PopUpActivity to the top instead of stacking another.
        popupIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        context.startActivity( popupIntent );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Any action other than MessageNotification is ignored.
        final String action = intent.getAction();

        if( Action.MessageNotification.equals( action ) )
        {
            MessageInfo msg = intent.getParcelableExtra( Argument.MessageInfo );
            UserInfo sender = intent.getParcelableExtra( Argument.UserInfo );
            ThreadInfo thread = intent.getParcelableExtra( Argument.ThreadInfo );

            // Null when the sender left out the media list.
            ArrayList<AttachmentInfo> mediaList = intent.getParcelableArrayListExtra( Argument.MediaList );
            doMessageNotification( msg, sender, thread, mediaList );
        }
    }


    void doMessageNotification( final MessageInfo message, final UserInfo sender, final ThreadInfo thread, final ArrayList<AttachmentInfo> mediaList )
    {
        final SmugApplication app = getSmugApplication();

        try
        {
            FileCache cache = app.getFileCache();
            // The sender icon is fetched through the file cache and decoded at 200x200 for the
            // large icon. A decode error goes through error(), which re-queues the same request.
            cache.downloadFile( app, new URL( sender.getIconUrl() ), new OnFileLoadedListener()
            {
                @Override
                public void onFileLoaded( File f )
                {
                    try
                    {
                        onSuccess( app, message, thread, sender, mediaList,
                                   BitmapDownloader.createBitmapFromFile( f.getCanonicalPath(), 200, 200 ) );
                    } catch( IOException e )
                    {
                        e.printStackTrace();
                        error();
                    }
                }

                @Override
                public void error()
                {
                    onSuccess( app, message, thread, sender, mediaList, null );
                }
            } );
        }
        catch( MalformedURLException e )
        {
            // A sender without a usable icon URL gets the notification with the bundled icon.
            e.printStackTrace();
            onSuccess( app, message, thread, sender, mediaList, null );
        }

        getSmugApplication().getPicasso()
                .load( sender.getIconUrl() )
                .resize( 200, 200 )
                .fetch();
    }


    /**
     * Only a failed load has an effect. It restarts this service with the same extras, as onFailed
     * does.
     */
    private static class BitmapTarget implements Target
    {
        final SmugApplication app;
        final UserInfo sender;
        final MessageInfo message;
        final ThreadInfo thread;
        final ArrayList<AttachmentInfo> mediaList;

        public BitmapTarget( SmugApplication app, UserInfo sender, MessageInfo message, ThreadInfo thread, ArrayList<AttachmentInfo> mediaList )
        {
            this.app = app;
            this.sender = sender;
            this.message = message;
            this.thread = thread;
            this.mediaList = mediaList;
        }

        @Override
        public void onBitmapLoaded( Bitmap bitmap, Picasso.LoadedFrom loadedFrom )
        {
        }

        @Override
        public void onBitmapFailed( Drawable drawable )
        {
            Intent retry = new Intent( app, NotificationService.class );
            retry.setAction( Action.MessageNotification );
            retry.putExtra( Argument.MessageInfo, message );
            retry.putExtra( Argument.ThreadInfo, thread );
            retry.putExtra( Argument.UserInfo, sender );
            retry.putExtra( Argument.MediaList, mediaList );
            app.startService( retry );
        }

        @Override
        public void onPrepareLoad( Drawable drawable )
        {
        }
    }

    //region Intent Enums
    public interface Argument
    {
        String MessageInfo = "Notification.MessageInfo";
        String UserInfo = "Notification.UserInfo";
        String ThreadInfo = "Notification.ThreadInfo";
        String MediaList = "Notification.List.AttachmentInfo";
    }

    public interface Action
    {
        String MessageNotification = "Notify.MessageReceived";
    }
    //endregion

}
