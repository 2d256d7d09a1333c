/*
 * Plays one lullaby at a time as a started Android service and shows a low-priority notification
 * while it plays. onCreate makes the first MediaPlayer, and each start command releases it and
 * builds a new one for the song picked by MusicPlayer.currentView. The player, the countdown timer
 * and the timer flags are static, so MusicPlayer can call stopStreaming and the timer methods
 * directly; those calls need mediaPlayer to be set, which holds from onCreate until onDestroy
 * nulls it. startTimer loops the song, counts mTimeLeftInMillis down once a second, fades the
 * volume over the last 30 seconds, then pauses playback.
 */
package com.gardedex.lullabies;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Shared with the static methods below and with the UI; onDestroy sets it to null, so static
     * calls are only valid while the service exists.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Indexed by MusicPlayer.currentView, so that index must stay in the range 0 to 11.
     */
    public static int[] songs = {R.raw.lullaby_1, R.raw.lullaby_2,
            R.raw.lullaby_3, R.raw.lullaby_4, R.raw.lullaby_5,
            R.raw.lullaby_6, R.raw.lullaby_7, R.raw.lullaby_8,
            R.raw.lullaby_9, R.raw.lullaby_10, R.raw.lullaby_11,
            R.raw.lullaby_12};

    /**
     * Set true when a timer starts and cleared only when it finishes, so unlike mTimerRunning it
     * stays true after pauseTimer.
     */
    public static boolean ismTimerRunning;
    /**
     * The same id is used for notify and cancel, so each new notification replaces the last one
     * instead of stacking.
     */
    private static final int NOTIFY_ID = 1002;
    public static CountDownTimer mCountDownTimer;
    public static boolean mTimerRunning;
    /**
     * Serves both as the length for the next startTimer and as the live remaining time, so
     * starting again after a pause resumes from where the count stopped.
     */
    public static long mTimeLeftInMillis;
    private NotificationManager notifManager = null;

    //Method executes when the service is created
    @Override
    public void onCreate() {
        //Creates a MediaPlayer object
        mediaPlayer = new MediaPlayer();
        notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    //Starts playback each time the service is started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startStreaming();
        // Tells the system not to restart the service by itself if its process is killed.
        return START_NOT_STICKY;


    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used through start commands.
        return null;
    }

    public void createNotification(String title, String content) {

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only on the first notification; after that the existing
            // channel is reused.
            if (notifManager.getNotificationChannel("my_package_channel_1") == null) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        "my_package_channel_1",
                        "my_package_channel",
                        NotificationManager.IMPORTANCE_LOW
                );

                notificationChannel.enableLights(true);
                notificationChannel.setShowBadge(true);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notifManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(this, "my_package_channel_1");

            Intent main_activity_intent = new Intent(this, MainActivity.class);
            // Brings an existing MainActivity to the front and clears activities above it, instead
            // of stacking a new copy.
            main_activity_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending_intent = PendingIntent.getActivity(this, 0,
                    main_activity_intent, 0);

            builder.setContentTitle(title).setSmallIcon(R.drawable.bell_icon)
                    .setContentText(content)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pending_intent).setAutoCancel(false)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        } else {
            // Before Android O there are no channels, so the low priority is set on the
            // notification itself below.
            builder = new NotificationCompat.Builder(this);

            Intent main_activity_intent = new Intent(this, MainActivity.class);

            main_activity_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending_intent = PendingIntent.getActivity(this, 0,
                    main_activity_intent, 0);

            builder.setContentTitle(title).setSmallIcon(R.drawable.bell_icon)
                    .setContentText(content)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pending_intent).setAutoCancel(false)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPriority(Notification.PRIORITY_LOW);
        }

        Notification notification = builder.build();
        notifManager.notify(NOTIFY_ID, notification);
    }

    //Checks if mediaPlayer is playing and if so, pauses it
    public static void stopStreaming() {
        // Pausing only while playing keeps the play icon and the player state in step.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            MusicPlayer.playPause.setImageResource(R.drawable.ic_play_arrow_24dp);
        }
    }

    //Plays the currently selected song and shows the notification
    public void startStreaming() {
        //Releases the previous player, so that a second start neither leaves it playing nor leaks it
        mediaPlayer.release();
        //Creates a MediaPlayer object and sets the song to be played
        mediaPlayer = MediaPlayer.create(getApplicationContext(), songs[MusicPlayer.currentView]);

        mediaPlayer.start();
        //Takes audio focus for the music stream, so that onAudioFocusChange hears of its loss and gain
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        //Event listener to check when a song finishes playing
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                //Changes the imageButton to a play button
                MusicPlayer.playPause.setImageResource(R.drawable.ic_play_arrow_24dp);

            }
        });

        createNotification("Lullabies for Babies", "In Progress");
    }

    /**
     * Calling pauseTimer first cancels any earlier timer and restores full volume, so two
     * countdowns never drive the same player.
     */
    public static void startTimer() {
        ismTimerRunning = true;
        pauseTimer();
        mediaPlayer.setLooping(true);

        // Counts down from mTimeLeftInMillis with one tick per 1000 ms.
        mCountDownTimer = new CountDownTimer(mTimeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeftInMillis = millisUntilFinished;
                updateCountDownText();

                // Only the last 30 seconds fade out, for example 15000 ms left gives 15 and a
                // volume of 0.5.
                if (millisUntilFinished < TimeUnit.SECONDS.toMillis(30)) {
                    lowerVolume((int) (mTimeLeftInMillis / TimeUnit.SECONDS.toMillis(1)));
                }
            }

            @Override
            public void onFinish() {
                // Clearing the text, turning off looping and pausing ends the session, and
                // pauseTimer resets the volume to 1 for the next playback.
                MusicPlayer.timerText.setText("");
                mTimerRunning = false;
                ismTimerRunning = false;
                mediaPlayer.setLooping(false);
                stopStreaming();
                pauseTimer();
            }
        }.start();

        mTimerRunning = true;
    }

    public static void lowerVolume(int time) {
        // Scales linearly, where 30 seconds gives 1.0 and 0 gives silence; whole seconds are used,
        // so 29500 ms becomes 29, or about 0.97.
        float volume = ((float) time) / 30;
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Also serves as a reset: it leaves mTimeLeftInMillis untouched, so the next startTimer
     * resumes from it.
     */
    public static void pauseTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        float max = 1;
        mediaPlayer.setVolume(max, max);
        mTimerRunning = false;
    }

    public static void updateCountDownText() {
        // For example, 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds and is shown
        // as 1:02:05; under an hour, 125000 ms is shown as 02:05.
        int hours = ((int) (mTimeLeftInMillis / 1000)) / 3600;
        int minutes = ((int) (mTimeLeftInMillis / 1000) % 3600) / 60;
        int seconds = ((int) (mTimeLeftInMillis / 1000)) % 60;

        String timeLeftFormatted;
        if (hours > 0) {
            timeLeftFormatted = String.format(Locale.getDefault(),
                    "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeLeftFormatted = String.format(Locale.getDefault(),
                    "%02d:%02d", minutes, seconds);
        }

        MusicPlayer.timerText.setText(timeLeftFormatted);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // The focus-gain constants are positive and the loss constants are negative, so any gain
        // resumes playback and any loss, transient or not, pauses it.
        if (focusChange > 0) {
            mediaPlayer.start();
        } else {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        //Gives up audio focus, so that a later focus change does not reach this destroyed service
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        // The check covers destruction before onCreate has set the manager; cancelling removes the
        // playback notification.
        if (notifManager != null) {
            notifManager.cancel(NOTIFY_ID);
        }

        if (mediaPlayer != null) {
            // Stop is called only while the player is playing, but release always runs, so the
            // player is freed in either case.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                stopSelf();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Cancelling here keeps later ticks or onFinish from using the player that was just
        // released and set to null.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroy();
    }
}
