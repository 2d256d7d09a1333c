/*
 * Runs the full-screen lullaby player: a ViewFlipper shows one page per lullaby, and buttons and
 * horizontal swipes move between pages while swapping the track. Playback lives in the static
 * MediaPlayerService.mediaPlayer, and this activity replaces, pauses and loops it directly.
 * onCreate picks the starting page from the launching intent, then starts the service. Later track
 * changes release the old player and create a new one from MediaPlayerService.songs[currentView].
 * The sleep timer is configured by writing MediaPlayerService.mTimeLeftInMillis and then calling
 * startTimer. Pressing back stops the service and closes the activity.
 */
package com.gardedex.lullabies;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class MusicPlayer extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener{


    /**
     * Holds the most recently built sleep-timer dialog; each call to selectSleepTimer replaces it.
     */
    AlertDialog myDialog;
    /**
     * Touch coordinates: x1/y1 are recorded on ACTION_DOWN and x2/y2 on ACTION_UP, so a swipe is
     * measured from the press point to the lift point.
     */
    float x1,x2,y1,y2;
    float diffx, diffy;

    private ViewFlipper viewFlipper;
    private ImageButton previous, next, sleepTimer;
    /**
     * Index of the lullaby on screen and in MediaPlayerService.songs; it is public static, so code
     * outside this activity can read or change it without an instance.
     */
    public static int currentView;
    /**
     * Public static, like timerText below, so code outside the activity can update the play/pause
     * icon and the timer label.
     */
    public static ImageButton playPause;
    private AudioManager audioManager;
    private SeekBar seekBarVolume;
    public static TextView timerText;
    private ImageView repeat;
    /**
     * Sleep timer lengths in milliseconds, e.g. 300000 ms is 5 minutes and 10800000 ms is 3 hours;
     * dialog item n (1 to 9) uses DURATION_VALUES[n - 1].
     */
    public static final int[] DURATION_VALUES = {300000, 600000, 900000, 1200000, 1800000, 2700000, 3600000, 7200000, 10800000};

    /**
     * stateRest picks whether navigation only flips pages (true) or also switches tracks (false);
     * repeatOn holds the loop setting applied to each newly created player.
     */
    private boolean stateRest, repeatOn;

    private int viewID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // init must run before getIncomingIntent, because getIncomingIntent calls viewFlipper,
        // which init looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicplayer);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        init();
        initVolumeControls();
        setStatusBarColor(R.color.color_night);

        getIncomingIntent();

        // The service starts only after currentView has been set from the intent.
        Intent i = new Intent(this, MediaPlayerService.class);
        startService(i);

        // Shows the pause icon from the start, so the screen reads as already playing.
        playPause.setImageResource(R.drawable.ic_pause_48dp);


    }

    /**
     * Requires the launching intent to carry extras with an int "viewID"; values 0 to 11 select
     * that page and set currentView to match, and any other value leaves both unchanged.
     */
    private void getIncomingIntent() {
        viewID = getIntent().getExtras().getInt("viewID");

        if (viewID == 0){
            viewFlipper.setDisplayedChild(0);
            currentView = 0;
        }
        if (viewID == 1){
            viewFlipper.setDisplayedChild(1);
            currentView = 1;
        }
        if (viewID == 2){
            viewFlipper.setDisplayedChild(2);
            currentView = 2;
        }
        if (viewID == 3){
            viewFlipper.setDisplayedChild(3);
            currentView = 3;
        }
        if (viewID == 4){
            viewFlipper.setDisplayedChild(4);
            currentView = 4;
        }
        if (viewID == 5){
            viewFlipper.setDisplayedChild(5);
            currentView = 5;
        }
        if (viewID == 6){
            viewFlipper.setDisplayedChild(6);
            currentView = 6;
        }
        if (viewID == 7){
            viewFlipper.setDisplayedChild(7);
            currentView = 7;
        }
        if (viewID == 8){
            viewFlipper.setDisplayedChild(8);
            currentView = 8;
        }
        if (viewID == 9){
            viewFlipper.setDisplayedChild(9);
            currentView = 9;
        }
        if (viewID == 10){
            viewFlipper.setDisplayedChild(10);
            currentView = 10;
        }
        if (viewID == 11){
            viewFlipper.setDisplayedChild(11);
            currentView = 11;
        }
    }

    /**
     * Binds the seek bar to the music stream. Its range is the device's maximum stream volume, and
     * it starts at the current level.
     */
    private void initVolumeControls() {
        seekBarVolume = findViewById(R.id.seekbar);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekBarVolume.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress maps one to one to the stream volume index. Flags 0 change the
                        // level without showing the system volume panel. User drags and
                        // programmatic changes both reach this call.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                }
        );
    }

    /**
     * Looks up the controls and routes all five button clicks to the shared onClick, which tells
     * them apart by reference.
     */
    private void init() {
        viewFlipper = findViewById(R.id.flipper);
        next = findViewById(R.id.nextBtn);
        previous = findViewById(R.id.prevBtn);
        playPause = findViewById(R.id.playBtn);
        sleepTimer = findViewById(R.id.sleepTimerBtn);
        repeat = findViewById(R.id.repeatBtn);
        timerText = findViewById(R.id.sleepTimerText);

        next.setOnClickListener(this);
        previous.setOnClickListener(this);
        playPause.setOnClickListener(this);
        sleepTimer.setOnClickListener(this);
        repeat.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Next and previous flip the page first, then change the track in playNext or
        // playPrevious, which also move currentView, so the page and the song stay on the same
        // index.
        if (v == next){
            if (stateRest){
                viewFlipper.showNext();

                setBackground(currentView);
            } else if (!stateRest){
                viewFlipper.showNext();
                playNext();
            }
        }
        else if (v == previous){
            if (stateRest){
                viewFlipper.showPrevious();
                currentView--;
                setBackground(currentView);

            } else if (!stateRest){
                viewFlipper.showPrevious();
                playPrevious();
            }

        }
        else if (v == playPause){
            // Pausing also pauses the sleep timer and clears its label. Resuming does not restart
            // the timer, so a new one has to be chosen from the dialog.
            if (MediaPlayerService.mediaPlayer.isPlaying()) {
                MediaPlayerService.mediaPlayer.pause();
                playPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                MediaPlayerService.pauseTimer();
                timerText.setText("");
            } else if (!MediaPlayerService.mediaPlayer.isPlaying()){
                MediaPlayerService.mediaPlayer.start();
                playPause.setImageResource(R.drawable.ic_pause_48dp);
                // Registered again here so that this activity is notified when the current
                // player's track ends.
                MediaPlayerService.mediaPlayer.setOnCompletionListener(this);
            }
        }

        else if (v == sleepTimer){
            try {
                // The dialog opens only while something is playing. Any exception thrown while
                // checking the player shows the same toast.
                if (MediaPlayerService.mediaPlayer.isPlaying()){
                    selectSleepTimer();
                } else {
                    showToast("Play a sound first!");
                }
            } catch (Exception e) {
                showToast("Play a sound first!");
            }
        }

        else if (v == repeat){

            // repeatOn mirrors the looping flag set by this button and flips on each press.
            if (!repeatOn){
                repeat.setBackgroundResource(R.color.md_yellow_500_25);
                showToast("Repeat Lullaby - ON");
                MediaPlayerService.mediaPlayer.setLooping(true);
                repeatOn = true;
            } else if (repeatOn){
                repeat.setBackgroundResource(R.color.transparent);
                showToast("Repeat Lullaby - OFF");
                MediaPlayerService.mediaPlayer.setLooping(false);
                repeatOn = false;
            }
        }
    }

    /**
     * Wraps past the end. With 12 songs, currentView 11 becomes 12, equals songs.length, and
     * resets to 0.
     */
    private void playNext() {

        currentView++;
        if (currentView == MediaPlayerService.songs.length){
            currentView = 0;
        }
        // The old player is released before the static reference is overwritten. Once reassigned,
        // the old instance can no longer be reached to free it.
        MediaPlayerService.mediaPlayer.release();
        MediaPlayerService.mediaPlayer = MediaPlayer.create(getApplicationContext(), MediaPlayerService.songs[currentView]);
        MediaPlayerService.mediaPlayer.start();
        // Each new player needs its own completion listener, because the listener was set on the
        // instance that has just been released.
        MediaPlayerService.mediaPlayer.setOnCompletionListener(this);
        // While the sleep timer runs, the new track loops. Otherwise it loops only while repeat is
        // on.
        if(MediaPlayerService.ismTimerRunning){
            MediaPlayerService.mediaPlayer.setLooping(true);
        }else {
            MediaPlayerService.mediaPlayer.setLooping(repeatOn);
        }
        // The new track starts right away, so the icon switches to pause.
        playPause.setImageResource(R.drawable.ic_pause_48dp);
    }

    /**
     * Wraps before the start. With 12 songs, currentView 0 is set to 12, then decremented to 11
     * after the release, which selects the last song.
     */
    private void playPrevious() {

        if (currentView == 0){
            currentView = MediaPlayerService.songs.length;
        }
        MediaPlayerService.mediaPlayer.release();
        currentView--;
        MediaPlayerService.mediaPlayer = MediaPlayer.create(getApplicationContext(), MediaPlayerService.songs[currentView]);
        MediaPlayerService.mediaPlayer.start();
        MediaPlayerService.mediaPlayer.setOnCompletionListener(this);
        // Uses the same loop rule as playNext: always loop while the sleep timer runs, otherwise
        // follow repeatOn.
        if(MediaPlayerService.ismTimerRunning){
            MediaPlayerService.mediaPlayer.setLooping(true);
        }else {
            MediaPlayerService.mediaPlayer.setLooping(repeatOn);
        }
        playPause.setImageResource(R.drawable.ic_pause_48dp);
    }

    /**
     * Dialog items come from R.array.sleep_timer. Item 0 turns the timer off, and items 1 to 9 set
     * a duration and start the timer. Each branch catches any exception and shows a toast instead.
     */
    private void selectSleepTimer(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.sleep_timer_title)
                .setItems(R.array.sleep_timer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                try{
                                    showToast("Timer off");
                                    // Turning the timer off both pauses the service's countdown
                                    // and clears the on-screen countdown text.
                                    MediaPlayerService.pauseTimer();
                                    timerText.setText("");
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                            case 1:
                                try{
                                    // The remaining time has to be written before startTimer is
                                    // called. Item 1 starts a 300000 ms (5 minute) countdown.
                                    MediaPlayerService.mTimeLeftInMillis = DURATION_VALUES[0];
                                    MediaPlayerService.startTimer();
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                            case 2:
                                try{
                                    MediaPlayerService.mTimeLeftInMillis = DURATION_VALUES[1];
                                    MediaPlayerService.startTimer();
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                            case 3:
                                try{
                                    MediaPlayerService.mTimeLeftInMillis = DURATION_VALUES[2];
                                    MediaPlayerService.startTimer();
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                            case 4:
                                try{
                                    MediaPlayerService.mTimeLeftInMillis = DURATION_VALUES[3];
                                    MediaPlayerService.startTimer();
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                            case 5:
                                try{
                                    MediaPlayerService.mTimeLeftInMillis = DURATION_VALUES[4];
                                    MediaPlayerService.startTimer();
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                            case 6:
                                try{
                                    MediaPlayerService.mTimeLeftInMillis = DURATION_VALUES[5];
                                    MediaPlayerService.startTimer();
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                            case 7:
                                try{
                                    MediaPlayerService.mTimeLeftInMillis = DURATION_VALUES[6];
                                    MediaPlayerService.startTimer();
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                            case 8:
                                try{
                                    MediaPlayerService.mTimeLeftInMillis = DURATION_VALUES[7];
                                    MediaPlayerService.startTimer();
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                            case 9:
                                try{
                                    // The last item gives the longest choice, 10800000 ms (3
                                    // hours).
                                    MediaPlayerService.mTimeLeftInMillis = DURATION_VALUES[8];
                                    MediaPlayerService.startTimer();
                                } catch (Exception e){
                                    showToast("Play a sound first!");
                                }
                                break;
                        }
                    }
                });
        myDialog = builder.create();
        myDialog.show();
    }

    /**
     * Short toast tied to this activity's context, used for every status and error message on this
     * screen.
     */
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Horizontal swipes move to the previous or next lullaby
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getActionMasked leaves out the pointer index bits, so DOWN and UP match even when the
        // event carries pointer information.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();
            break;

            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                y2 = event.getY();

                // A swipe counts as horizontal only when its x distance is larger than its y
                // distance. For example, from (100, 200) to (400, 230), diffx is 300 and diffy is
                // 30, so it is a rightward swipe.
                diffx = x2 - x1;
                diffy = y2 - y1;

                // A rightward swipe (x1 < x2) goes to the previous lullaby, as the previous button
                // does.
                if (x1 < x2 && Math.abs(diffy) < Math.abs(diffx)){
                    if (stateRest){
                        viewFlipper.showPrevious();
                        currentView--;
                        setBackground(currentView);
                    } else if (!stateRest){
                        viewFlipper.showPrevious();
                        playPrevious();
                    }
                }

                // A leftward swipe (x2 < x1) goes to the next lullaby.
                if (x2 < x1 && Math.abs(diffy) < Math.abs(diffx)){
                    if (stateRest){
                        currentView++;
                        viewFlipper.showNext();
                        setBackground(currentView);
                    } else if (!stateRest){
                        viewFlipper.showNext();
                        playNext();
                    }
                }

                if (y1 < y2 && Math.abs(diffx) < Math.abs(diffy)){
                }
                else if (y2 < y1 && Math.abs(diffx) < Math.abs(diffy)){
                }
                break;
        }
        // Returns false for every event, so the activity never reports it as consumed.
        return false;
    }

    /**
     * Works only on API 21 and later. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the
     * status bar itself, which setStatusBarColor needs in order to take effect.
     */
    private void setStatusBarColor(int color){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(color));
        }
    }

    private void setBackground(int currentView) {


    }

    /**
     * Stopping the service before finishing ends playback when the user leaves with back.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MediaPlayerService.class);
        stopService(i);
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playPause.setImageResource(R.drawable.ic_play_arrow_24dp);
    }

}
