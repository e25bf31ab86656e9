/*
 * Static helpers for screens: they turn an Intent into fragment arguments, toggle immersive system
 * UI flags on a view, request and drop music audio focus through the application's AudioManager,
 * and show or dismiss dialogs only when their guards pass.
 */
package za.co.lannelor.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import za.co.lannelor.LannelorApplication;

public abstract class UIUtil {

    /**
     * Returns an empty Bundle for a null intent. The data Uri is stored under _uri before the
     * extras are copied in, so an extra that is itself named _uri overwrites it.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extra = intent.getExtras();
        if (extra != null) {
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }

    public static void hideSystemUI(ViewGroup view) {
        // IMMERSIVE keeps the status and navigation bars hidden until the user swipes from an
        // edge. The LAYOUT flags lay content out as if the bars were absent, so the content does
        // not jump when they reappear.
        view.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    public static void showSystemUI(ViewGroup view) {
        // Keeps the same three LAYOUT flags as hideSystemUI, so showing the bars does not resize
        // the content.
        view.setSystemUiVisibility(
                       View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                               View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Asks for long-term focus on the music stream and returns true only for
     * AUDIOFOCUS_REQUEST_GRANTED; any other result gives false.
     */
    public static boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener l){
        AudioManager audioManager = (AudioManager) LannelorApplication
                .one().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        boolean grant = false;
        int result = audioManager.requestAudioFocus(l,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        switch (result) {
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:grant = true;
        }
        return grant;
    }

    public static void dropAudioFocus(AudioManager.OnAudioFocusChangeListener l){
        AudioManager audioManager = (AudioManager) LannelorApplication
                .one().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Pass the same listener that was used in requestAudioFocus, because focus is released per
        // listener.
        audioManager.abandonAudioFocus(l);
    }

    /**
     * Shows the dialog only while the activity is not finishing.
     */
    public static void showActivityDialog(@Nullable Dialog d, Activity activity) {
        if (d != null && activity != null && !activity.isFinishing()) {
            d.show();
        }
    }

    /**
     * Dismisses the dialog only while it is showing and the activity is not finishing.
     */
    public static void dismissActivityDialog(@Nullable Dialog d, Activity activity) {
        if (d != null && activity != null && d.isShowing() && !activity.isFinishing()) {
            try {
                d.dismiss();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Dismisses the dialog if it is showing.
     */
    public static void dismissActivityDialog(@Nullable Dialog d) {
        if (d != null && d.isShowing() ) {
            try {
                d.dismiss();
            } catch (Exception e) {
                // ignored
            }
        }
    }

}
