package com.zalrebex.zangi.controllers;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.project.utils.SimpleTextView;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Records voice messages (the microphone through MediaRecorder) and plays them back (MediaPlayer).
 * One recording and one playback at a time; the playing message's waveform and time label follow
 * the playback.
 */
public class RecordService {

    public enum MediaState {
        READY,
        RECORDING,
        STOP_RECORDING,
        PLAYING,
        IN_PLAY,
        PAUSED,
        STOPED_PLAY
    }

    private static final String TAG = "RecordService";
    private static final long TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder mediaRecorder;
    private MediaPlayer player;
    private String outPutFileName;
    private String playingPath;
    private String currentVoiceId = "";
    private MediaState mediaRecordState = MediaState.READY;
    private MediaState mediaPlayState = MediaState.STOPED_PLAY;
    private AudioWaveView visualizer;
    private SeekBar fileSeekBar;
    private android.view.View timerView;
    private boolean timerCountsDown;
    private final List<Byte> amplitudes = new ArrayList<>();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (mediaRecordState == MediaState.RECORDING && mediaRecorder != null) {
                amplitudes.add((byte) Math.min(255, mediaRecorder.getMaxAmplitude() / 128));
                handler.postDelayed(this, TICK_MS);
            } else if (mediaPlayState == MediaState.IN_PLAY && player != null) {
                int duration = player.getDuration();
                int position = player.getCurrentPosition();
                if (visualizer != null && duration > 0) {
                    visualizer.setProgress(position * 100f / duration);
                }
                if (fileSeekBar != null && duration > 0) {
                    fileSeekBar.setProgress((int) (position * 100L / duration));
                }
                showTime(timerCountsDown ? formatTime(duration - position) : formatTime(position));
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    /** Starts a new recording into a new file; false when the microphone cannot be opened. */
    public boolean startRecord() {
        stopMedia();
        releaseRecorder();
        File dir = new File(MainApplication.getMainContext().getFilesDir(), "voice");
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        outPutFileName = new File(dir, System.currentTimeMillis() + ".m4a").getAbsolutePath();
        amplitudes.clear();
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(outPutFileName);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "cannot record: " + e);
            releaseRecorder();
            mediaRecordState = MediaState.STOP_RECORDING;
            return false;
        }
        mediaRecordState = MediaState.RECORDING;
        handler.post(tick);
        return true;
    }

    /** Starts recording a voice message for the chat with that jid; the file path, or "" when it cannot start. */
    public String record(String jid) {
        return startRecord() && outPutFileName != null ? outPutFileName : "";
    }

    /** Ends the recording; the file stays at {@link #getOutPutFileName()}. onStopped runs after. */
    public void stopRecording(Runnable onStopped) {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Logger.e(TAG, "stop recording: " + e);
            }
            releaseRecorder();
        }
        mediaRecordState = MediaState.STOP_RECORDING;
        if (onStopped != null) {
            onStopped.run();
        }
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /** The file of the current recording (the quick reply screen's name). */
    public String getRecordFilePath() {
        return outPutFileName;
    }

    /** Stops the playback (the quick reply screen's name). */
    public void stopPlayback() {
        stopMedia();
    }

    /** Position in ms of the playback of that message, -1 when it is not the one playing. */
    public int getPlaybackPosition(String msgId) {
        if (player == null || msgId == null || !msgId.equals(currentVoiceId)) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    /**
     * Plays the audio file of a file message, or pauses it when it is playing; seekBar (0-100)
     * follows the playback.
     */
    public void playFile(String path, String msgId, SeekBar seekBar) throws IOException {
        if (path == null || !new File(path).exists()) {
            throw new IOException("no audio file " + path);
        }
        if (path.equals(playingPath) && mediaPlayState == MediaState.IN_PLAY) {
            pauseMedia();
            return;
        }
        fileSeekBar = seekBar;
        playMedia(path, msgId, null);
    }

    /** Moves the playback of the audio file to progress percent; seekBar follows it. */
    public void seekFile(String path, String msgId, SeekBar seekBar, int progress) {
        fileSeekBar = seekBar;
        seekToPos(path, msgId, null, progress);
    }

    /** Plays a voice message file (see playMedia). */
    public void playVoice(String path, String msgId, AudioWaveView waveView) throws IOException {
        if (path == null || !new File(path).exists()) {
            throw new IOException("no voice file " + path);
        }
        fileSeekBar = null;
        playMedia(path, msgId, waveView);
    }

    public MediaRecorder getMediaRecorder() {
        return mediaRecorder;
    }

    public String getOutPutFileName() {
        return outPutFileName;
    }

    public MediaState getMediaRecordState() {
        return mediaRecordState;
    }

    public MediaState getMediaPlayState() {
        return mediaPlayState;
    }

    public String getCurrentVoiceId() {
        return currentVoiceId;
    }

    public void setCurrentVoiceId(String currentVoiceId) {
        this.currentVoiceId = currentVoiceId == null ? "" : currentVoiceId;
    }

    public boolean isPlayPaused() {
        return mediaPlayState == MediaState.PAUSED;
    }

    /** Length of the audio file in milliseconds, 0 when it cannot be read. */
    public long getRecordDuration(String path) {
        if (path == null || !new File(path).exists()) {
            return 0;
        }
        MediaPlayer probe = new MediaPlayer();
        try {
            probe.setDataSource(path);
            probe.prepare();
            return Math.max(0, probe.getDuration());
        } catch (IOException | RuntimeException e) {
            return 0;
        } finally {
            probe.release();
        }
    }

    /** Deletes a recorded file and forgets it when it is the current one. */
    public void deleteRecord(String path) {
        if (path == null) {
            return;
        }
        if (path.equals(playingPath)) {
            stopMedia();
        }
        new File(path).delete();
        if (path.equals(outPutFileName)) {
            outPutFileName = null;
            amplitudes.clear();
        }
    }

    /** The recorded amplitudes squeezed into count values (0-255), for the waveform. */
    public byte[] getWaveList(int count) {
        byte[] wave = new byte[count];
        if (amplitudes.isEmpty()) {
            return wave;
        }
        for (int i = 0; i < count; i++) {
            wave[i] = amplitudes.get((int) ((long) i * amplitudes.size() / count));
        }
        return wave;
    }

    public byte[] getWaveList() {
        return getWaveList(50);
    }

    /**
     * Plays the file of a voice message from where it was paused (or from the start), or pauses it
     * while it plays (a second tap on its play button); the waveform follows the playback.
     */
    public void playMedia(String path, String msgId, AudioWaveView waveView) {
        if (path == null) {
            return;
        }
        visualizer = waveView;
        if (player != null && path.equals(playingPath) && mediaPlayState == MediaState.IN_PLAY) {
            pauseMedia();
            return;
        }
        if (player != null && path.equals(playingPath) && mediaPlayState == MediaState.PAUSED) {
            player.start();
            mediaPlayState = MediaState.IN_PLAY;
            handler.post(tick);
            return;
        }
        stopMedia();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "cannot play " + path + ": " + e);
            player.release();
            player = null;
            return;
        }
        playingPath = path;
        setCurrentVoiceId(msgId);
        player.setOnCompletionListener(mp -> {
            stopMedia();
            if (visualizer != null) {
                // The end is shown (and told to the wave's listener) before the wave rewinds.
                visualizer.setProgress(100);
                visualizer.setProgress(0);
            }
        });
        player.start();
        mediaPlayState = MediaState.IN_PLAY;
        handler.post(tick);
    }

    public void pauseMedia() {
        if (player != null && mediaPlayState == MediaState.IN_PLAY) {
            player.pause();
            mediaPlayState = MediaState.PAUSED;
        }
    }

    public void stopMedia() {
        handler.removeCallbacks(tick);
        if (player != null) {
            try {
                player.stop();
            } catch (RuntimeException ignored) {
                // not started
            }
            player.release();
            player = null;
        }
        playingPath = null;
        mediaPlayState = MediaState.STOPED_PLAY;
    }

    /** Moves the playback of the given file to progress percent, starting it when needed. */
    public void seekToPos(String path, String msgId, AudioWaveView waveView, int progress) {
        if (player == null || path == null || !path.equals(playingPath)) {
            playMedia(path, msgId, waveView);
        }
        if (player != null) {
            player.seekTo(player.getDuration() * progress / 100);
        }
    }

    /** The waveform that shows the playback (after its bubble was re-bound). */
    public void setNewVisualizer(AudioWaveView waveView) {
        visualizer = waveView;
    }

    private void showTime(String time) {
        if (timerView instanceof TextView) {
            ((TextView) timerView).setText(time);
        } else if (timerView instanceof SimpleTextView) {
            ((SimpleTextView) timerView).setText(time);
        }
    }

    /** The label (a TextView or SimpleTextView) that shows the playback time; countDown shows the time left. */
    public void setNewTimer(android.view.View timer, boolean countDown) {
        timerView = timer;
        timerCountsDown = countDown;
    }

    /** Position of the playback as m:ss. */
    public String getCurrentPlayTime() {
        return formatTime(player == null ? 0 : player.getCurrentPosition());
    }

    static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
