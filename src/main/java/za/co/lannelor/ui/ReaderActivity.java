/*
 * Provides the shared lifecycle of a document reader screen. It restores the product, library item
 * and optional licence key, sets up the toolbar, footer and action bar, and opens the document on
 * a background executor through the subclass's loadReader. The outcome is reported on the UI
 * thread. Once the subclass calls onReaderReady, a cursor loader fetches the user's highlights and
 * hands them to applyCurrentPageHighlights. An idle timer, reset on each interaction, records one
 * idle event per idle stretch. Closing goes through prepareToCloseReader, and onDestroy unloads
 * the reader on its own thread.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.FileNotFoundException;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.widget.CabColorBtn;
import za.co.lannelor.util.InvalidPermissionsException;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.UIUtil;

/**
 * Subclasses supply creating, drawing highlights for, remembering the position of and unloading
 * the concrete reader, while this class fixes the order and threads those calls run on.
 */
abstract class ReaderActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id that both onCreateLoader and onLoadFinished switch on; any other id produces a
     * null loader and is ignored when finished.
     */
    private static final int loaderHighlights = 100;

    /**
     * Product object containing the product details
     */
    protected Product product;

    /**
     * File object for the item to open
     */
    protected File file;

    /**
     * UserLibraryItem for the item to open
     */
    protected UserLibraryItem userLibraryItem;

    /**
     * The LicenceKey that can decrypt the item
     */
    @Nullable
    protected LicenceKey licenceKey;

    /**
     * Set only by onReaderReady; it decides whether a newly delivered highlights cursor is drawn
     * straight away and whether closing must first remember the reader position.
     */
    protected boolean readerReady = false;

    /**
     * Latest cursor delivered by the highlights loader, or null before the first delivery;
     * getHighlightById rewinds and scans it on every call.
     */
    @Nullable
    protected Cursor highlights;

    /**
     * Stores whether the activity was paused
     */
    private boolean mWasPaused = false;

    /**
     * Whether the user timed out idle
     */
    private boolean mWasIdle = false;

    /**
     * The contextual action bar slid in and out by showCab and hideCab, whose null checks cover
     * the time before binding and after unbind clears it.
     */
    protected @BindView(R.id.cab)
    LinearLayout mCab;
    protected @BindView(R.id.cab_color1)
    CabColorBtn mCabColor1;
    protected @BindView(R.id.cab_color2)
    CabColorBtn mCabColor2;
    protected @BindView(R.id.cab_color3)
    CabColorBtn mCabColor3;
    protected @BindView(R.id.cab_color4)
    CabColorBtn mCabColor4;
    protected @BindView(R.id.cab_color5)
    CabColorBtn mCabColor5;
    protected @BindView(R.id.cab_color_selector)
    LinearLayout mCabColorSelector;
    protected @BindView(R.id.app_bar)
    Toolbar mAppBar;

    protected @BindView(R.id.reader_footer)
    LinearLayout mFooter;

    protected @BindView(R.id.footer_title)
    TextView mFooterTitle;

    protected @BindView(R.id.loading) FrameLayout loadingContent;

    protected @BindView(com.pdftron.pdf.tools.R.id.container) FrameLayout mContainer;

    protected @BindView(R.id.main_content) LinearLayout mainContent;

    /**
     * Loaded in onCreate so both slide animations exist before showCab or hideCab can run.
     */
    public Animation bottomUp;
    public Animation bottomDown;

    @BindView(R.id.cab_btn_highlight) AppCompatImageButton mCabHighlight;

    @BindView(R.id.cab_btn_note) ImageButton mCabNote;

    @BindView(R.id.cab_btn_highlight_remove) AppCompatImageButton mCabRemove;
    /**
     * Handler that posts the idle callback
     */
    private final IdleHandler idleHandler = new IdleHandler();

    /**
     * How long the user is allowed to be idle before calling idle handler
     */
    private final static long IDLE_USER_TIME_MS = 15L * // m
            60L * // s
            1000L; // ms

    /**
     * Runnable to be run when user is idle
     */
    private final Runnable idleCallback = new Runnable() {
        @Override
        public void run() {
            // Runs IDLE_USER_TIME_MS after the last reset, which is 15 × 60 × 1000 = 900000 ms.
            // mWasIdle makes it record at most one idle event until resetIdleTimer or
            // stopIdleTimer clears the flag, and nothing is tracked while product is null.
            if (product != null) {
                if(!mWasIdle) {
                    TrackingUtil.trackEvent("idle", String.valueOf(product.getEntityId()));
                    mWasIdle = true;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first launch the objects come from the intent extras; after recreation they come from
        // the bundle written by onSaveInstanceState under the same three keys.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();

            // Product and library item are both required, while the licence key is optional and
            // stays null when absent, which initReader accepts only for unencrypted items.
            if (!intent.hasExtra("product") || !intent.hasExtra("libraryItem")) {
                finish();
            }

            product = (Product) intent.getSerializableExtra("product");
            userLibraryItem = (UserLibraryItem) intent.getSerializableExtra("libraryItem");
            licenceKey = (LicenceKey) intent.getSerializableExtra("licenceKey");
        } else {
            product = (Product) savedInstanceState.getSerializable("product");
            userLibraryItem = (UserLibraryItem) savedInstanceState.getSerializable("libraryItem");
            licenceKey = (LicenceKey) savedInstanceState.getSerializable("licenceKey");
        }

        // Loaded here so they exist before any action bar call.
        bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
    }

    protected boolean isCabShown() {
        return mCab != null &&  mCab.getVisibility() == View.VISIBLE;
    }
    
    protected void showCab() {
        // Checking the visible state first keeps a repeated call from replaying the slide-up
        // animation on a bar that is already shown.
        if (mCab != null && !isCabShown()) {
            mCab.startAnimation(bottomUp);
            mCab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors showCab: the slide-down animation plays only when the bar is actually visible.
     */
    protected void hideCab() {
        if (mCab != null && isCabShown()) {
            mCab.startAnimation(bottomDown);
            mCab.setVisibility(View.GONE);
        }
    }

    /**
     * Reset the idle timer
     */
    protected void resetIdleTimer() {
        // Removing any pending callback first keeps at most one queued, so the countdown always
        // restarts from now; clearing mWasIdle lets the next idle stretch be tracked again.
        idleHandler.removeCallbacks(idleCallback);
        idleHandler.postDelayed(idleCallback, IDLE_USER_TIME_MS);
        mWasIdle = false;
    }

    /**
     * Stops the idle timer
     */
    protected void stopIdleTimer() {
        idleHandler.removeCallbacks(idleCallback);
        mWasIdle = false;
    }

    /**
     * Called by implementations once the reader is ready
     */
    public void onReaderReady() {
        // Subclasses call this once their reader is usable; initLoader reuses an existing loader
        // with this id instead of starting a second query, and any cursor it delivers is drawn
        // because readerReady is now true.
        readerReady = true;
        resetIdleTimer();
        getLoaderManager().initLoader(loaderHighlights, null, this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same keys onCreate reads back when the activity is recreated.
        outState.putSerializable("product", product);
        outState.putSerializable("libraryItem", userLibraryItem);
        outState.putSerializable("licenceKey", licenceKey);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bound views are dereferenced from here on, so the layout must already be set and
        // bound by the time onCreate has finished.
        setSupportActionBar(mAppBar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(product.getLabel());
            // The label is set on the action bar but its title is hidden; the footer shows the
            // label instead.
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        mFooterTitle.setText(product.getLabel());

        // Without annotation support every colour, highlight, remove and note button is hidden,
        // leaving the action bar without those actions.
        if (LannelorApplication.allowAnnotations()) {
            //Set colors for color selector items
            mCabColor1.setColor(ContextCompat.getColor(this, R.color.highlight_color1));
            mCabColor2.setColor(ContextCompat.getColor(this, R.color.highlight_color2));
            mCabColor3.setColor(ContextCompat.getColor(this, R.color.highlight_color3));
            mCabColor4.setColor(ContextCompat.getColor(this, R.color.highlight_color4));
            mCabColor5.setColor(ContextCompat.getColor(this, R.color.highlight_color5));
        } else {
            mCabColor1.setVisibility(View.GONE);
            mCabColor2.setVisibility(View.GONE);
            mCabColor3.setVisibility(View.GONE);
            mCabColor4.setVisibility(View.GONE);
            mCabColor5.setVisibility(View.GONE);
            mCabHighlight.setVisibility(View.GONE);
            mCabRemove.setVisibility(View.GONE);
            mCabNote.setVisibility(View.GONE);
        }

        // Opening the document runs off the UI thread, and initReader posts its own outcome back.
        LannelorApplication.mExecutor.execute(this::initReader);
    }

    @WorkerThread
    final void initReader() {
        // error stays null only when loadReader returns without throwing; every failure path sets
        // a localized message for the dialog.
        String error = null;
        String errorMsg;
        file = userLibraryItem.getFile();

        if (!file.exists()) {
            final Exception e = new FileNotFoundException(file.getAbsolutePath());
            Timber.e(e, "Error loading document.");
            error = getString(R.string.error_reader_opening_item);

        } else if(userLibraryItem != null && product != null) {
            // An encrypted item needs a licence key while an unencrypted one opens without.
            // Example: an encrypted item with a null key gets the no-keys message and loadReader
            // is never called.
            if(!userLibraryItem.isEncrypted() || (userLibraryItem.isEncrypted() && licenceKey != null)) {
                try {
                    // The open event is tracked before loading, so it is recorded even when
                    // loadReader then throws.
                    TrackingUtil.trackEvent("open", String.valueOf(product.getEntityId()));

                    loadReader();
                } catch (InvalidPermissionsException e) {
                    errorMsg = getString(R.string.error_reader_permissions);
                    error = errorMsg;
                    Timber.e(e, errorMsg);

                } catch (Exception e) {
                    errorMsg = getString(R.string.error_reader_opening_item);
                    error = errorMsg;
                    Timber.e(e, errorMsg);
                }
            } else {
                // No exception is logged here; only the missing-key message reaches the dialog.
                error = getString(R.string.error_reader_no_keys);
            }
        } else {
            error = getString(R.string.error_reader_opening_item);
        }

        // Copied into a final local so the UI-thread lambda can capture it.
        final String loadError = error;

        // Report the result on the UI thread
        runOnUiThread(() -> {
            if(loadError == null) {
                onReaderLoaded();
            } else {
                // Any failure ends in the error dialog, whose only button finishes the activity.
                showReaderCrashDialog(loadError);
            }
        });
    }

    @Override
    public void onUserInteraction() {
        // Every touch, key or trackball event restarts the idle countdown.
        resetIdleTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Makes the next onResume restart the highlights loader, so the query runs again after the
        // screen returns.
        mWasPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The countdown restarts when the screen stops, so an idle event can still be recorded a
        // full interval after the reader leaves the foreground.
        resetIdleTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resetIdleTimer();

        // The first resume only initialises the loader; each resume after a pause restarts it. The
        // flag is cleared afterwards so a plain resume does not restart it again.
        if (mWasPaused) {
            Timber.d("OnResume: Restart loader");
            getLoaderManager().restartLoader(loaderHighlights, null, this);
        } else {
            Timber.d("OnResume: Init loader");
            getLoaderManager().initLoader(loaderHighlights, null, this);
        }

        mWasPaused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer first keeps the idle callback from running after destruction.
        // Unloading runs on a separate thread because unloadReader is a worker-thread call, and
        // any exception it throws is only logged.
        stopIdleTimer();
        new Thread() {
            @Override
            public void run() {
                try{
                    unloadReader();
                } catch (Exception e) {
                    Timber.e(e, "Failed to unload reader.");
                }
            }
        }.start();
    }

    @Nullable
    protected Highlight getHighlightById(String highlightId) {
        Highlight h = null;

        if (highlights != null) {
            // Rewinding to before the first row makes the scan independent of where an earlier
            // read left the cursor. The loop does not stop at a match, so when two rows share an
            // id the later one is returned; no match returns null.
            highlights.moveToPosition(-1);

            while (highlights.moveToNext()) {
                final String id = highlights.getString(
                        highlights.getColumnIndexOrThrow("id"));

                if (id.equals(highlightId)) {
                    h = LannelorContract.Highlights.fromCursor(highlights);
                }
            }
        }

        return h;
    }

    /**
     * Disables the default transition animation
     */
    @Override
    public void finish() {
        super.finish();

        // Passing 0 for both animations means no transition plays when the activity closes.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onRestart() {
        Timber.d("onRestart");
        super.onRestart();
    }

    /**
     * Implements loading screen for readers
     */
    @UiThread
    public void prepareToOpen() {
        // Swaps the main content for the loading overlay while the document opens.
        loadingContent.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
    }

    /**
     * When leaving a document - show the UI to the user waiting for it to close
     */
    @UiThread
    public void prepareToCloseReader() {
        Timber.d("Preparing to close reader ...");

        loadingContent.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
        // These two views are looked up by id here because they are not among the bound fields.
        final TextView loadingText = ButterKnife.findById(this, R.id.loading_text);
        final ProgressBar loadingProgress = ButterKnife.findById(this, R.id.progress_bar);

        loadingText.setText(R.string.please_wait);
        loadingProgress.setIndeterminate(true);

        TrackingUtil.trackEvent("close", String.valueOf(product.getEntityId()));

        // A reader that never became ready has no position to save, so the activity finishes at
        // once. Otherwise this method does not finish, leaving that to the subclass's
        // rememberLastPosition.
        if (readerReady) {
            Timber.d("Reader was ready, remembering last position ...");

            rememberLastPosition();
        } else {
            Timber.d("Reader was not ready, finishing activity ...");

            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true consumes the up action, so the same close path as back runs instead of
        // the default navigation.
        prepareToCloseReader();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The default back handling is never called, so closing always passes through
        // prepareToCloseReader.
        prepareToCloseReader();
    }

    /**
     * Called when the reader has been initialised and should remember the last position and unload
     * the reader
     */
    @UiThread
    public abstract void rememberLastPosition();

    /**
     * Called when the underlying reader should be unloaded
     */
    @WorkerThread
    public abstract void unloadReader() throws Exception;

    /**
     * Called when the current page contents were loaded and should be highlighted
     */
    @UiThread
    protected abstract void applyCurrentPageHighlights();

    /**
     * Called when the reader should be created
     */
    @WorkerThread
    public abstract void loadReader() throws Exception;

    /**
     * Called when the reader has been created
     */
    @UiThread
    public abstract void onReaderLoaded();

    /**
     * Called when the reader has crashed or some loading exception has been thrown
     * @param message The message of the dialog of the crash reason
     */
    @UiThread
    public void showReaderCrashDialog(String message) {
        // The null checks cover a failure that arrives before the views are bound. The loading
        // overlay stays visible behind the dialog.
        if (mainContent != null) {
            mainContent.setVisibility(View.GONE);
        }

        if (loadingContent != null) {
            loadingContent.setVisibility(View.VISIBLE);
        }

        UIUtil.showActivityDialog(
                new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_error_title)
                .setMessage(message)
                .setNeutralButton(R.string.alert_dialog_ok, (dialog, whichButton) -> {
                    finish();
                })
                .create(),
                this
        );
    }

    public boolean isAppBarHidden() {
        // An unbound toolbar counts as hidden, so toggleToolbar would then leave fullscreen.
        return mAppBar == null || mAppBar.getVisibility() != View.VISIBLE;
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            if (mAppBar != null) {
                mAppBar.setVisibility(View.GONE);
            }
            if (mFooter != null) {
                mFooter.setVisibility(View.GONE);
            }
            UIUtil.hideSystemUI(mContainer);
        } else {
            if (mAppBar != null) {
                mAppBar.setVisibility(View.VISIBLE);
            }
            if (mFooter != null) {
                mFooter.setVisibility(View.VISIBLE);
            }
            UIUtil.showSystemUI(mContainer);
        }
    }

    public void toggleToolbar() {
        // Example: with the toolbar visible, isAppBarHidden returns false, so setFullscreen(true)
        // hides the toolbar, the footer and the system UI.
        setFullscreen(!isAppBarHidden());
    }

    public boolean handleExternalUrl(String url) {
        boolean handled = false;

        if (url != null) {
            // Only mailto and http-prefixed links are handled, which includes https; anything
            // else, or null, returns false so the caller can deal with it.
            if (url.startsWith("mailto:")) {
                showSendEmail(url);
                handled = true;
            } else if (url.startsWith("http")) {
                showWebPage(url);
                handled = true;
            }
        }

        return handled;
    }

    public void showWebPage(String uri) {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(browserIntent);
    }

    public void showSendEmail(String uri) {
        // Only the recipient parsed from the mailto link is placed in the intent; the
        // message/rfc822 type narrows the chooser to apps that handle email.
        final MailTo mt = MailTo.parse(uri);
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
        startActivity(Intent.createChooser(emailIntent, "Send your email in:"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Timber.d("onCreateLoader: %s", id);
        Loader<Cursor> cursorLoader = null;

        switch (id) {
            case loaderHighlights:
                // Highlights are limited to this product and the signed-in user, exclude
                // soft-deleted rows and come oldest first.
                final int userId = LannelorApplication.getAuthCredentials().getUserId();

                final Uri highlightsUri = LannelorContract.Highlights.buildHighlightLocationUri();
                final String where =
                        "highlight.asset_id = ?  AND highlight._user_id = ? AND highlight.deleted = 0";

                // These fill the two placeholders of the where clause in order: asset id, then
                // user id.
                final String[] whereArgs = {
                        String.valueOf(product.getEntityId()),
                        String.valueOf(userId)};

                final String orderBy = "highlight.createdDate ASC";

                cursorLoader = new CursorLoader(this, highlightsUri, null, where, whereArgs, orderBy);
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Timber.d("onLoaderFinished#%s (readerReady: %s)", loader.getId(), readerReady);

        switch (loader.getId()) {
            case loaderHighlights:
                // The cursor is kept even before the reader is ready, so getHighlightById can
                // already use it; drawing waits until readerReady is true.
                highlights = data;
                if (readerReady) {
                    applyCurrentPageHighlights();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Timber.d("onLoaderReset");
    }

    /**
     * Ignores all messages and serves only to post idleCallback with a delay on the looper of the
     * thread that builds the activity.
     */
    private static class IdleHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

        }
    }

    /**
     *
     * @param v is the CabColorBtn button clicked
     * @return the color associated with the button clicked
     */
    public int getColorByCab(View v) {
        // Any view other than colours 2 to 5, including colour 1 itself, maps to the first
        // highlight colour.
        int highlightColor;
        switch(v.getId()) {
            case R.id.cab_color2:
                highlightColor = ContextCompat.getColor(this, R.color.highlight_color2);
                break;
            case R.id.cab_color3:
                highlightColor = ContextCompat.getColor(this, R.color.highlight_color3);
                break;
            case R.id.cab_color4:
                highlightColor = ContextCompat.getColor(this, R.color.highlight_color4);
                break;
            case R.id.cab_color5:
                highlightColor = ContextCompat.getColor(this, R.color.highlight_color5);
                break;
            case R.id.cab_color1:
            default:
                highlightColor = ContextCompat.getColor(this, R.color.highlight_color1);
                break;
        }
        return highlightColor;
    }
}
