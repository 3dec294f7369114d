package com.synomex.service;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.model.ChatMessage;
import com.synomex.scroll.AudioProgressListener;
import com.synomex.utils.ChatUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * One player per attachment id, cached in a static map. Reopening the same voice message reuses
 * its MediaPlayer and position until release drops the entry.
 */
public class AudioPlayer implements AudioProgressListener {

    private static HashMap<String, AudioPlayer> players = new HashMap<>();

    private ChatMessage message;
    private MediaPlayer mediaPlayer;
    private AudioProgressListener listener;
    private boolean prepared = false;
    private Handler handler;

    /**
     * Reports the position every 50 ms and reschedules itself only while playback runs, so it
     * stops on its own after a pause or completion.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long mCurrentPosition = mediaPlayer.getCurrentPosition();

            if (listener != null) {
                listener.onProgress((int) mCurrentPosition);
            }

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.postDelayed(this, 50);
            }
        }
    };

    private AudioPlayer(ChatMessage message) {
        this.message = message;

        mediaPlayer = new MediaPlayer();
        prepare();
    }

    /**
     * Returns null when validation or construction throws, so callers must check the result.
     */
    public static AudioPlayer obtain(ChatMessage message) {

        AudioPlayer player = null;

        try {
            validateMessage(message);

            player = findPlayer(message);
            if (player == null) {
                player = new AudioPlayer(message);
                // Keyed by the attachment id validated above. release removes by the same key.
                players.put(message.getAttachment().getId(), player);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return player;
    }

    private static void validateMessage(ChatMessage message) {
        if (message == null) {
            throw new NullPointerException("Couldn't null message object");
        }

        if (message.getAttachment() == null) {
            throw new NullPointerException("Couldn't null media message object");
        }

        if (TextUtils.isEmpty(message.getAttachment().getId())) {
            throw new IllegalArgumentException("Message media Id can't be null or empty");
        }
    }

    private static AudioPlayer findPlayer(ChatMessage message) {
        return players.get(message.getAttachment().getId());
    }

    public void scheduleProgress() {
        handler.postDelayed(progressUpdater, 50);
    }

    @Override
    public void onProgress(int position) {
        if (listener != null) {
            listener.onProgress(position);
        }
    }

    @Override
    public void onSeekProgress(int offset, int total) {
        if (listener != null) {
            listener.onSeekProgress(offset, total);
        }
    }

    public void setListener(AudioProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessageComplete(ChatMessage message) {
        if (listener != null) {
            listener.onMessageComplete(message);
        }
    }

    public void prepare() {
        // With no local file, completion is reported at once and the player stays unprepared.
        if (message.getAttachment().getLocalPath() == null) {
            onMessageComplete(message);
            return;
        }

        try {
            // Created on the calling thread, which must have a Looper. Progress callbacks run on
            // that thread.
            handler = new Handler();

            // Resets to idle so setDataSource is allowed again when preparing anew after
            // completion.
            mediaPlayer.reset();

            FileInputStream inputStream = new FileInputStream(message.getAttachment().getLocalPath());

            try {
                mediaPlayer.setDataSource(inputStream.getFD());
            } finally {
                inputStream.close();
            }

            mediaPlayer.prepare();
            // After completion the player is prepared again from the same file, so the next play
            // starts from the beginning.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    handler.removeCallbacks(progressUpdater);
                    handler = null;

                    if (listener != null) {
                        listener.onMessageComplete(message);
                    }

                    prepare();
                }
            });

            // Set only after prepare succeeds. A caught failure leaves it false, so play tries to
            // prepare again.
            prepared = true;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void seekTo(int progress) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(progress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        try {

            if (!prepared) {
                prepare();
            }

            // The position survives a pause, so seeking to it and starting resumes where playback
            // stopped.
            int ms = mediaPlayer.getCurrentPosition();
            mediaPlayer.seekTo(ms);
            mediaPlayer.start();

            if (listener != null) {
                listener.onSeekProgress(0, (int) ChatUtils.getMediaDuration(App.getInstance().getApplicationContext(), Uri.fromFile(new File(message.getAttachment().getLocalPath())), 5));
            }

            scheduleProgress();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the cache entry for the given message's attachment, so the next obtain builds a new
     * player.
     */
    public void release(ChatMessage message) {
        AudioPlayer player = players.remove(message.getAttachment().getId());
        if (player != null && player.mediaPlayer != null) {
            if (player.handler != null) {
                player.handler.removeCallbacks(player.progressUpdater);
            }
            player.mediaPlayer.release();
        }
    }

    public void pause() {
        try {

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.removeCallbacks(progressUpdater);
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        boolean playing = false;
        try {
            playing = mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            // Ignore error
        }
        return playing;
    }

    public void stop() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                prepared = false;
                handler.removeCallbacks(progressUpdater);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
