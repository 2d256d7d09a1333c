/*
 * Follows the whole start path under Robolectric. It launches the list, taps the fifth row, then
 * builds the player screen and the service it asks for. It then checks that the extra, the
 * flipper, the playing sound, the button icon and the status bar colour all agree.
 */
package com.gardedex.lullabies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void tapOnALullabyOpensThePlayerAndPlaysIt() {
        // Position 4 is the fifth row, which is why the expected sound is lullaby_5 while the
        // flipper index and the extra both stay 4.
        MusicPlayer player = Host.tap(Host.launch(), 4);
        Host.startService(player);

        assertEquals(4, player.getIntent().getIntExtra("viewID", -1));
        assertEquals(4, ((ViewFlipper) player.findViewById(R.id.flipper)).getDisplayedChild());
        assertEquals(R.raw.lullaby_5, shadowOf(MediaPlayerService.mediaPlayer).getSourceResId());
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        ImageButton playButton = player.findViewById(R.id.playBtn);
        assertEquals(R.drawable.ic_pause_48dp, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        assertEquals(player.getResources().getColor(R.color.color_night), player.getWindow().getStatusBarColor());
    }
}
