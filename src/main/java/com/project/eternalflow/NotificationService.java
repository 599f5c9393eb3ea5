/*
 * Keeps playback visible as an ongoing notification with play and reset buttons and puts the
 * service in the foreground. A start intent with the STARTFOREGROUND action builds the
 * notification and calls startForeground. Taps on its buttons come back as service intents, which
 * onStartCommand relays to the activity as EventBus messages. The activity applies the change to
 * the engine and calls handleCommand through the local binder, which redraws the notification for
 * the new state or removes it. onCreate creates the channel on API 26 and later before any
 * notification is posted.
 */
package com.project.eternalflow;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;

public class NotificationService extends IntentService {
    /**
     * Returned from every bind; the activity casts it to LocalBinder to reach this instance
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private final String LOG_TAG = "NotificationService";
    /**
     * Used both when creating the channel and when building each notification; on API 26+ the two
     * must match for the notification to post.
     */
    private static String CHANNEL_ID = "EF Dub channel";
    Notification status;
    private NotificationChannel mChannel;
    /**
     * The same ID is used for startForeground and for later notify calls, so each update replaces
     * the foreground notification instead of adding a second one.
     */
    private int NOTIFICATION_ID = 118;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mChannel = new NotificationChannel(CHANNEL_ID, "EF Dub", NotificationManager.IMPORTANCE_LOW);
            // A null sound keeps the channel silent; setSilent on the builder covers the
            // notification itself.
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    public class LocalBinder extends Binder {
        NotificationService getService() {
            // Return this instance of NotificationService so clients can call public methods
            return NotificationService.this;
        }
    }

    @Override
    public void onDestroy() {
        // Removes the notification along with the foreground state when the activity stops the
        // service.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A null intent or the start action shows the notification in the foreground; any other
        // action is a button tap or a stop request.
        if (intent != null && !intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {

            if (intent.getAction().equals(Constants.ACTION.PLAY_ACTION)) {
                // Presses are not acted on here. The activity decides, then calls handleCommand to
                // redraw.
                broadcastAction(Constants.ACTION.PLAY_ACTION);
            } else if (intent.getAction().equals(Constants.ACTION.RESET_ACTION)) {
                broadcastAction(Constants.ACTION.RESET_ACTION);
            } else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
                // Leaves the foreground and removes the notification, then ends the service.
                stopForeground(true);
                stopSelf();
            }

        } else {
            showNotification(Constants.ACTION.STARTFOREGROUND_ACTION);
        }
        // The system does not restart the service if its process is killed.
        return START_NOT_STICKY;
    }

    private void showNotification(String command) {

        // A new notification is built on every call; the command only chooses the play button's
        // icon and the status text.
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.status_bar);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification body brings up the main screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent intentPlay = new Intent(this, NotificationService.class);
        intentPlay.setAction(Constants.ACTION.PLAY_ACTION);
        // The play and reset pending intents share request code 0 but differ by action, so the
        // system keeps them as separate intents.
        PendingIntent pIntentPlay = PendingIntent.getService(this, 0, intentPlay, PendingIntent.FLAG_IMMUTABLE);

        Intent intentReset = new Intent(this, NotificationService.class);
        intentReset.setAction(Constants.ACTION.RESET_ACTION);
        PendingIntent pIntentReset = PendingIntent.getService(this, 0, intentReset, PendingIntent.FLAG_IMMUTABLE);

        // Buttons on custom view
        notificationView.setOnClickPendingIntent(R.id.status_bar_play, pIntentPlay);
        notificationView.setOnClickPendingIntent(R.id.status_bar_reset, pIntentReset);

        // Only the pause command shows the play icon. The start command, the reset command and
        // anything else show the playing look.
        if (Constants.SCOMMAND.PLAY_ACTION.equals(command)){
            notificationView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause);
            notificationView.setTextViewText(R.id.status_bar_artist_name, "EF is playing");
        } else if (Constants.SCOMMAND.PAUSE_ACTION.equals(command)){
            notificationView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play);
            notificationView.setTextViewText(R.id.status_bar_artist_name, "EF is paused");
        } else {
            notificationView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause);
            notificationView.setTextViewText(R.id.status_bar_artist_name, "EF is playing");
        }

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        mBuilder.setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(pendingIntent)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true);
        // On API 31+ the custom view gets system decoration and the notification is shown at once
        // rather than deferred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            mBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        // The custom view with its own buttons is used from API 24. Older versions get plain text
        // and standard action buttons pointing at the same pending intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setCustomContentView(notificationView);
        } else {
            if (Constants.SCOMMAND.PLAY_ACTION.equals(command) || Constants.ACTION.STARTFOREGROUND_ACTION.equals(command)) {
                mBuilder.setContentText("EF is playing");
                mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_pause, "Pause", pIntentPlay).build());
                mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_reset, "Reset", pIntentReset).build());
            } else if (Constants.SCOMMAND.PAUSE_ACTION.equals(command)) {
                mBuilder.setContentText("EF is paused");
                mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_play, "Play", pIntentPlay).build());
                mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_reset, "Reset", pIntentReset).build());
            } else if (Constants.SCOMMAND.RESET_ACTION.equals(command)) {
                mBuilder.setContentText("EF is playing");
                mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_pause, "Pause", pIntentPlay).build());
                mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_reset, "Reset", pIntentReset).build());
            }
        }


        status = mBuilder.build();
        status.flags = Notification.FLAG_ONGOING_EVENT; // Means that user can't delete it


        // Only the start command enters the foreground; every later redraw goes through notify
        // with the same ID.
        if (Constants.ACTION.STARTFOREGROUND_ACTION.equals(command)) {
            startForeground(NOTIFICATION_ID, status);
        } else {
            mNotifyMgr.notify(NOTIFICATION_ID, status);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Log.i(LOG_TAG, "Handle clicked " + intent.getAction());
        }
    }

    public void broadcastAction(String command) {
        // Posted to the default bus, which the activity joins in onStart; if no subscriber is
        // registered, nothing acts on the message.
        EventBus.getDefault().post(new MessageEvent(command));
    }

    public void handleCommand(String command) {
        // The stop command removes the notification and the foreground state but leaves the
        // service running; every other command redraws the notification.
        if (Constants.SCOMMAND.STOPFOREGROUND_ACTION.equals(command)) {
            stopForeground(true);
        } else {
            showNotification(command);
        }
    }

}
