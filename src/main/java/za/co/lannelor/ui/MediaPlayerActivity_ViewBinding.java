/*
 * Butter Knife view binding for the media player screen. The constructor looks up each required
 * view by id in the given root and stores it in the matching activity field, with the field name
 * given for the error reported when a view is missing or of the wrong type. unbind nulls every one
 * of those fields and forgets the target, so a second call throws. The activity calls unbind in
 * onDestroy, which is why its late callbacks check the views for null.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

/**
 * The type parameter lets this binding also serve subclasses of the activity, which inherit the
 * same fields.
 */
public class MediaPlayerActivity_ViewBinding<T extends MediaPlayerActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MediaPlayerActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each assignment goes straight into a protected or package-visible field, so the bound fields
    // must not be private.
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    target.mImageLayout = Utils.findRequiredViewAsType(source, R.id.image_layout, "field 'mImageLayout'", LinearLayout.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.product_image, "field 'mImageView'", ImageView.class);
    target.mProgressTotalText = Utils.findRequiredViewAsType(source, R.id.progress_time_total, "field 'mProgressTotalText'", TextView.class);
    target.mProgressElapsedText = Utils.findRequiredViewAsType(source, R.id.progress_time_elapsed, "field 'mProgressElapsedText'", TextView.class);
    target.mBtnPlay = Utils.findRequiredViewAsType(source, R.id.btn_play, "field 'mBtnPlay'", ImageButton.class);
    target.mBtnPause = Utils.findRequiredViewAsType(source, R.id.btn_pause, "field 'mBtnPause'", ImageButton.class);
    target.mMediaLayout = Utils.findRequiredViewAsType(source, R.id.media_background, "field 'mMediaLayout'", FrameLayout.class);
    target.mMediaToolsLayout = Utils.findRequiredViewAsType(source, R.id.media_tools, "field 'mMediaToolsLayout'", LinearLayout.class);
    target.mSurfaceView = Utils.findRequiredViewAsType(source, R.id.surface_view, "field 'mSurfaceView'", SurfaceView.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.progress_seekbar, "field 'mSeekBar'", SeekBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran; the exception stops the bindings being cleared
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAppBar = null;
    target.mImageLayout = null;
    target.mImageView = null;
    target.mProgressTotalText = null;
    target.mProgressElapsedText = null;
    target.mBtnPlay = null;
    target.mBtnPause = null;
    target.mMediaLayout = null;
    target.mMediaToolsLayout = null;
    target.mSurfaceView = null;
    target.mSeekBar = null;

    // Dropping the target releases the activity and marks this binding as spent.
    this.target = null;
  }
}
