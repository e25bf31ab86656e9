/*
 * Bound service that plays the audio file of one user library item and forwards player events to
 * an attached MediaPlayerActivity. onBind stores the item from the binding intent, and the client
 * gets this instance through LocalBinder. The client then attaches itself with bindActivity and
 * calls initMediaPlayer, which prepares the file asynchronously so onPrepared can hand the ready
 * player to the activity. Errors and onDestroy release the player and clear its field.
 */
package za.co.lannelor.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import java.io.IOException;

import timber.log.Timber;

import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.ui.MediaPlayerActivity;

public class MediaPlayerService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private final IBinder mBinder = new LocalBinder();
    /**
     * Set only by onBind. initMediaPlayer dereferences it, so it must run after a bind whose
     * intent carried libraryItem.
     */
    protected UserLibraryItem userLibraryItem;

    @Nullable private MediaPlayer mMediaPlayer = null;
    /**
     * Nullable so that callbacks arriving after unbindActivity are skipped rather than sent to a
     * detached activity.
     */
    @Nullable private MediaPlayerActivity activity;

    public MediaPlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        /* Get the user library item and assign to attribute */
        this.userLibraryItem =
                (UserLibraryItem) intent.getSerializableExtra("libraryItem");
        return mBinder;
    }

    public void bindActivity(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    public void unbindActivity() {
        this.activity = null;
    }

    public void initMediaPlayer() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setDataSource(
                    this.userLibraryItem.getFile().getAbsolutePath());
            // Prepares without blocking the caller; the player is ready only once onPrepared has
            // fired.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Timber.e(e, "Error starting media player.");
            // Routes the I/O failure through the same path as a player error, so the activity is
            // told and the half-built player is released.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    // The Binder class that holds the Service
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private void destroyMediaPlayer() {
        if (this.mMediaPlayer != null) {
            if (this.mMediaPlayer.isPlaying()) {
                this.mMediaPlayer.stop();
            }
            // stop is called only while playing. reset then release frees the player, and nulling
            // the field lets the callbacks' null checks skip it afterwards.
            this.mMediaPlayer.reset();
            this.mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (this.mMediaPlayer != null) {
            // Rewinds to the start so a later start replays the file. After an error the field is
            // already null, so nothing happens here.
            this.mMediaPlayer.seekTo(0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        if (this.activity != null) {
            this.activity.onMediaError(what, extra);
        }

        destroyMediaPlayer();

        // if we've not handled the error, trigger oncompletion
        // http://developer.android.com/reference/android/media/MediaPlayer.OnErrorListener.html
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (this.activity != null) {
            activity.onMediaPrepared(mediaPlayer);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyMediaPlayer();
    }
}
