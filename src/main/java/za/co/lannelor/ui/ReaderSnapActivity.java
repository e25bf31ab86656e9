/*
 * Serves an unzipped-in-place HTML book through a local HTTP server and shows it full screen in a
 * WebView. onCreate builds the server from two members: fileResolver, which maps each request path
 * to a zip entry or a bundled asset, and preProcessor, which rewrites each served HTML page.
 * loadReader opens the zip, finds the index page and starts the server. onReaderLoaded then points
 * the WebView at that page. unloadReader stops the server and closes the zip. Page scripts reach
 * the activity through the JavaScript object named LauncherUI.
 */
package za.co.lannelor.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.siegmann.epublib.util.IOUtil;
import nl.siegmann.epublib.util.StringUtil;

import timber.log.Timber;

import za.co.lannelor.epub.server.EpubFileDescriptor;
import za.co.lannelor.epub.server.EpubServer;
import za.co.lannelor.epub.ui.widget.EpubChromeClient;
import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.epub.ui.widget.EpubWebViewClient;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.util.MimeTypeUtil;
import za.co.lannelor.util.ZipUtil;

public class ReaderSnapActivity extends ReaderActivity {
    @BindView(value=R.id.reader_ctrl)
    EpubWebView epubWebView;

    private Unbinder butterKnifeUnbinder;
    /**
     * Entry name of the index page found by loadReader; null when neither candidate exists, which
     * onReaderLoaded reports as a crash.
     */
    private String mIndexFilename;

    @Nullable
    private EpubServer server;
    /**
     * Opened in loadReader and closed in unloadReader; fileResolver answers null to every request
     * while this is null.
     */
    @Nullable
    private ZipFile bookFile;

    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_snap);
        this.butterKnifeUnbinder = ButterKnife.bind(this);

        // We are in fullscreen mode
        setFullscreen(true);

        // The loading view covers the screen until the first page finishes loading in
        // onPageFinished.
        prepareToOpen();
        loadingContent.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);

        // The resolver and preprocessor fields are already set here because field initialisers run
        // during construction, before onCreate.
        this.server = new EpubServer("127.0.0.1", 8000, fileResolver, preProcessor);

        epubWebView.setupDefaults();
        EpubInterface epubInterface = new EpubInterface();
        // The name LauncherUI must match the one removed in onDestroy; page scripts call
        // EpubInterface methods through it.
        epubWebView.addJavascriptInterface(epubInterface, "LauncherUI");
        epubWebView.setWebChromeClient(new EpubChromeClient());

        // Returning true from both swipe handlers consumes them, so swipes never turn pages;
        // single taps return false and are left unhandled by this listener.
        epubWebView.setGestureListener(new EpubWebView.EpubGestureListener() {
            @Override
            public boolean onSwipeRight() {
                // squash page swipe right gesture
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                // squash page swipe left gesture
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        });

        epubWebView.setWebViewClient(new EpubWebViewClient() {
            // Per-client flag, so only the first finished load reveals the content; later in-book
            // navigation leaves the views alone.
            private boolean indexPageLoaded = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;

                // URLs outside the server's base URI go to handleExternalUrl; local ones load
                // normally.
                if(!isLocalResource(url)) {
                    result |= handleExternalUrl(url);
                }

                // The non-short-circuit | always runs super, and the load is overridden if either
                // check returns true, e.g. an external link handled by handleExternalUrl stays
                // overridden whatever super answers.
                return result | super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Timber.d("onPageFinished: %s", url);

                if(!indexPageLoaded) {
                    indexPageLoaded = true;

                    // Show main contents to user
                    mainContent.setVisibility(View.VISIBLE);

                    // Hide loading view after a set delay
                    Handler handler = new Handler();
                    final long delay = 500L;
                    // Main content is already visible, and the loading view stays over it for 500
                    // ms before it is removed.
                    handler.postDelayed(() -> loadingContent.setVisibility(View.GONE), delay);
                }
            }
        });

        // long press is not needed in snap activity so default of true is set
        epubWebView.setLongClickable(false);
        // A listener returning true consumes every long press, so no selection or context menu
        // starts.
        epubWebView.setOnLongClickListener(view -> true);

        // CAB will never be shown so this guarantees it won't show
        hideCab();
    }

    /**
     * Prefix match on the server's base URI; with no server nothing counts as local.
     */
    protected boolean isLocalResource(String href) {
        return server != null && href.startsWith(server.getBaseUri());
    }

    @Override
    public void loadReader() throws Exception {
        // The downloaded book file is read as a zip archive.
        bookFile = new ZipFile(file);

        // Find index page of book
        String[] potentialIndexFiles = { "index.html", "index.htm" };
        ZipEntry indexFile = ZipUtil.findZipEntry(bookFile, Arrays.asList(potentialIndexFiles));
        mIndexFilename = indexFile != null ? indexFile.getName() : null;

        // The server starts only after bookFile is set, so fileResolver can find entries from the
        // first request onward.
        if(server != null) {
            server.start();
        }
    }

    @Override
    public void unloadReader() throws Exception {
        // The server is stopped before the zip is closed, so no request is served from a closed
        // ZipFile.
        if(server != null) {
            server.stop();
        }
        if(bookFile != null) {
            bookFile.close();
        }
    }

    /**
     * No reading position exists here; leaving simply finishes the activity.
     */
    @Override
    public void rememberLastPosition() {
        // Finish activity to close it since we aren't using an ebook reader
        finish();
    }

    /**
     * A missing index page is reported before a missing server; only when both are present is base
     * URI plus index entry name loaded.
     */
    @Override
    public void onReaderLoaded() {
        // Sanity checks
        if(StringUtil.isEmpty(mIndexFilename)) {
            showReaderCrashDialog("Could not find index file.");
        } else if(server == null) {
            showReaderCrashDialog("Could not start server.");
        } else {
            // Open index page in webview
            epubWebView.loadUrl(server.getBaseUri() + mIndexFilename);
        }
    }

    @Override
    protected void applyCurrentPageHighlights() {
        // Do nothing, we aren't using an ebook reader here
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(epubWebView != null) {
            epubWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(epubWebView != null) {
            epubWebView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The JavaScript bridge is removed before the WebView is destroyed; the unbind below then
        // releases the bound view field.
        if(epubWebView != null) {
            epubWebView.removeJavascriptInterface("LauncherUI");
            epubWebView.destroy();
        }

        butterKnifeUnbinder.unbind();
    }

    /**
     * Bridge object exposed to page JavaScript as LauncherUI.
     */
    class EpubInterface {
        private EpubInterface() {}

        @JavascriptInterface
        public void onSingleTapDocument(String arg) {
            Timber.d("onSingleTapDocument");
            // JavascriptInterface methods run on a WebView thread, so UI changes are posted to the
            // main thread. A tap hides the contextual action bar if it is shown, otherwise it
            // toggles the toolbar.
            runOnUiThread(() -> {
                if(isCabShown()) {
                    hideCab();
                } else {
                    toggleToolbar();
                }
            });
        }
    }

    /**
     * Called by the server for HTML pages; it returns the stream that is actually sent to the
     * WebView.
     */
    private final EpubServer.EpubHtmlPreprocessor preProcessor = new EpubServer.EpubHtmlPreprocessor() {
        @Override
        public InputStream handle(EpubFileDescriptor descriptor, String path) {
            InputStream inputStream = descriptor.getInputStream();

            try {
                // The whole page is read into memory as UTF-8 and the original stream closed. If
                // reading fails, the warning is logged and the original stream is returned
                // unchanged.
                String html = new String(IOUtil.toByteArray(inputStream), Charset.forName("UTF-8"));
                inputStream.close();
                html = preparePageHtml(html);

                // Use modified HTML and create new input stream from it
                inputStream = new ByteArrayInputStream(html.getBytes());
            } catch (IOException ioException) {
                Timber.w(ioException, "Cannot convert inputStream into string");
            }

            return inputStream;
        }

        // Custom method to manipulate Epub page HTML and apply any changes
        private String preparePageHtml(String html) {
            // Expand self closing iframe tags into an explicit closing tag
            html = html.replaceAll("(<iframe[^>]*)(\\s*/>)", "$1></iframe>");

            // Add shared JS files to end of page before </body>
            String sharedJsFiles = "\n<script src='/shared-js/jquery-2.1.1.min.js' type='text/javascript' charset='utf-8'></script>\n" +
                    "<script src='/shared-js/lannelor.2.0.0.js' type='text/javascript' charset='utf-8'></script>\n" +
                    "<script src='/shared-js/lannelor.snap.2.0.0.js' type='text/javascript' charset='utf-8'></script>\n" +
                    "</body>";
            // Self-closing iframes have already been expanded, e.g. <iframe src='a.html'/> becomes
            // <iframe src='a.html'></iframe>. String.replace substitutes every </body> with the
            // three shared script tags followed by </body>. A page without </body> gets no
            // scripts.
            html = html.replace("</body>", sharedJsFiles);
            return html;
        }
    };

    /**
     * Maps a request URI path to its content; null means the server has nothing for that path.
     */
    private final EpubServer.EpubFileResolver fileResolver = new EpubServer.EpubFileResolver() {
        @Override
        public EpubFileDescriptor handle(Uri uri) {
            String path = uri.getPath();
            EpubFileDescriptor epubFileDescriptor = null;

            if(bookFile != null) {
                // Find the file
                ZipEntry bookEntry = bookFile.getEntry(path);

                try {
                    // A matching directory entry resolves to null.
                    if (bookEntry != null) {
                        if (!bookEntry.isDirectory()) {
                            // Create epub file descriptor from zip entry data
                            String mime = MimeTypeUtil.getMimeTypeFromFilePath(path);
                            InputStream inputStream = bookFile.getInputStream(bookEntry);
                            // Content length comes from the zip entry's recorded size.
                            epubFileDescriptor = new EpubFileDescriptor(inputStream, path, mime, bookEntry.getSize());
                        }
                    } else if (path.startsWith("shared-js/")) {
                        // Load shared file from assets
                        InputStream inputStream = getAssets().open(path);
                        String mime = MimeTypeUtil.getMimeTypeFromFilePath(path);
                        // Assets are tried only when the zip has no such entry; their length is
                        // taken from available().
                        epubFileDescriptor = new EpubFileDescriptor(inputStream, path, mime, inputStream.available());
                    }
                } catch (Exception exception) {
                    // Any failure to open a stream is logged, and null is returned.
                    Timber.e(exception, "Could not create epub file descriptor.");
                }
            }

            return epubFileDescriptor;
        }
    };
}
