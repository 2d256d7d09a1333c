/*
 * Drives the player screen against the running service: play and pause, wrapping next and
 * previous, swipes, repeat, the sleep timer's countdown and fade, volume and back. Each test opens
 * a lullaby through the list, then clicks views and advances the main looper's clock. It reads the
 * results from the service's static mediaPlayer and the screen's views.
 */
package com.gardedex.lullabies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private MusicPlayer player;
    private ServiceController<MediaPlayerService> service;

    /**
     * Launching again resets the service's static timer state, so every test begins with no
     * countdown.
     */
    private void open(int position) {
        player = Host.tap(Host.launch(), position);
        service = Host.startService(player);
    }

    private void click(int id) {
        player.findViewById(id).performClick();
    }

    /**
     * item is the row index in the timer dialog, where 0 turns the timer off. idle(0) runs the
     * tasks the choice posted, so the countdown text is set before the caller reads it.
     */
    private void chooseSleepTimer(int item) {
        click(R.id.sleepTimerBtn);
        player.myDialog.getListView().performItemClick(null, item, item);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int playIcon() {
        return shadowOf(((ImageButton) player.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId();
    }

    private String timerText() {
        return ((TextView) player.findViewById(R.id.sleepTimerText)).getText().toString();
    }

    /**
     * The flipper child and the songs index must match, so this catches the screen and the sound
     * drifting apart.
     */
    private void assertPlaying(int child) {
        assertEquals(child, ((ViewFlipper) player.findViewById(R.id.flipper)).getDisplayedChild());
        assertEquals(MediaPlayerService.songs[child], shadowOf(MediaPlayerService.mediaPlayer).getSourceResId());
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause_48dp, playIcon());
    }

    /**
     * A two-event gesture: a down at (x1, y1), then an up at (x2, y2) 100 ms later, with no move
     * events between.
     */
    private void swipe(float x1, float y1, float x2, float y2) {
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void playButtonPausesWithItsTimerAndResumes() {
        open(0);
        chooseSleepTimer(1);

        click(R.id.playBtn);
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_24dp, playIcon());
        // Pausing must cancel the sleep timer as well: its static field becomes null and its text
        // is cleared.
        assertNull(MediaPlayerService.mCountDownTimer);
        assertEquals("", timerText());

        click(R.id.playBtn);
        assertPlaying(0);
    }

    @Test
    public void nextAndPreviousWrapAroundBothEnds() {
        // Row 11 is the last of the list. Next wraps to 0, previous from 0 wraps back to 11, and
        // both replaced players must end released.
        open(11);
        MediaPlayer last = MediaPlayerService.mediaPlayer;
        click(R.id.nextBtn);
        assertPlaying(0);
        MediaPlayer first = MediaPlayerService.mediaPlayer;
        click(R.id.prevBtn);
        assertPlaying(11);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void newTrackLoopsOnlyWhileTheSleepTimerRuns() {
        open(3);
        click(R.id.nextBtn);
        // Without a sleep timer a newly chosen track does not loop. Once timer item 1 runs, the
        // next track chosen does loop.
        assertFalse(MediaPlayerService.mediaPlayer.isLooping());

        chooseSleepTimer(1);
        click(R.id.prevBtn);
        assertPlaying(3);
        assertTrue(MediaPlayerService.mediaPlayer.isLooping());
    }

    @Test
    public void horizontalSwipesChangeTheLullabyAndVerticalOnesDoNot() {
        open(3);
        // Moving 200 px left with 20 px of drift goes to the next lullaby, and 200 px right goes
        // back. The last gesture moves 50 px across but 200 px down and must change nothing.
        swipe(250, 200, 50, 220);
        assertPlaying(4);
        swipe(50, 200, 250, 180);
        assertPlaying(3);
        swipe(100, 100, 150, 300);
        assertPlaying(3);
    }

    @Test
    public void repeatTogglesLoopingWithToastAndHighlight() {
        open(0);
        click(R.id.repeatBtn);
        assertTrue(MediaPlayerService.mediaPlayer.isLooping());
        assertEquals("Repeat Lullaby - ON", ShadowToast.getTextOfLatestToast());
        ColorDrawable highlight = (ColorDrawable) player.findViewById(R.id.repeatBtn).getBackground();
        assertEquals(player.getResources().getColor(R.color.md_yellow_500_25), highlight.getColor());

        click(R.id.repeatBtn);
        assertFalse(MediaPlayerService.mediaPlayer.isLooping());
        assertEquals("Repeat Lullaby - OFF", ShadowToast.getTextOfLatestToast());
        highlight = (ColorDrawable) player.findViewById(R.id.repeatBtn).getBackground();
        // 0 is a fully transparent colour, so the highlight is cleared while the background stays
        // a ColorDrawable.
        assertEquals(0, highlight.getColor());
    }

    @Test
    public void sleepTimerCountsDownFadesAndPausesAtItsEnd() {
        open(0);
        MediaPlayer playing = MediaPlayerService.mediaPlayer;
        chooseSleepTimer(1);
        // Timer item 1 shows 05:00, a 300 s countdown, and the dialog offers ten choices.
        assertEquals(10, player.myDialog.getListView().getCount());
        assertEquals("05:00", timerText());
        assertTrue(playing.isLooping());

        // After 275 s, 25 s remain, and the expected left volume is 25/30: the remaining seconds
        // over 30.
        idle(275_000);
        assertEquals("00:25", timerText());
        assertEquals(25 / 30f, shadowOf(playing).getLeftVolume(), 0.001f);

        // At zero the sound pauses, looping is switched off, the button returns to play and the
        // volume is back at 1.
        idle(25_000);
        assertFalse(playing.isPlaying());
        assertFalse(playing.isLooping());
        assertEquals(R.drawable.ic_play_arrow_24dp, playIcon());
        assertEquals("", timerText());
        assertEquals(1f, shadowOf(playing).getLeftVolume(), 0f);
    }

    @Test
    public void countdownShowsHoursOnlyWhenThereAreAny() {
        open(0);
        chooseSleepTimer(7);
        // Item 7 counts down from one hour. One second later the hours field is dropped and only
        // minutes and seconds show.
        assertEquals("1:00:00", timerText());
        idle(1000);
        assertEquals("59:59", timerText());
    }

    @Test
    public void offCancelsTheSleepTimer() {
        open(0);
        chooseSleepTimer(1);
        chooseSleepTimer(0);
        assertEquals("Timer off", ShadowToast.getTextOfLatestToast());
        assertEquals("", timerText());

        // 301 s passes the moment the cancelled 5-minute timer would have ended, and playback must
        // carry on.
        idle(301_000);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        assertEquals("", timerText());
    }

    @Test
    public void sleepTimerAsksForASoundFirstWhenNothingPlays() {
        open(0);
        click(R.id.playBtn);
        click(R.id.sleepTimerBtn);
        assertEquals("Play a sound first!", ShadowToast.getTextOfLatestToast());
        assertNull(player.myDialog);
    }

    @Test
    public void volumeBarSpansAndSetsTheMusicStream() {
        // This first launch only supplies an AudioManager, so the music stream can be set to 4
        // before the player opens; open() launches again.
        AudioManager audio = (AudioManager) Host.launch().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        open(0);
        SeekBar volume = player.findViewById(R.id.seekbar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertEquals(4, volume.getProgress());

        volume.setProgress(7);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.STREAM_MUSIC, player.getVolumeControlStream());
    }

    @Test
    public void backStopsTheServiceAndClosesTheScreen() {
        open(0);
        MediaPlayer playing = MediaPlayerService.mediaPlayer;
        // Back must request a stop of the service and finish the screen. The test then destroys
        // the service itself to check that the player is released, the static field is cleared and
        // audio focus is abandoned.
        player.onBackPressed();
        assertEquals(MediaPlayerService.class.getName(),
                shadowOf(player).getNextStoppedService().getComponent().getClassName());
        assertTrue(player.isFinishing());

        service.destroy();
        assertFalse(shadowOf(playing).isReallyPlaying());
        assertNull(MediaPlayerService.mediaPlayer);
        assertEquals(service.get(), shadowOf((AudioManager) player.getSystemService(Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusListener());
    }
}
