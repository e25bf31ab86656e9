/*
 * Pauses Picasso requests tagged with the given context while a RecyclerView is being dragged, and
 * resumes them when the list settles or goes idle.
 */
package za.co.lannelor.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class RecyclerImageOnScrollListener extends RecyclerView.OnScrollListener {
  private final Context context;

  public RecyclerImageOnScrollListener(Context context) {
    this.context = context;
  }

  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    super.onScrollStateChanged(recyclerView, newState);

    if (context != null) {
      switch (newState) {
        case RecyclerView.SCROLL_STATE_DRAGGING:
          // Only requests tagged with this same context object are paused, so image loads must use
          // it as their tag.
          Picasso.with(context).pauseTag(context);
          break;
        // Idle and settling both resume loading, so images load during a fling as well as once the
        // list has stopped.
        case RecyclerView.SCROLL_STATE_IDLE:
          // Fall through.
        case RecyclerView.SCROLL_STATE_SETTLING:
          Picasso.with(context).resumeTag(context);
          break;
      }
    }
  }
}
