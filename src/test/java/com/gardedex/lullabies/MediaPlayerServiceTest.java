/*
 * Checks MediaPlayerService on the third lullaby: its notification, the end of a track, audio
 * focus changes and a second start command. Before each test the list is launched, row 2 is tapped
 * and the service is started from the intent the player screen sent. The service's static
 * mediaPlayer is then the player under test.
 */
package com.gardedex.lullabies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    private MusicPlayer player;
    private ServiceController<MediaPlayerService> service;

    /**
     * Host.launch clears the service's static timer fields first, so a countdown left by an
     * earlier test cannot reach this one.
     */
    @Before
    public void openPlayer() {
        player = Host.tap(Host.launch(), 2);
        service = Host.startService(player);
    }

    @Test
    public void notificationShowsWhilePlayingAndOpensTheLauncher() {
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Lullabies for Babies", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("In Progress", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is checked by the component it would start, so tapping the
        // notification reopens the list screen, not the player.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        service.destroy();
        assertEquals(0, notifications.size());
    }

    @Test
    public void endOfATrackTurnsTheButtonBackToPlay() {
        // The fake decoder treats every track as TRACK_MILLIS long, so idling 100 ms past that
        // lets the completion event fire. With no sleep timer the track does not loop, and the
        // service must both stop it and turn the screen's button back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        ImageButton playButton = player.findViewById(R.id.playBtn);
        assertEquals(R.drawable.ic_play_arrow_24dp, shadowOf(playButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() {
        ShadowAudioManager.AudioFocusRequest request = shadowOf(
                (AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        // The service itself is the registered focus listener, so calling it directly stands in
        // for the system taking focus away and giving it back.
        assertSame(service.get(), request.listener);
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void secondStartLeavesOnlyTheNewPlayerPlaying() {
        MediaPlayer first = MediaPlayerService.mediaPlayer;
        // The controller resends the same intent with start id 2. The earlier player must reach
        // END, the state of a released player, and not keep playing beside the new one.
        service.startCommand(0, 2);
        assertFalse(shadowOf(first).isReallyPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
    }
}
