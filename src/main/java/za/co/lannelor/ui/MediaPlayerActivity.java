/*
 * Plays one library item's audio or video full screen, with play and pause buttons, a seek bar and
 * a toolbar that a tap on the media area shows or hides. onCreate loads the item's saved metadata
 * on a background executor and binds to MediaPlayerService. Once connected, the service gets this
 * activity and is told to set up its player. onMediaPrepared then takes over a player, resumes
 * from the saved position and starts a 15 ms loop that keeps the buttons and seek bar in step.
 * Leaving through finish writes the current position back to the metadata, and onDestroy unbinds
 * and stops the service.
 */
package za.co.lannelor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.services.MediaPlayerService;
import za.co.lannelor.util.JacketImageUtil;
import za.co.lannelor.util.UIUtil;

public class MediaPlayerActivity extends AppCompatActivity
        implements AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback {

    /**
     * Null until onMediaPrepared hands over a player, and set back to null on a media error, on
     * service disconnect and in onDestroy; the seek-bar loop and most handlers test it before use.
     */
    @Nullable MediaPlayer mMediaPlayer;
    @Nullable private MediaPlayerService mService;
    @BindView(R.id.app_bar) protected Toolbar mAppBar;
    @BindView(R.id.btn_pause) protected ImageButton mBtnPause;
    @BindView(R.id.btn_play) protected ImageButton mBtnPlay;
    @BindView(R.id.image_layout) protected LinearLayout mImageLayout;
    @BindView(R.id.product_image) protected ImageView mImageView;
    @BindView(R.id.progress_time_elapsed) protected TextView mProgressElapsedText;
    @BindView(R.id.progress_time_total) protected TextView mProgressTotalText;
    @BindView(R.id.media_background) protected FrameLayout mMediaLayout;
    @BindView(R.id.progress_seekbar) SeekBar mSeekBar;
    @BindView(R.id.media_tools) protected LinearLayout mMediaToolsLayout;
    @BindView(R.id.surface_view) protected SurfaceView mSurfaceView;
    protected SurfaceHolder mSurfaceHolder;
    protected UserLibraryItem userLibraryItem;
    protected UserProductMeta userProductMeta;
    private Unbinder butterKnifeUnbinder;
    private boolean isToolsShown = false;
    /**
     * Set only in onServiceConnected, so onDestroy can tell whether there is a binding to undo.
     */
    private boolean mBound = false;

    /*
     * SeekBar Updates
     */

    final Handler mSeekHandler = new Handler();
    /**
     * True while the user's finger is on the seek bar, so the update loop does not pull the thumb
     * away from where it is being dragged.
     */
    boolean mIsSeeking = false;
    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @SuppressLint("SetTextI18n")
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for programmatic progress changes as well as drags, so both labels follow the
            // loop's updates and the user's scrubbing alike.
            mProgressElapsedText.setText(milliSecondsToTimer(progress));
            mProgressTotalText.setText(milliSecondsToTimer(seekBar.getMax()));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsSeeking = true;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsSeeking = false;
            if (mMediaPlayer != null) {
                // Dropping the thumb at the very end pauses instead of starting; anywhere else a
                // paused player is started and the update loop is posted again so the buttons
                // catch up.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    mMediaPlayer.pause();
                } else if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                    mSeekHandler.post(mUpdateSeekBarRunnable);
                }
                // The seek runs after the start/pause decision, so playback continues from the
                // dropped position.
                mMediaPlayer.seekTo(seekBar.getProgress());
            }
        }

    };

    private final Runnable mUpdateSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            // The handler is created with the activity on the main thread, so this wrapper runs
            // the UI work straight away there.
            MediaPlayerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view fields become null after the Butter Knife unbind in onDestroy, so a
                    // late tick must not touch them.
                    if (mMediaPlayer != null && mBtnPause != null && mBtnPlay != null) {
                        boolean isPlaying = false;
                        try {
                            isPlaying = mMediaPlayer.isPlaying();
                        } catch (Exception ignore) {}
                        if (isPlaying) {
                            mBtnPause.setVisibility(View.VISIBLE);
                            mBtnPlay.setVisibility(View.GONE);
                            if (!mIsSeeking && mSeekBar != null) {
                                // Max is reset each tick from the duration, so the bar's progress
                                // stays in the same milliseconds as getCurrentPosition.
                                mSeekBar.setMax(mMediaPlayer.getDuration());
                                mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                            }
                        } else {
                            mBtnPause.setVisibility(View.GONE);
                            mBtnPlay.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            if (mMediaPlayer != null) {
                // Re-posts itself every 15 ms for as long as a player is held; setting
                // mMediaPlayer to null ends the loop at its next tick.
                mSeekHandler.postDelayed(this, 15);
            }
        }
    };

    /*
     * MediaPlayerService Service Connection and Intent
     */

    private Intent mediaPlayerServiceIntent;
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // A screen left before the service connected lets it go at once.
            if (isDestroyed()) {
                unbindService(this);
                return;
            }

            // We've bound to MediaPlayerService, cast the IBinder and get
            // the MediaPlayerService instance
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            mService = binder.getService();
            mService.bindActivity(MediaPlayerActivity.this);
            // The service is given this activity before the player is set up, so it has an
            // activity to report to.
            mService.initMediaPlayer();

            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            if (mService != null) {
                mService.unbindActivity();
            }
            // Dropping the player also stops the seek-bar loop, and finish then skips saving a
            // position.
            mMediaPlayer   = null;
            mBound         = false;

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_media);
        this.butterKnifeUnbinder = ButterKnife.bind(this);
        setSupportActionBar(mAppBar);

        // A fresh launch reads the item from the intent; a recreated activity reads the copy
        // stored by onSaveInstanceState.
        if (savedInstanceState == null) {

            final Intent intent = getIntent();

            // With no item there is nothing to play; returning here skips all view setup and the
            // service bind.
            if (!intent.hasExtra("libraryItem")) {
                this.finish();
                return;
            }

            this.userLibraryItem = (UserLibraryItem) intent.getSerializableExtra("libraryItem");

        } else {

            this.userLibraryItem = (UserLibraryItem) savedInstanceState.getSerializable("libraryItem");

        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(this.userLibraryItem.getLabel());
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mSurfaceView.getHolder().addCallback(this);
        // The jacket image is what the screen shows while no player is held, and for media without
        // video.
        JacketImageUtil.with(this, this.userLibraryItem, 2, mImageView);

        mBtnPlay.setVisibility(View.VISIBLE);
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
            }
        });

        mBtnPause.setVisibility(View.GONE);
        mBtnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            }
        });

        mMediaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null) {
                    if (isToolsShown) {
                        hideTools();
                    } else {
                        showTools();
                    }
                }
            }
        });

        // Starts in immersive mode with the toolbar and controls hidden; taps on the media area do
        // nothing until a player exists.
        hideTools();

        LannelorApplication.mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Loaded off the main thread and assigned before bindService, so the metadata is
                // in place before the service can connect and onMediaPrepared reads the last
                // position.
                userProductMeta = ProductsUserMetaDataRepo.getProductMetaData(userLibraryItem);

                final Bundle bundle = new Bundle();
                bundle.putSerializable("libraryItem", userLibraryItem);

                mediaPlayerServiceIntent = new Intent(MediaPlayerActivity.this, MediaPlayerService.class);
                mediaPlayerServiceIntent.putExtras(bundle);
                bindService(mediaPlayerServiceIntent, mConnection, Context.BIND_AUTO_CREATE);

            }
        });

    }

    /**
     * Drops the player so no position is saved, and shows a dialog whose only button closes the
     * screen.
     */
    public void onMediaError(int what, int extra) {
        Timber.e("Error occurred trying to play media. What: %s Extra: %s", what, extra);
        mMediaPlayer = null;
        UIUtil.showActivityDialog(new AlertDialog
                .Builder(this)
                .setTitle(R.string.alert_dialog_error_title)
                .setMessage(R.string.alert_dialog_media_failed)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .create(), this);
    }

    /**
     * Takes the given player: attaches it to the surface, sizes the view, asks for audio focus,
     * jumps to the saved position, then starts playback and the update loop; a failure in any step
     * is logged and playback is not started.
     */
    public void onMediaPrepared(@NonNull MediaPlayer mediaPlayer) {

       mMediaPlayer = mediaPlayer;

        try {

            mSurfaceHolder = mSurfaceView.getHolder();
            mMediaPlayer.setDisplay(mSurfaceHolder);
            setupVideoSize();
            UIUtil.requestAudioFocus(this);

            String lastPosition = this.userProductMeta.getLastPosition();

            if (!StringUtils.isEmpty(lastPosition)) {
                // The last position is stored as a string of milliseconds, as written by finish,
                // e.g. "90000" resumes at 1:30.
                mediaPlayer.seekTo(Integer.valueOf(lastPosition));
            }

            mMediaPlayer.start();
            mSeekHandler.post(mUpdateSeekBarRunnable);

        } catch (Exception e) {
            Timber.e(e, "Error starting media of onMediaPrepared.");
        }

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mMediaPlayer == null) {
                    // Gaining focus with no player held closes the screen instead of resuming.
                    finish();
                } else {
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                    // Restores full volume after a duck to 0.1 under
                    // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                finish();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    public void showTools() {
        isToolsShown = true;
        UIUtil.showSystemUI(mMediaLayout);
        mAppBar.setVisibility(View.VISIBLE);
        mMediaToolsLayout.setVisibility(View.VISIBLE);
    }

    public void hideTools() {
        isToolsShown = false;
        UIUtil.hideSystemUI(mMediaLayout);
        mAppBar.setVisibility(View.GONE);
        mMediaToolsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("libraryItem", this.userLibraryItem);
    }

    @Override
    public void finish() {
        // The back button and the toolbar's up arrow both route here, so any exit through them
        // saves the current position in milliseconds to the metadata repository while a player is
        // still held.
        super.finish();
        if (mMediaPlayer != null) {
            int currentPosition = mMediaPlayer.getCurrentPosition();
            this.userProductMeta.setLastPosition(String.valueOf(currentPosition));
            ProductsUserMetaDataRepo.updateProductMetaData(this.userProductMeta);
        }
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Unbinding and stopping happen only if the connection completed; otherwise
        // mediaPlayerServiceIntent may still be null.
        if (mBound && mService != null) {
            mService.unbindActivity();
            unbindService(mConnection);
            stopService(mediaPlayerServiceIntent);
        }

        UIUtil.dropAudioFocus(this);
        // Clearing the player ends the seek-bar update loop at its next tick.
        mMediaPlayer = null;
        // Must come last: after this the bound view fields are null.
        this.butterKnifeUnbinder.unbind();

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void  onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupVideoSize();
    }

    /**
     * Shows the surface for video or the jacket image otherwise, and fits the surface to the
     * screen while keeping the video's aspect ratio. Media with no video reports 0x0, and 0/0 is
     * NaN, which fails the > 0 test.
     */
    private void setupVideoSize() {

        if (mMediaPlayer != null) {

            int videoWidth         = mMediaPlayer.getVideoWidth();
            int videoHeight        = mMediaPlayer.getVideoHeight();
            float videoProportion  = (float) videoWidth / (float) videoHeight;

            if (videoProportion > 0) {
                mImageLayout.setVisibility(View.GONE);
                mSurfaceView.setVisibility(View.VISIBLE);
            } else {
                mImageLayout.setVisibility(View.VISIBLE);
                mSurfaceView.setVisibility(View.GONE);
            }

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            int screenWidth        = size.x;
            int screenHeight       = size.y;
            float screenProportion = (float) screenWidth / (float) screenHeight;

            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();

            // A video wider than the screen fills the width: 1920x1080 (1.78) on a 1080x1920
            // screen gives 1080x606. Otherwise it fills the height: on a 2160x1080 screen it gives
            // 1920x1080.
            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) screenHeight);
                lp.height = screenHeight;
            }

            mSurfaceView.setLayoutParams(lp);

        }

    }

    /**
     * Function to convert milliSeconds to Hours:Minutes:Seconds
     * @param milliseconds to convert to hours, minutes, and seconds.
     */
    public String milliSecondsToTimer(long milliseconds) {

        String finalTimerString = "";
        String minuteString = "";
        String secondsString = "";

        // Hours are shown only when non-zero and wrap at 24, and minutes and seconds are always
        // two digits. E.g. 65,000 ms gives "01:05", 3,725,000 ms gives "1:02:05", and 90,000,000
        // ms (25 h) gives "1:00:00".
        int seconds = (int) ((milliseconds / 1000) % 60);
        int minutes = (int) ((milliseconds / 60000) % 60);
        int hours = (int) ((milliseconds / 3600000) % 24);

        if(hours > 0){
            finalTimerString = hours + ":";
        }

        if (minutes < 10) {
            minuteString = "0" + minutes;
        } else {
            minuteString = "" + minutes;
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        // Append minutes and seconds
        finalTimerString = finalTimerString + minuteString + ":" + secondsString;

        return finalTimerString;

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A surface recreated while a player is held gets the player's output attached again.
        if (mMediaPlayer != null) mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Resizes for the new surface dimensions; with no player held this does nothing.
        setupVideoSize();
    }

}
