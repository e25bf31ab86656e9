/*
 * Drives MediaPlayerActivity against Robolectric's MediaPlayer, extended by ShadowDecoder with a
 * frame size and the surface it draws on. setUp resets the decoder's statics and registers a
 * create listener, so media always holds the player the activity made. Each test registers a
 * file's length with download, opens the player with open, which fires the surface-created
 * callbacks, and moves playback time forward by idling the main looper with play. surface
 * simulates the window creating and destroying the surface, numbering each creation, so
 * drawsOnTheSurface can tell the current surface from an earlier one.
 */
package za.co.lannelor.media;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import za.co.lannelor.Downloads;
import za.co.lannelor.TestHost;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.MediaPlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing a downloaded song or video: play, pause, seek, the times, the position kept between
 * opens, the video's surface, a file that can't be played and playing a song again after its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = MediaPlayerTest.ShadowDecoder.class)
public class MediaPlayerTest {
    /** The lengths of the served files in ms. */
    private static final int BIRDSONG_MS = 1071, WAVES_MS = 1000;
    /** The player the app created last. */
    private MediaPlayer media;
    /**
     * Set by open, then used by surface and by tests that drive the lifecycle.
     */
    private ActivityController<MediaPlayerActivity> controller;
    /**
     * Counts surface creations, giving each created surface a distinct number: 1 for the first, 2
     * after the screen goes off and on again.
     */
    private int surfaces;

    /**
     * The media host's decoder beyond Robolectric's player: the frame size of the video it plays
     * (0 for audio) and the surface it draws on, the one it was handed while that surface existed.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowDecoder extends ShadowMediaPlayer {
        /** The square frame's side in pixels, and the host's surface: 0 while there is none, a new number each time it is created. */
        static int frame, surface;
        /**
         * The surface number in effect at the last setDisplay call, or 0 after a null holder.
         */
        private int drawsOn;

        @Implementation
        protected int getVideoWidth() {
            return frame;
        }

        @Implementation
        protected int getVideoHeight() {
            return frame;
        }

        @Implementation
        protected void setDisplay(SurfaceHolder holder) {
            // For example, setDisplay while surface is 1 stores 1. After surface(false) and
            // surface(true), surface is 2, so the player draws on the new surface only if
            // setDisplay is called again.
            drawsOn = holder == null ? 0 : surface;
        }
    }

    @Before
    public void setUp() {
        TestHost.newProcess();
        Downloads.signIn();
        // The statics outlive each test, so a video's frame size or surface number would otherwise
        // carry into the next one.
        ShadowDecoder.frame = 0;
        ShadowDecoder.surface = 0;
        // Called for each MediaPlayer created, so a player recreated on reopen replaces the one
        // kept before.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            media = player;
            // A call in a state that doesn't allow it reports an error, as on a device.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
    }

    @After
    public void tearDown() {
        TestHost.finish();
    }

    /** The served file downloaded as the product, known to the host's player by its length. */
    private static long download(int entityId, String label, Product.DOCUMENT_TYPE type, String served, int lengthMs) throws Exception {
        File file = Downloads.copy(served, entityId);
        // MediaInfo(lengthMs, 0) gives the file its length and a preparation delay of 0, so it
        // becomes ready at once; files are matched by absolute path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        return Downloads.download(entityId, label, type, file, false);
    }

    /** Taps the item in the list and shows the player it starts; the host creates its surface. */
    private MediaPlayerActivity open(long productId) {
        controller = Downloads.openReader(productId, MediaPlayerActivity.class);
        // The surface is created right after the activity, so callbacks registered while it is set
        // up receive surfaceCreated.
        surface(true);
        return controller.get();
    }

    private MediaPlayerActivity openAndPlay(long productId) {
        MediaPlayerActivity player = open(productId);
        // The pause button appears only once playback has started.
        TestHost.waitFor("playback", 30000, () -> player.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);
        return player;
    }

    /** The window creates or destroys the surface view's surface, as a device does when it shows or hides it. */
    private void surface(boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.get().findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        // The number is set before the callbacks run, so a setDisplay made inside surfaceCreated
        // records the new surface.
        ShadowDecoder.surface = created ? ++surfaces : 0;
        // The callbacks are copied so the loop is not disturbed if one of them adds or removes a
        // callback.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    private static boolean drawsOnTheSurface(MediaPlayer media) {
        // The non-zero check matters: with no surface, a drawsOn of 0 would otherwise match
        // surface 0.
        return ShadowDecoder.surface != 0 && ((ShadowDecoder) Shadow.extract(media)).drawsOn == ShadowDecoder.surface;
    }

    /** Lets the given time pass. */
    private static void play(int ms) {
        // Advancing the main looper's clock also advances the shadow player's position, and runs
        // any tasks that fall due, such as UI updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(MediaPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void aTapOnADownloadedSongPlaysPausesSeeksAndTheNextOpenResumesWhereItWasClosed() throws Exception {
        long id = download(104, "Birdsong at Dawn", Product.DOCUMENT_TYPE.AUDIO, "birdsong-at-dawn.mp3", BIRDSONG_MS);
        MediaPlayerActivity player = openAndPlay(id);
        assertEquals("Birdsong at Dawn", player.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, player.findViewById(R.id.image_layout).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.surface_view).getVisibility());

        play(400);
        assertEquals(400, media.getCurrentPosition());
        // 400 ms shows as 00:00 and the 1071 ms length as 00:01, so both times are shown in whole
        // seconds.
        assertEquals("00:00", text(player, R.id.progress_time_elapsed));
        assertEquals("00:01", text(player, R.id.progress_time_total));

        // A tap on the background shows the media tools, which the pause button needs before it
        // can be clicked.
        TestHost.click(player, R.id.media_background);
        assertEquals(View.VISIBLE, player.findViewById(R.id.media_tools).getVisibility());
        TestHost.click(player, R.id.btn_pause);
        int pausedAt = media.getCurrentPosition();
        ImageView jacket = player.findViewById(R.id.product_image);
        // Each check lets 50 ms pass until the jacket image has loaded; since the player is
        // paused, its position must not move meanwhile.
        TestHost.waitFor("the jacket", 30000, () -> {
            play(50);
            return jacket.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        assertFalse(media.isPlaying());
        assertEquals(pausedAt, media.getCurrentPosition());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_play).getVisibility());

        SeekBar bar = player.findViewById(R.id.progress_seekbar);
        long t = SystemClock.uptimeMillis();
        // A tap at three quarters of the bar seeks to about 803 of 1071 ms, which is why the
        // position is then checked to be above 700, and playback resumes.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f, 0));
        TestHost.runOnce();
        assertTrue(media.isPlaying());
        assertTrue(media.getCurrentPosition() > 700);

        int closedAt = media.getCurrentPosition();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        openAndPlay(id);
        // The position at close is kept, and the next open starts playing from it.
        assertEquals(closedAt, media.getCurrentPosition());
    }

    @Test
    public void aVideoPlaysOnItsSurfaceAlsoAfterTheScreenWasOff() throws Exception {
        ShadowDecoder.frame = 64;
        MediaPlayerActivity player = openAndPlay(download(106, "Waves", Product.DOCUMENT_TYPE.VIDEO, "waves.mp4", WAVES_MS));
        SurfaceView surface = player.findViewById(R.id.surface_view);
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.image_layout).getVisibility());
        // The square frame fits the screen's width.
        assertEquals(360, surface.getLayoutParams().width);
        assertEquals(360, surface.getLayoutParams().height);
        assertTrue(drawsOnTheSurface(media));

        controller.pause().stop();
        // Stopping the activity and then destroying the surface matches the screen turning off;
        // surface 1 is gone.
        surface(false);
        controller.restart().start().resume();
        // The new surface gets number 2, and the player must be handed it to draw again.
        surface(true);
        play(300);
        assertTrue(media.isPlaying());
        assertTrue(drawsOnTheSurface(media));
    }

    @Test
    public void leavingBeforeThePlayerConnectsLetsItsServiceGo() throws Exception {
        long id = download(104, "Birdsong at Dawn", Product.DOCUMENT_TYPE.AUDIO, "birdsong-at-dawn.mp3", BIRDSONG_MS);
        Downloads.open(id);
        Intent intent = Downloads.started(MediaPlayerActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        // The screen's lookup before it binds the service waits for the busy database, so the user leaves first.
        Object database = ReflectionHelpers.getField(app.getContentResolver().acquireContentProviderClient(
                LannelorContract.ProductsUserMetaData.buildUserProductsMetaUri()).getLocalContentProvider(), "databaseHelper");
        // Holding the database helper's monitor keeps the activity's lookup waiting while it is
        // created and destroyed.
        synchronized (database) {
            Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().pause().stop().destroy();
        }
        // Waits until either a player has been created or an unbinding has been recorded. The
        // checks that follow then require that no connection is still bound and no player was
        // made.
        TestHost.waitFor("the service connection", 30000, () -> media != null || !shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(media);
    }

    @Test
    public void aFileThatFailsToPlayShowsTheErrorAndCloses() throws Exception {
        File file = Downloads.file(106);
        FileUtils.writeStringToFile(file, "not a video", StandardCharsets.UTF_8);
        // The host's decoder can't read it: it never gets ready and reports the error instead.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(0, -1));
        MediaPlayerActivity player = open(Downloads.download(106, "Waves", Product.DOCUMENT_TYPE.VIDEO, file, false));
        TestHost.waitFor("the player", 30000, () -> media != null);
        // The error is delivered as a device reports an unreadable file: an unknown error with
        // MEDIA_ERROR_MALFORMED as the extra code.
        shadowOf(media).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.alert_dialog_media_failed), shadowOf(dialog).getMessage().toString());
        // Dismissing the dialog with its neutral button closes the player.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestHost.waitFor("the player to close", 5000, player::isFinishing);
    }

    @Test
    public void aFileThatCanNotBeOpenedShowsTheError() throws Exception {
        File file = Downloads.file(104);
        // setDataSource on this path throws the IOException, so the file fails before it can be
        // prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()), new IOException("not found"));
        MediaPlayerActivity player = open(Downloads.download(104, "Birdsong at Dawn", Product.DOCUMENT_TYPE.AUDIO, file, false));
        TestHost.waitFor("the error", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(player.getString(R.string.alert_dialog_media_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void playAgainAfterTheSongHasEnded() throws Exception {
        MediaPlayerActivity player = openAndPlay(download(104, "Birdsong at Dawn", Product.DOCUMENT_TYPE.AUDIO, "birdsong-at-dawn.mp3", BIRDSONG_MS));
        // 100 ms past the end the song has completed, and the play button replaces the pause
        // button.
        play(BIRDSONG_MS + 100);
        assertFalse(media.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_play).getVisibility());

        TestHost.click(player, R.id.media_background);
        TestHost.click(player, R.id.btn_play);
        play(300);
        assertTrue(media.isPlaying());
        // Playing after the end starts again from 0, so after 300 ms the position is exactly 300.
        assertEquals(300, media.getCurrentPosition());
    }
}
