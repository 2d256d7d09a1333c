package com.gardedex.lullabies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: the README's start command runs it, the plain test run does not.
 * It launches MainActivity, prints the list, taps the lullaby given as -Dlullaby (1 to 12, default 1), runs
 * the player screen and the service it asks for, and prints what the player shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void app() {
        MainActivity main = Host.launch();
        ListView list = main.findViewById(R.id.lullabyList);
        System.out.println("MainActivity lists:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
        }
        int chosen = Integer.getInteger("lullaby", 1) - 1;
        System.out.println("Tap: " + list.getItemAtPosition(chosen));

        MusicPlayer player = Host.tap(main, chosen);
        Host.startService(player);

        ViewFlipper flipper = player.findViewById(R.id.flipper);
        ImageButton playButton = player.findViewById(R.id.playBtn);
        int icon = shadowOf(playButton.getDrawable()).getCreatedFromResId();
        System.out.println("Player shows: " + ((TextView) flipper.getCurrentView()).getText());
        System.out.println("Play button: " + player.getResources().getResourceEntryName(icon)
                + ", sound playing: " + MediaPlayerService.mediaPlayer.isPlaying()
                + " (" + player.getResources().getResourceEntryName(
                        shadowOf(MediaPlayerService.mediaPlayer).getSourceResId()) + ")");
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
