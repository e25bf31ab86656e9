package za.co.lannelor.epub.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Web view of the readers: reports swipes and taps to a gesture listener, and the start of a text
 * selection to a context action bar listener, which shows the app's own bar instead of the web
 * view's.
 */
public class EpubWebView extends WebView {
    /// The shortest horizontal move, in dp, taken as a swipe.
    private static final int SWIPE_MIN_DISTANCE_DP = 60;

    @Nullable private EpubGestureListener gestureListener;
    @Nullable private ContextActionBarListener contextActionBarListener;
    private final GestureDetector gestureDetector;

    public EpubWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return gestureListener != null && gestureListener.onSingleTapUp(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the down event was not seen; that fling is ignored.
                if (gestureListener == null || e1 == null) {
                    return false;
                }

                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();

                // The move must be more horizontal than vertical and at least 60 dp, e.g. 120 px
                // at density 2.0.
                if (Math.abs(dx) < Math.abs(dy) || Math.abs(dx) < SWIPE_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                    return false;
                }

                // A positive dx means the finger moved right.
                return dx > 0 ? gestureListener.onSwipeRight() : gestureListener.onSwipeLeft();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupDefaults() {
        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets page media start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    public void setGestureListener(@Nullable EpubGestureListener listener) {
        gestureListener = listener;
    }

    public void setContextActionBarListener(@Nullable ContextActionBarListener listener) {
        contextActionBarListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first; an event it consumes, like a handled tap, never
        // reaches the web view.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * A text selection starts an action mode: with a listener set, the app shows its own bar and
     * the web view's is not started.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (contextActionBarListener == null) {
            return super.startActionMode(callback, type);
        }

        contextActionBarListener.onTextSelectionStarted();

        // Returning null starts no action mode, so the web view's callback is never run.
        return null;
    }

    public interface EpubGestureListener {
        /// @return true when the swipe is consumed.
        boolean onSwipeRight();

        boolean onSwipeLeft();

        /// @return true when the tap is consumed; false lets it reach the page.
        boolean onSingleTapUp(MotionEvent e);
    }

    public interface ContextActionBarListener {
        void onTextSelectionStarted();
    }
}
