/*
 * Plays one local audio file through MediaPlayer, with play/pause, on/off and rewind buttons, a
 * seek bar and a time label. loadAudio or setAudioFile stores the file and calls prepare, which
 * creates or resets the player and prepares it asynchronously. onPrepared then sizes the seek bar
 * and starts playback depending on the enabled flag, on a pending play request or on saved resume
 * state. play() can set the playing flag before preparation finishes. ProgressHandler reads that
 * flag and polls the position every 50 ms while playing and not seeking. suspendPlayback saves the
 * position and playing state and releases the player; resume prepares again with autoStart to
 * restore them.
 */
package com.meldetec.rutando.tecnogetafe.JGView_00;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import app.ui.ViewUtils;

public class JGAudioPlayer extends RelativeLayout {

    private TextView progressNameLabel;
    private SeekBar progressBar;
    private ImageButton playPauseButton;
    private ImageButton onOffButton;
    private ImageButton rewindButton;

    private File audioFile;
    private String timeFormat;
    private MediaPlayer mediaPlayer;
    /**
     * The handler holds the view through a WeakReference, so queued progress messages keep no
     * strong reference to it.
     */
    private final ProgressHandler progressHandler = new ProgressHandler(this);
    /**
     * Set by initViews on the first prepare; the constructor looks up no child views, so until
     * then the view fields are null.
     */
    private boolean initialized = false;
    private boolean prepared;
    private boolean playing;
    private boolean playerEnabled;
    /**
     * resumePlaying and resumePosition are written by suspendPlayback and read in onPrepared when
     * resuming is true.
     */
    private boolean resumePlaying;
    private boolean resuming;
    private boolean seeking;
    private int resumePosition = 0;
    /**
     * Last whole second shown in the label; prepare sets it to -1 so the next progress change
     * always redraws the label.
     */
    private int currentSeconds;
    private int durationSeconds;

    private void startProgressUpdates() {
        if (progressBar == null && progressNameLabel == null) {
            return;
        }
        progressHandler.sendEmptyMessage(ProgressHandler.MSG_UPDATE_PROGRESS);
    }

    private void stopProgressUpdates() {
        progressHandler.removeMessages(ProgressHandler.MSG_UPDATE_PROGRESS);
    }

    /**
     * Runs once, from the first prepare. The label's initial text is kept as a format taking
     * current and total seconds, then cleared. Button states are reapplied from the flags because
     * setPlayerEnabled may already have run while the fields were still null, as loadAudio does.
     */
    private void initViews() {
        initialized = true;
        seeking = false;
        progressNameLabel = findViewById(R.id.audioProgressName);
        if (progressNameLabel != null) {
            timeFormat = progressNameLabel.getText().toString();
            progressNameLabel.setText(null);
        }
        playPauseButton = findViewById(R.id.btnPlayPause);
        onOffButton = findViewById(R.id.btnOnOff);
        rewindButton = findViewById(R.id.btnRewind);
        ViewUtils.setSelectedState(playPauseButton, playing);
        ViewUtils.setSelectedState(onOffButton, playerEnabled);
        ViewUtils.setEnabledState(rewindButton, playerEnabled);
        ViewUtils.setEnabledState(playPauseButton, playerEnabled);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Seeking is only possible once prepared; before that play just sets the flag
                    // and onPrepared starts from the beginning.
                    if (prepared) {
                        mediaPlayer.seekTo(0);
                    }
                    play();
                }
            });
        }
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playing) {
                        pause();
                    } else {
                        play();
                    }
                }
            });
        }
        if (onOffButton != null) {
            onOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the player on starts playback, and turning it off stops and rewinds
                    // it.
                    setPlayerEnabled(!playerEnabled);

                    if (playerEnabled) {
                        play();
                    } else {
                        stop();
                    }
                }
            });
        }
        progressBar = findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int posInMillis, boolean fromUser) {
                    if (progressNameLabel != null) {
                        // Progress is in milliseconds and the label shows whole seconds: 61500 ms
                        // gives 61, and the label is redrawn only when that second changes.
                        int posicionEntera = posInMillis / 1000;
                        if (posicionEntera != currentSeconds) {
                            currentSeconds = posicionEntera;
                            progressNameLabel.setText(String.format(timeFormat, posicionEntera, durationSeconds));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // While seeking is true the handler stops polling, so it does not move the
                    // thumb under the user's finger.
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int pos = seekBar.getProgress();
                    // Releasing the thumb always calls play, so a drag also starts playback of a
                    // paused player; when not prepared nothing seeks and play only sets the flag.
                    if (pos > 0 && prepared) {
                        mediaPlayer.seekTo(pos);
                    } else if (prepared) {
                        mediaPlayer.seekTo(0);
                    }
                    play();
                    seeking = false;
                    // Polling ended while seeking was set, so it is restarted here.
                    startProgressUpdates();
                }
            });
        }
    }

    private void prepare(final boolean autoStart) {
        // Stops and resets playback state before reusing or creating the player; the listeners
        // restore the saved state only when this prepare created the player with autoStart, as
        // resume() does after suspendPlayback() released it.
        stop();
        if (!initialized) {
            initViews();
        }
        // The bar stays disabled until onPrepared enables it according to playerEnabled.
        if (progressBar != null) {
            progressBar.setEnabled(false);
        }
        prepared = false;
        currentSeconds = -1;
        if (audioFile != null) {
            createMediaPlayer(autoStart);
            try {
                // The stream is closed right after setDataSource, which is allowed once that call
                // returns.
                FileInputStream fis = new FileInputStream(audioFile);
                try {
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                // Returns on success; a missing file or an IOException falls through to release().
                mediaPlayer.prepareAsync();
                return;
            } catch (IOException e) {
            }
        }
        release();
    }

    private void createMediaPlayer(final boolean autoStart) {
        // resuming is true only when autoStart is set and no player exists. After suspendPlayback
        // nulls the player, resume → prepare(true) makes it true; prepare(true) on an existing
        // player only resets it and leaves resuming false.
        resuming = autoStart && mediaPlayer == null;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    synchronized (this) {
                        if (progressBar != null) {
                            int duracion = mp.getDuration();
                            // An unknown or zero length hides the bar and label. For example
                            // 185000 ms gives durationSeconds 185 and a bar max of 185000.
                            if (duracion > 0) {
                                durationSeconds = duracion / 1000;
                                ViewUtils.setVisibility(progressBar, View.VISIBLE);
                                ViewUtils.setVisibility(progressNameLabel, View.VISIBLE);
                                progressBar.setMax(duracion);
                                progressBar.setEnabled(playerEnabled);
                            } else {
                                durationSeconds = 0;
                                ViewUtils.setVisibility(progressBar, View.INVISIBLE);
                                ViewUtils.setVisibility(progressNameLabel, View.INVISIBLE);
                            }
                        }
                        prepared = true;
                        // A play pressed while preparing only set the flag; it is cleared so that
                        // play() below starts the player.
                        boolean requested = playing;
                        playing = false;
                        // resuming is true only when resume() created the player: it restores the
                        // saved position and whether it was playing. A fresh load instead plays only
                        // if the player is enabled.
                        if (resuming) {
                            // restore the position and state saved by suspendPlayback()
                            if (resumePosition > 0) {
                                mediaPlayer.seekTo(resumePosition);
                                setProgress(resumePosition);
                            }
                            if (resumePlaying || requested) {
                                play();
                            }
                        } else if (playerEnabled || requested) {
                            play();
                        }
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // stop pauses, rewinds to 0 and resets the bar, leaving the player prepared so
                    // it can play again without a new prepare.
                    stop();
                }
            });
        } else {
            mediaPlayer.reset();
        }
    }

    private void setProgress(int posicion) {
        if (progressBar != null) {
            progressBar.setProgress(posicion);
        }
    }

    public void loadAudio(File audio, boolean enabled) {
        setPlayerEnabled(enabled);
        audioFile = audio;
        prepare(false);
    }

    private static class ProgressHandler extends Handler {

        private static final long UPDATE_MILLIS = 50;
        static final int MSG_UPDATE_PROGRESS = 1;
        private final WeakReference playerRef;

        public ProgressHandler(JGAudioPlayer player) {
            playerRef = new WeakReference(player);
        }

        @Override
        public void handleMessage(Message msg) {
            JGAudioPlayer player = (JGAudioPlayer) playerRef.get();
            if (player == null) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    // Each tick schedules the next one 50 ms later only while playing and not
                    // seeking, so pause, stop or a drag ends the loop.
                    if (player.playing && !player.seeking) {
                        player.setProgress(player.mediaPlayer.getCurrentPosition());
                        sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS), UPDATE_MILLIS);
                    }
                break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public synchronized void stop() {
        // The player is paused rather than stopped, so it stays prepared and can start again
        // without preparing.
        if (playing) {
            playing = false;
            ViewUtils.setSelectedState(playPauseButton, false);
            if (mediaPlayer != null && prepared) {
                stopProgressUpdates();
                mediaPlayer.pause();
            }
        }
        // Always rewinds a prepared player, even when not playing, so stop leaves it at the start.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(0);
        }
        setProgress(0);
    }

    public synchronized void pause() {
        if (playing) {
            playing = false;
            ViewUtils.setSelectedState(playPauseButton, false);
            if (mediaPlayer != null && prepared) {
                mediaPlayer.pause();
                stopProgressUpdates();
            }
        }
    }

    /**
     * The early return keeps a second call from starting the player twice or running two polling
     * loops.
     */
    public synchronized void play() {
        if (playing) {
            return;
        }
        playing = true;
        ViewUtils.setSelectedState(playPauseButton, true);
        // If not yet prepared, only the flag is set; onPrepared then starts playback.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            startProgressUpdates();
        }
    }

    public synchronized void setAudioFile(File audio) {
        // Loads in the disabled state. prepare's stop clears playing, so onPrepared plays only if
        // play is pressed during preparation.
        setPlayerEnabled(false);
        audioFile = audio;
        prepare(false);
    }

    /**
     * initViews applies these states again once the views exist.
     */
    public void setPlayerEnabled(boolean enabled) {
        playerEnabled = enabled;
        ViewUtils.setSelectedState(onOffButton, enabled);
        ViewUtils.setEnabledState(rewindButton, enabled);
        ViewUtils.setEnabledState(playPauseButton, enabled);
        ViewUtils.setEnabledState(progressBar, enabled);
    }

    public synchronized void release() {
        if (mediaPlayer != null) {
            // After release mediaPlayer is null, so the next prepare creates a new player and,
            // with autoStart, treats it as a resume.
            stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public synchronized void resume() {
        if (audioFile != null) {
            prepare(true);
        }
    }

    public synchronized void suspendPlayback() {
        resumePlaying = playing;
        // The position is kept only while the player is enabled; a disabled player resumes from 0.
        if (mediaPlayer != null && playerEnabled) {
            resumePosition = mediaPlayer.getCurrentPosition();
        } else {
            resumePosition = 0;
        }
        release();
    }

    public JGAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
