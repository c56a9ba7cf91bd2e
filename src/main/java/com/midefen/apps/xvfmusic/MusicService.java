/*
 * Runs music playback as a foreground service that owns one MediaPlayer, a media session and a
 * persistent media-style notification. A bound activity gets the instance through LocalBinder and
 * drives it with loadsong or loadsonguri, play, stop and the position methods. onCreate sets
 * context, builds the notification and opens the session before any of that. Notification buttons
 * and media keys are turned into package-restricted broadcasts named by buildIntent, as is track
 * completion in loadsong, so whoever receives those broadcasts decides what each command does. The
 * playing flag is kept by hand and drives the notification icons and releasemp.
 */
package com.midefen.apps.xvfmusic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

public class MusicService extends Service {
    /**
     * Handed to every binding client; same-process clients cast it to LocalBinder to reach this
     * instance.
     */
    final IBinder localBinder = new LocalBinder();
    MediaPlayer mplayer;
    /**
     * Set by play and cleared by stop and onDestroy rather than read from MediaPlayer, so it
     * reflects only calls made through this class.
     */
    boolean isPlaying = false;
    /**
     * Kept as fields because updateNotificatonIcons rebuilds the Stop and Pause actions with these
     * same intents.
     */
    PendingIntent pauseintent, stopintent;
    MediaSessionCompat mediaSessionCompat;
    NotificationCompat.Builder NotificationBuilder;
    /**
     * Application context, assigned in onCreate before createNotification, which needs it for the
     * broadcast PendingIntents.
     */
    Context context;

    /**
     * Maps hardware and headset media keys onto the same broadcasts the notification uses; keys
     * arrive through the session set up in onCreate and through onStartCommand.
     */
    final MediaSessionCompat.Callback mediaSessionCompatCallBack = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String intentAction = mediaButtonEvent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event;
                // Below Android 13 the untyped getParcelableExtra is used, since the class-typed
                // overload only exists from that level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                else
                    event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);

                // An intent without a KeyEvent is left to the default handling.
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                int action = event.getAction();
                // Only the key-down half is acted on, so one press and release yields one
                // broadcast; ACTION_UP falls through to super.
                if (action == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        // Play, pause and play-pause keys all send the same pause command, with no
                        // distinction between them.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            //Handle Play and Pause Here
                            sendBroadcast(buildIntent("pause"));
                            break;
                        // Next and previous keys do not send next or prev; they send p30s and
                        // m30s, the same commands as the notification's my_right and my_left
                        // actions.
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            sendBroadcast(buildIntent("p30s"));
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            sendBroadcast(buildIntent("m30s"));
                            break;
                        // Returning false reports any other key as unhandled.
                        default:
                            return false;
                    }
                    return true;
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Hands the start intent to the media session so media-button intents delivered to the
        // service reach the callback above; START_STICKY asks the system to recreate the service
        // if it is killed.
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        return START_STICKY;
    }

    /**
     * Lets bound clients in the same process call this service's package-private methods directly.
     */
    class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    int getDurationInt() {
        // Without a loaded player these getters return 666 instead of throwing, so callers receive
        // that value rather than a real duration or position.
        if (mplayer == null) return 666;
        return mplayer.getDuration();
    }

    /**
     * The argument is formatted without using the player, but the check still returns the string
     * 666 when none is loaded.
     */
    String getDurationTime(Integer i) {
        if (mplayer == null) return "666";
        return msecstotime(i);
    }

    /**
     * Formats milliseconds as [h:]mm:ss by peeling off whole hours, then minutes, then padding.
     * Example 3725000: sec 3725, h "1:", sec 125; m "2:" padded to "02:", sec 5; the seconds check
     * appends "0", giving "1:02:05". 7000 keeps the default "00:" and gives "00:07".
     */
    String msecstotime(int msec) {
        int sec = msec / 1000;
        String h = "";
        String m = "00:";
        String s;
        if (sec >= 3600) {
            h = sec / 3600 + ":";
            sec -= sec / 3600 * 3600;
        }
        if (sec >= 60) {
            m = sec / 60 + ":";
            // A one-digit minute string such as "5:" has length 2 and gets a leading zero; minutes
            // never exceed 59 here because hours were removed first.
            if (m.length() <= 2) m = "0" + m;
            sec -= sec / 60 * 60;
        }
        // The zero for seconds under ten is appended to m, not s, which gives the same joined
        // result.
        if (sec <= 9) m = m + "0";
        s = sec+"";
        return h + m + s;
    }

    int getCurrentPosition() {
        if (mplayer == null) return 666;
        return mplayer.getCurrentPosition();
    }

    void setCurrentPosition(Integer i) {
        if (mplayer == null) return;
        mplayer.seekTo(i);
    }

    /**
     * Stops only when the flag says playing, then resets and releases the native resources;
     * nulling the field makes the getters return their fallbacks and makes play do nothing.
     */
    void releasemp () {
        if (mplayer != null) {
            if (isPlaying) mplayer.stop();
            mplayer.reset();
            mplayer.release();
            mplayer = null;
        }
    }

    boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Replaces the current player with one for uri under the service's lock; when the track ends
     * the listener calls play, starting the same track again. MediaPlayer.create returns null if
     * the source cannot be prepared, the call on null then throws, the catch prints it, and
     * mplayer stays null.
     */
    void loadsonguri ( Context c , Uri uri ) {
        try {
            synchronized(this) {
                releasemp();
                mplayer = MediaPlayer.create(c,uri);
                mplayer.setOnCompletionListener( mp -> {
                    play();
                });
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadsonguri but takes a URI string, and on completion it broadcasts next instead of
     * replaying, leaving the following track to whoever receives it.
     */
    void loadsong ( Context c , String s ) {
        try {
            synchronized( this ){
                releasemp();
                mplayer = MediaPlayer.create(c,Uri.parse(s));
                mplayer.setOnCompletionListener( mp -> {
                    sendBroadcast(buildIntent("next"));
                });
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from the current position, so after stop it begins at the start of the track.
     */
    void play () {
        if (mplayer != null) {
            mplayer.start();
            isPlaying = true;
        }
    }

    /**
     * Pauses and rewinds instead of calling MediaPlayer.stop, which would require prepare before
     * start could work again; the flag is cleared even when nothing is loaded.
     */
    void stop () {
        if ( mplayer  != null && isPlaying) {
            mplayer.pause();
            mplayer.seekTo(0);
        }
        isPlaying = false;
    }

    /**
     * Reads Player's static folder, count and song name fields; notifying with id 1 replaces the
     * foreground notification posted by createNotification.
     */
    void updateNotificaton() {
        if ( NotificationBuilder != null ) {
            NotificationBuilder.setContentTitle(Player.folderstring + " - " + Player.count);
            NotificationBuilder.setContentText(Player.songnamestring);
            NotificationManagerCompat.from(this).notify(1,NotificationBuilder.build());
        }
    }

    void updateNotificatonIcons() {
        if ( NotificationBuilder != null ) {
            // Indexes 2 and 5 are the Stop and Pause actions by their order in createNotification,
            // so reordering or inserting actions there means changing these indexes too. When not
            // playing, both show the play icon.
            NotificationBuilder.mActions.set(2, new NotificationCompat.Action((isPlaying ? R.drawable.my_media_stop : R.drawable.my_media_play), "Stop", stopintent));
            NotificationBuilder.mActions.set(5, new NotificationCompat.Action((isPlaying ? R.drawable.my_media_pause : R.drawable.my_media_play), "Pause", pauseintent));
            NotificationManagerCompat.from(context).notify(1, NotificationBuilder.build());
        }
    }

    void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id xvfplayer must match the channel id given to NotificationCompat.Builder in
            // createNotification.
            NotificationChannel channel = new NotificationChannel("xvfplayer", getString(R.string.channel_name), importance);
            channel.setDescription(getString(R.string.channel_description));
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds a broadcast whose action is MyXVFPlayer- plus the command, e.g. "next" gives
     * MyXVFPlayer-next; setPackage limits delivery to this app's receivers.
     */
    Intent buildIntent(String what) {
        return new Intent("MyXVFPlayer-" + what).setPackage("com.midefen.apps.xvfmusic");
    }

    void createNotification() {
        createNotificationChannel();

        // All these PendingIntents share request code 0 but differ in action, so the system keeps
        // them as separate intents instead of reusing one.
        stopintent = PendingIntent.getBroadcast(context, 0, buildIntent("stop"), PendingIntent.FLAG_IMMUTABLE);
        pauseintent = PendingIntent.getBroadcast(context, 0, buildIntent("pause"), PendingIntent.FLAG_IMMUTABLE);

        PendingIntent previntent = PendingIntent.getBroadcast(context, 0, buildIntent("prev"), PendingIntent.FLAG_IMMUTABLE );
        PendingIntent nextintent = PendingIntent.getBroadcast(context, 0, buildIntent("next"), PendingIntent.FLAG_IMMUTABLE );
        PendingIntent quitintent = PendingIntent.getBroadcast(context, 0, buildIntent("quit"), PendingIntent.FLAG_IMMUTABLE );

        PendingIntent p30sintent = PendingIntent.getBroadcast(context, 0, buildIntent("p30s"), PendingIntent.FLAG_IMMUTABLE );
        PendingIntent m30sintent = PendingIntent.getBroadcast(context, 0, buildIntent("m30s"), PendingIntent.FLAG_IMMUTABLE );

        // Tapping the notification brings the Player activity forward, reusing an existing
        // instance instead of stacking a new one.
        Intent frontintent = new Intent(this, Player.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Action order fixes the indexes: 0 Prev, 1 m30s, 2 Stop, 3 p30s, 4 Next, 5 Pause, 6 Quit.
        // The compact view shows Pause and Quit, and swiping the notification away sends quit.
        NotificationBuilder = new NotificationCompat.Builder(this, "xvfplayer")
                .setContentIntent(PendingIntent.getActivity(this,10,frontintent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.my_media_prev, "Prev", previntent)
                .addAction(R.drawable.my_left, "m30s", m30sintent )
                .addAction(isPlaying?R.drawable.my_media_stop:R.drawable.my_media_play, "Stop", stopintent)
                .addAction(R.drawable.my_right, "p30s", p30sintent )
                .addAction(R.drawable.my_media_next, "Next", nextintent)
                .addAction(isPlaying?R.drawable.my_media_pause:R.drawable.my_media_play, "Pause", pauseintent)
                .addAction(R.drawable.my_quit, "Quit", quitintent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(5,6))
                .setSmallIcon(R.drawable.tocadiscos)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDeleteIntent(quitintent)
                .setSilent(true);

        // On Android 13 and later the media-playback foreground type is declared; id 1 is the one
        // every later notify reuses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) startForeground(1, NotificationBuilder.build());
        else startForeground(1, NotificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK );
        updateNotificaton();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before createNotification, whose PendingIntents use context.
        context = getApplicationContext();

        createNotification();

        // Created after the notification; the callback handles media keys, and the advertised
        // actions tell controllers which buttons apply.
        mediaSessionCompat = new MediaSessionCompat(this, "MEDIA");
        mediaSessionCompat.setCallback(mediaSessionCompatCallBack);
        PlaybackStateCompat.Builder mStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

        mediaSessionCompat.setPlaybackState(mStateBuilder.build());
        mediaSessionCompat.setActive(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player, then the session; any exception from releasing the session is
        // ignored so the notification is still removed.
        releasemp();
        isPlaying = false;
        try {
            mediaSessionCompat.release();
        } catch (Exception e) {}
        // STOP_FOREGROUND_REMOVE exists from Android 7; older versions use the boolean overload,
        // and both remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(Service.STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        stopSelf();
    }
}
