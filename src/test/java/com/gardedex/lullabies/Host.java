package com.gardedex.lullabies;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, with Robolectric as the app's host: it starts what the app asks for, as a device would.
 * Robolectric's fake media layer stands in for the device's decoder: it knows every source as a track of
 * TRACK_MILLIS and plays none of the raw sounds. Each time it loops a track it schedules its events twice over,
 * so a test lets a looping track come round only a few times.
 */
final class Host {

    static final int TRACK_MILLIS = 180_000;

    private Host() {}

    /** Launches MainActivity as the launcher would, on fresh static player state. */
    static MainActivity launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        MediaPlayerService.ismTimerRunning = false;
        MediaPlayerService.mCountDownTimer = null;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Taps a lullaby of the list and runs MusicPlayer from the intent that MainActivity sent. */
    static MusicPlayer tap(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lullabyList);
        shadowOf(list).performItemClick(position);
        Intent sent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MusicPlayer.class, sent).setup().get();
    }

    /** Builds and starts MediaPlayerService from the intent that the player screen sent. */
    static ServiceController<MediaPlayerService> startService(MusicPlayer player) {
        Intent sent = shadowOf(player).getNextStartedService();
        return Robolectric.buildService(MediaPlayerService.class, sent).create().startCommand(0, 1);
    }
}
