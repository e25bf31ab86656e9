package za.co.lannelor.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.RenditionLayout;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.util.IOUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.launcher.model.OpenPageRequest;
import org.readium.sdk.android.launcher.model.Page;
import org.readium.sdk.android.launcher.model.PaginationInfo;
import org.readium.sdk.android.launcher.model.ReadiumJSApi;
import org.readium.sdk.android.launcher.model.ViewerSettings;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.epub.server.EpubFileDescriptor;
import za.co.lannelor.epub.server.EpubServer;
import za.co.lannelor.epub.ui.widget.EpubChromeClient;
import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.epub.ui.widget.EpubWebViewClient;
import za.co.lannelor.epub.util.EncryptedEpubReader;
import za.co.lannelor.epub.util.EpubReader;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.MimeTypeUtil;

public class ReaderEpubActivity extends ReaderActivity {

	private boolean mWasPaused = false;
	/// The book of the currently loaded epub. Can be null.
	private Book book;
	/// The compressed epub archive.
	private ZipFile bookFile;
	/// The server for serving assets and resources for the currently loaded epub.
	private EpubServer server;
	private ReadiumJSApi readiumJSApi;
	private boolean isWaitingForLastPosition = false;
	private Unbinder butterKnifeUnbinder;
	/// The index html file URL to be loaded in the epub web view.
	private String readerIndexFile;
	/// The package describing the book which is passed to readium when opening the book.
	private za.co.lannelor.epub.readium.model.Package mPackage;
	private ViewerSettings viewerSettings;
	private OpenPageRequest openPageRequestData;
	private boolean isMoAvailable;
	private boolean isMoPlaying;
	@BindView(R.id.epub_web_view) EpubWebView epubWebView;
	/// The task which applies the highlights of the current page.
	@Nullable ApplyCurrentPageHighlightTask applyCurrentPageHighlightTask;
	/**
	 * Pagination info describing the current reading session which can
	 * include multiple spine items. Can be null if reading has not started yet.
	 */
	@Nullable private PaginationInfo paginationInfo;
	/**
	 * The last pagination change. Highlights are only applied once a pagination change has been received.
	 */
	@Nullable private PaginationInfo lastPaginationChange;
	/**
	 * Used to store the positionX (of the document).
	 * Necessary to find out if a single tap has been done at the screen's edge.
	 */
	private float lastSingleTapX;
	/// The user product meta, used to store the last position.
	protected UserProductMeta userProductMeta;
	/// The highlight which has been selected by tapping an annotation.
	@Nullable protected Highlight mSelectedHighlight;

	@SuppressLint("AddJavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reader_epub);

		butterKnifeUnbinder = ButterKnife.bind(this);

		setFullscreen(true);
		prepareToOpen();
		loadingContent.setVisibility(View.VISIBLE);
		mainContent.setVisibility(View.GONE);

		server = null;
		// Tries port 8000 first, then counts down to 7990, and keeps the first server that starts.
		// The web view resolves every reader asset against this base URI, so the port chosen here
		// is the one that ends up in readerIndexFile and in the package root URLs.
		for (int port : new int[] { 8000, 7999, 7998, 7997, 7996, 7995, 7994, 7993, 7992, 7991, 7990 }) {
			try {
				server = new EpubServer("127.0.0.1", port, fileResolver, preProcessor);
				server.start();
				break;
			} catch (Exception e) {
				Timber.e("Failed to start epub http server. Retrying ... %s", port);
				Timber.e(e);

				// Resetting to null matters: after the loop, a non-null server means one started,
				// and a null one means every port failed.
				server = null;
			}
		}

		// Without a local server neither the reader html nor the book resources can be loaded, so
		// the activity closes instead of showing an empty reader.
		if (server == null) {
			Timber.e("Failed to start epub http server");
			finish();

			return;
		}

		readerIndexFile = server.getBaseUri() + "readium-shared-js/reader.html";
		viewerSettings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, ViewerSettings.ScrollMode.AUTO, 100, 20);

		// Prepare the readiumJSApi for library specific javascript functions.
		readiumJSApi = new ReadiumJSApi(javascript -> epubWebView.loadUrl(javascript));

		epubWebView.setupDefaults();
		epubWebView.addJavascriptInterface(new EpubInterface(), "LauncherUI");
		epubWebView.setWebChromeClient(new EpubChromeClient());
		epubWebView.setWebViewClient(new EpubWebViewClient() {
			/// Indicates whether we have loaded content into the web view. (SkeletonView)
			private boolean skeletonPageLoaded = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The non-short-circuit "|" means the superclass is always consulted, even when
				// the external URL has already been handled. URLs served by the local epub server
				// never reach handleExternalUrl.
				return (!isLocalResource(url) && handleExternalUrl(url)) | super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Timber.d("onPageFinished: %s", url);

				if (mainContent != null) {
					// The book is opened only once, on the first load of the reader html. Later
					// page loads, including loads of the same URL, do not reopen the book.
					if (!skeletonPageLoaded &&  url.equals(readerIndexFile)) {
						skeletonPageLoaded = true;

						mainContent.setVisibility(View.VISIBLE);
						// readiumJSApi.openBook needs mPackage and openPageRequestData, both set
						// in loadReader, and the reader html, which has just finished loading.
						readiumJSApi.openBook(mPackage, viewerSettings, openPageRequestData);
					}
				}
			}
		});
		epubWebView.setGestureListener(new EpubWebView.EpubGestureListener() {
			@Override
			public boolean onSwipeRight() {
				hideCab();
				readiumJSApi.openPageLeft();

				return true;
			}

			@Override
			public boolean onSwipeLeft() {
				hideCab();
				readiumJSApi.openPageRight();

				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Only the x coordinate is stored here. The decision to turn the page is made
				// later in onSingleTapDocument, once the page itself reports the tap.
				lastSingleTapX = e.getX();

				// This will not prevent the single tap event being propagated into the html page.
				return false;
			}
		});
		epubWebView.setContextActionBarListener(() -> {
			mSelectedHighlight = null;
			setFullscreen(true);
			showCab();

			if (LannelorApplication.allowAnnotations()) {
				mCabRemove.setVisibility(View.GONE);
				mCabHighlight.setVisibility(View.VISIBLE);
			}
		});

		hideCab();
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);

		switch (conf.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
			case Configuration.ORIENTATION_PORTRAIT:
				// conf.orientation is passed as its integer constant value, not as a name. Any
				// other orientation, such as undefined or square, is not forwarded.
				epubWebView.loadUrl("javascript:Lannelor.onOrientationChanged('" + conf.orientation + "');");

				break;
		}
	}

	/**
	 * Determine if the url is a local resource
	 *
	 * @param url
	 * @return true if the url is served by the local epub server.
	 */
	protected boolean isLocalResource(String url) {
		// Matches by prefix against the base URI, so anything on another port or host counts as
		// external.
		return server != null && url.startsWith(server.getBaseUri());
	}

	/**
	 * Load the book.
	 *
	 * @throws Exception
	 */
	@Override
	public void loadReader()  throws Exception {
		EpubReader epubReader;
		// Encrypted items need the licence key to decrypt entries, while plain items are read
		// directly.
		if (userLibraryItem.isEncrypted()) {
			epubReader = new EncryptedEpubReader(LicenceUtil.getLicenceKeyCipher(licenceKey));
		} else {
			epubReader = new EpubReader();
		}

		// Retrieve the user product meta and the last position (if any).
		userProductMeta = ProductsUserMetaDataRepo.getProductMetaData(userLibraryItem);
		String lastPosition = userProductMeta.getLastPosition();
		if (!StringUtils.isEmpty(lastPosition)) {
			Timber.d("Last position: %s", lastPosition);

			try {
				// Parse the last position.
				openPageRequestData = OpenPageRequest.fromJSON(lastPosition);

				Timber.d("Last position parsed: %s", openPageRequestData);
			} catch (Exception e) {
				Timber.e(e, "Could not parse lastPositionObject");
			}
		} else {
			Timber.d("No last position available.");
		}

		// Load the epub.
		bookFile = new ZipFile(file);
		// The zip file stays open for as long as the activity lives, because fileResolver reads
		// entries from it on demand.
		book = epubReader.readEpubLazy(bookFile, "UTF-8");
		LannelorApplication.one().setBook(book);

		mPackage = new za.co.lannelor.epub.readium.model.Package(book);
		// Resources are resolved relative to the local server's base URI, so the server must
		// already be running before this line.
		mPackage.setRootUrls(server.getBaseUri(), "/");

		// If the last position is NULL go to the cover page instead.
		if (openPageRequestData == null) {
			Timber.w("Last position NULL going to cover page");

			Resource resource = book.getCoverPage();
			if (resource == null) {
				// A book with neither a last position nor a cover page cannot be opened.
				throw new RuntimeException("Could not open cover page.");
			}

			openPageRequestData = OpenPageRequest.fromIdref(resource.getId());
		}
	}

	@Override
	public void unloadReader() throws Exception {
		// Close the server.
		if (server != null) {
			server.stop();
		}
		if (bookFile != null) {
			bookFile.close();
		}
	}

	@Override
	public void rememberLastPosition() {
		Timber.v("Remembering last position.");
		// This flag changes what getBookmarkData does with the next response: it saves the last
		// position and finishes the activity instead of creating a bookmark.
		isWaitingForLastPosition = true;

		readiumJSApi.bookmarkCurrentPage();
		// finish() will be called after last position was retrieved and stored.
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (epubWebView != null) {
			epubWebView.removeJavascriptInterface("LauncherUI");
			epubWebView.setGestureListener(null);
			epubWebView.setContextActionBarListener(null);
			epubWebView.destroy();
		}

		// ButterKnife is unbound after the web view is destroyed so that epubWebView is still
		// bound during cleanup.
		butterKnifeUnbinder.unbind();
		LannelorApplication.one().setBook(null);
	}

	@Override
	protected void onPause() {
		super.onPause();

		epubWebView.onPause();
		// pauseTimers affects every WebView in the process, not just this one, so it must be
		// balanced by resumeTimers in onResume.
		epubWebView.pauseTimers();
		mWasPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		epubWebView.onResume();
		epubWebView.resumeTimers();
		if (mWasPaused) {
			Timber.d("Resumed...");

			mWasPaused = false;
		}
	}

	/**
	 * Apply the zoom settings for the book's layout and load the reader html.
	 */
	@Override
	public void onReaderLoaded() {
		if (epubWebView != null) {
			if (book != null) {
				try {
					WebSettings settings = epubWebView.getSettings();
					// Built-in zoom is only enabled for fixed-layout books. Reflowable books rely
					// on the reader's own pagination, and any failure while reading the layout
					// only skips this setting.
					settings.setBuiltInZoomControls(new RenditionLayout(book.getMetadata()).isFixedLayout());
					settings.setDisplayZoomControls(false);
				} catch (Exception e) {
					Timber.e("Error loading epub layout", e);
				}
			}

			// Load the html file which will load the js and css resources.
			epubWebView.loadUrl(readerIndexFile);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;

		switch (id) {
			case R.id.mo_previous:
				readiumJSApi.previousMediaOverlay();

				break;
			case R.id.mo_play:
				readiumJSApi.toggleMediaOverlay();

				break;
			case R.id.mo_pause:
				readiumJSApi.toggleMediaOverlay();

				break;
			case R.id.mo_next:
				readiumJSApi.nextMediaOverlay();

				break;
			case com.pdftron.pdf.tools.R.id.search:

				Intent searchIntent = new Intent(this, ReaderSearchActivity.class);
				searchIntent.putExtra("term", "");
				searchIntent.putExtra("product", product);
				searchIntent.putExtra("libraryItem", userLibraryItem);
				searchIntent.putExtra("licenceKey", licenceKey);
				startActivityForResult(searchIntent, 1);

				break;
			case com.pdftron.pdf.tools.R.id.contents:

				Intent detailIntent = new Intent(this, ReaderDetailActivity.class);
				detailIntent.putExtra("product", product);
				detailIntent.putExtra("libraryItem", userLibraryItem);
				detailIntent.putExtra("licenceKey", licenceKey);
				startActivityForResult(detailIntent, 1);

				break;
			case com.pdftron.pdf.tools.R.id.add_bookmark:

				readiumJSApi.bookmarkCurrentPage();
				break;
			default:
				handled = false;

				break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.epub_web_view, menu);

		MenuItem mo_previous = menu.findItem(R.id.mo_previous);
		MenuItem mo_next = menu.findItem(R.id.mo_next);
		MenuItem mo_play = menu.findItem(R.id.mo_play);
		MenuItem mo_pause = menu.findItem(R.id.mo_pause);

		mo_previous.setVisible(isMoAvailable);
		mo_next.setVisible(isMoAvailable);

		if (isMoAvailable) {
			// The play and pause items are only switched when media overlays exist. Otherwise
			// their menu defaults apply.
			mo_play.setVisible(!isMoPlaying);
			mo_pause.setVisible(isMoPlaying);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					Bundle extra = data.getBundleExtra("result");
					String type = extra.getString("type");

					Timber.d("Returning from activity %s", type);

					if (!StringUtils.isEmpty(type)) {
						switch (type.toUpperCase()) {
							case "SEARCH":
								ProductFileSearchResult result;

								if ((result = (ProductFileSearchResult) extra.getSerializable("result")) != null) {
									// Search results open at page 0 of the spine item whose id or
									// href is stored in the result location.
									readiumJSApi.openSpineItemPage(result.getLocation(), 0);
								}

								break;
							case "TOC":
								Location location;

								if ((location = (Location) extra.getSerializable("result")) != null) {
									readiumJSApi.openSpineItemPage(location.getPosition(), 0);
								}

								break;
							case "BOOKMARK":
							case "HIGHLIGHT":
								Location loc;

								// Open the bookmark or highlight.
								if ((loc = (Location) extra.getSerializable("result")) != null) {
									int page = loc.getPage();
									String file = loc.getFile();
									String position = loc.getPosition();
									String cfi = loc.getCfi();

									// Try and open the page using the highlight information.
									if (!StringUtils.isEmpty(cfi)) {
										try {
											// The stored cfi is JSON that includes an idref. Older
											// entries may carry "contentCFI" instead of "cfi".
											final JSONObject json = new JSONObject(cfi);

											if (json.has("cfi")) {
												readiumJSApi.openSpineItemElementCfi(json.getString("idref"), json.getString("cfi"));
											} else {
												readiumJSApi.openSpineItemElementCfi(json.getString("idref"), json.getString("contentCFI"));
											}
										} catch (JSONException e) {
											Timber.e(e, "Error parsing bookmark position. %s", position);
										}
									}
									// Try and open the page using the file name.
									else if (!StringUtils.isEmpty(file)) {
										// Falls back to the first resource whose href ends with
										// the stored file name, so a short name can match more
										// than one resource.
										for (Resource resource : book.getResources().getAll()) {
											if (resource.getHref().endsWith(file)) {
												readiumJSApi.openSpineItemPage(resource.getId(), 0);

												break;
											}
										}
									}
									// Try and open the page using the page number.
									else {
										List<SpineReference> spineReferences = book.getSpine().getSpineReferences();

										// The stored page is treated as a spine index. Values
										// outside the spine are ignored without any feedback.
										if (page >= 0 && page < spineReferences.size()) {
											SpineReference spineReference = spineReferences.get(page);

											readiumJSApi.openSpineItemPage(spineReference.getResourceId(), 0);
										}
									}
								}

								break;
							case "NOTE":
								break;
						}
					}

					break;
				default:
					Timber.d("Returning from activity %s %s %s", requestCode, resultCode, data);

					break;
			}
		}
	}

	private void removeLoadingScreen() {
		runOnUiThread(() -> {
			if (loadingContent != null) {
				loadingContent.setVisibility(View.GONE);
			}
		});
	}

	@OnClick
	public void onCabColorSelected(View view) {
		ColorDrawable colorDrawable = new ColorDrawable(getColorByCab(view));
		// Masking with 0xFFFFFF drops the alpha channel, so 0xFF336699 becomes "#336699". The
		// database stores the value without the "#".
		final String hex = String.format("#%06X", (0xFFFFFF & colorDrawable.getColor()));

		if (mSelectedHighlight == null) {
			epubWebView.loadUrl("javascript:Lannelor.highlightSelected('" + hex + "');");
		} else {
			mSelectedHighlight.setColor(hex.substring(1));

			// Recolouring an existing highlight only updates the database. The page is repainted
			// once the highlights cursor changes and applyCurrentPageHighlights runs again.
			getContentResolver().update(LannelorContract.Highlights.buildHighlightItemUri(mSelectedHighlight.getId()), LannelorContract.Highlights.toValues(mSelectedHighlight), null, null);
		}

		mSelectedHighlight = null;
		hideCab();
	}

	@OnClick
	public void onCabHighlightRemove() {
		if (mSelectedHighlight != null) {
			if (mSelectedHighlight.isOwner()) {
				// The highlight is removed from the page and from the database only when the
				// current user owns it.
				epubWebView.loadUrl("javascript:Lannelor.removeHighlight('" + mSelectedHighlight.getGuid() + "');");
				// Marked deleted, as the PDF reader does, so the next sync removes it on the server too.
				ContentValues values = new ContentValues();
				values.put("deleted", true);
				getContentResolver().update(LannelorContract.Highlights.buildHighlightItemUri(mSelectedHighlight.getId()), values, null, null);
			} else {
				Toast.makeText(this, R.string.you_do_not_own_annotation, Toast.LENGTH_SHORT).show();
			}

			mSelectedHighlight = null;
		}

		hideCab();
	}

	@OnClick
	public void onCabNote() {
		if (mSelectedHighlight != null) {
			Intent intent = new Intent(this, ReaderNoteActivity.class);

			intent.putExtra("highlight", mSelectedHighlight);
			intent.putExtra("location", mSelectedHighlight.getLocation());
			startActivityForResult(intent, 1);
		} else {
			ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.highlight_color1));
			final String hex = String.format("#%06X", (0xFFFFFF & colorDrawable.getColor()));

			epubWebView.loadUrl("javascript:Lannelor.prepareSelectedText('" + hex + "');");
		}

		hideCab();
	}

	@OnClick
	public void onCabSearch() {
		if (mSelectedHighlight != null) {
			Location location = mSelectedHighlight.getLocation();

			if (location != null) {
				Intent searchIntent = new Intent(this, ReaderSearchActivity.class);

				searchIntent.putExtra("term", location.getText());
				searchIntent.putExtra("product", product);
				searchIntent.putExtra("libraryItem", userLibraryItem);
				searchIntent.putExtra("licenceKey", licenceKey);
				startActivityForResult(searchIntent, 1);
			}
		} else {
			// Ask the page for the selected text; it is reported back through onSearchTextSelected.
			epubWebView.loadUrl("javascript:Lannelor.searchSelectedText();");

			hideCab();
		}
	}

	/**
	 * Apply the highlights that are present on the current page.
	 * Whenever either the pagination changed, reader was ready or highlights changed this methods
	 * has to be called.
	 */
	@Override
	protected void applyCurrentPageHighlights() {
		// Highlights are only applied after the reader is ready, at least one pagination change
		// has arrived, and a highlights cursor is loaded. Calls made before that do nothing.
		if (readerReady && lastPaginationChange != null && paginationInfo != null && highlights != null) {
			Timber.d("Applying page highlights");

			// A cancelled task stops its cursor loop, and its stale result never reaches
			// onPostExecute.
			if (applyCurrentPageHighlightTask != null && applyCurrentPageHighlightTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				applyCurrentPageHighlightTask.cancel(true);
			}

			applyCurrentPageHighlightTask = new ApplyCurrentPageHighlightTask();
			applyCurrentPageHighlightTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * JavaScript interface for receiving messages from the reader.
	 */
	class EpubInterface {
		private boolean wasLoading = true;

		private EpubInterface() {
		}

		// Pagination
		/**
		 * Called when the pagination changed.
		 * @param pageChangeData the pagination info as json.
		 */
		@JavascriptInterface
		public void onPaginationChanged(String pageChangeData) {
			Timber.d("onPaginationChanged: %s", pageChangeData);

			try {
				// Retrieve the pagination info.
				paginationInfo = PaginationInfo.fromJson(pageChangeData);
				lastPaginationChange = paginationInfo;
			} catch (Exception e) {
				Timber.e(e, "Error updating pagination.");
			}
		}


		// Initialize
		@JavascriptInterface
		public void onSettingsApplied() {
			Timber.d("onSettingsApplied");
		}

		@JavascriptInterface
		public void onReaderInitialized() {
			Timber.d("onReaderInitialized");
		}

		@JavascriptInterface
		public void onContentLoaded() {
			Timber.d("onContentLoaded");

			// The loading screen is removed and onReaderReady runs only for the first content
			// load. Every later load only reapplies highlights.
			if (wasLoading) {
				removeLoadingScreen();
				runOnUiThread(ReaderEpubActivity.this::onReaderReady);

				wasLoading = false;
			}

			runOnUiThread(() -> {
				try {
					applyCurrentPageHighlights();
				} catch (Exception e) {
					Timber.e(e, "Error adjusting reader after pagination changed.");
				}
			});
		}

		@JavascriptInterface
		public void onIsMediaOverlayAvailable(final String data) {
			// The page sends the literal string "true" or "false".
			isMoAvailable = data.equals("true");

			runOnUiThread(() -> invalidateOptionsMenu());
		}

		@JavascriptInterface
		public void onMediaOverlayStatusChanged(final String status) {
			if (status.contains("isPlaying")) {
				// Checks the raw JSON text instead of parsing it. A status without an isPlaying
				// key leaves the current state unchanged.
				isMoPlaying = status.contains("\"isPlaying\":true");
			}

			runOnUiThread(() -> invalidateOptionsMenu());
		}

		/**
		 * Used to retrieve all location related information in order to
		 * create bookmarks or to store the last position.
		 *
		 * @param data the bookmark data of the current page.
		 */
		@JavascriptInterface
		public void getBookmarkData(String data) {
			Timber.d("getBookmarkData: %s", data);

			if (isWaitingForLastPosition) {
				isWaitingForLastPosition = false;

				// Store the last position.
				if (userProductMeta != null) {
					userProductMeta.setLastPosition(data);

					// Update the database.
					ProductsUserMetaDataRepo.updateProductMetaData(userProductMeta);
				}

				// Close the activity.
				finish();
			} else {
				int userId = LannelorApplication.getAuthCredentials().getUserId();

				int pageIndex;
				String label;

				if (paginationInfo != null) {
					List<Page> openPages = paginationInfo.getOpenPages();
					// Only the first open page is used, even when a spread shows two pages. If
					// getOpenPages is empty, an exception is thrown.
					Page page = openPages.get(0);

					// Retrieve the spineItem index of the open page and retrieve the resource.
					pageIndex = page.getSpineItemIndex();
					// The open page's idref is looked up as an id or an href, and the result is
					// assumed to exist.
					Resource res = book.getResources().getByIdOrHref(page.getIdref());

					// Retrieve the label from the resource.
					label = res.getTitle();

					Bookmark bookmark = new Bookmark();

					bookmark.setGuid(UUID.randomUUID().toString());
					bookmark.setUpdatedDate(new Date());
					bookmark.setCreatedDate(new Date());
					bookmark.setFile(res.getHref());
					if (StringUtils.isEmpty(label)) {
						// Untitled resources get a generated label based on the spine index.
						label = getString(com.pdftron.pdf.tools.R.string.bookmark_label_page, pageIndex);
					}

					bookmark.setLabel(label);
					bookmark.setPage(pageIndex);
					bookmark.setOwnerId(userId);
					bookmark.setUserId(String.valueOf(userId));
					bookmark.setAssetId(String.valueOf(product.getEntityId()));
					bookmark.setPosition(data);
					bookmark.setDeleted(false);
					bookmark.setModified(true);

					getContentResolver().insert(LannelorContract.Bookmarks.buildBookmarksUri(), LannelorContract.Bookmarks.toValues(bookmark));
				}

				// The toast is shown even when paginationInfo is null and no bookmark was
				// inserted.
				runOnUiThread(() -> Toast.makeText(ReaderEpubActivity.this, getString(R.string.notification_bookmark_created), Toast.LENGTH_SHORT).show());
			}
		}

		@JavascriptInterface
		public void onSingleTapDocument(String data) {
			int threshold = getResources().getDimensionPixelSize(R.dimen.reader_navigation_area_size);

			Timber.d("onSingleTapDocument");

			runOnUiThread(() -> {
				try {
					// Go to the left page if the single tap has been done on the screen's left edge.
					if (lastSingleTapX < threshold) {
						hideCab();
						readiumJSApi.openPageLeft();
					}
					// Go to the right page if the single tap has been done on the screen's right edge.
					else if (lastSingleTapX > (epubWebView.getWidth() - threshold)) {
						hideCab();
						readiumJSApi.openPageRight();
					}
					// Reset or show the context action bar.
					else if (isCabShown()) {
						hideCab();
					}
					// Go in or out of fullscreen mode.
					else {
						toggleToolbar();
					}
				} catch (Exception e) {
					Timber.e("Error running single tap.", e);
				}
			});
		}


		@JavascriptInterface
		public void onHighlightCreated(String data) {
			try {
				Timber.d("onHighlightCreated: %s", data);

				Highlight highlight = buildHighlightFromJson(data);
				if (highlight != null) {
					Location location = highlight.getLocation();

					// The highlight and its location are inserted as two separate rows, linked
					// through the location guid.
					getContentResolver().insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(highlight));
					getContentResolver().insert(LannelorContract.Locations.buildLocationUri(), LannelorContract.Locations.toValues(location));
				}
			} catch (Exception e) {
				Timber.e(e, "Error handling highlight.");
			}
		}

		@JavascriptInterface
		public void onSearchTextSelected(String term) {
			Intent searchIntent = new Intent(ReaderEpubActivity.this, ReaderSearchActivity.class);

			searchIntent.putExtra("term", term);
			searchIntent.putExtra("product", product);
			searchIntent.putExtra("libraryItem", userLibraryItem);
			searchIntent.putExtra("licenceKey", licenceKey);
			startActivityForResult(searchIntent, 1);
		}

		@JavascriptInterface
		public void onTextSelectPrepared(String data) {
			Highlight highlight = buildHighlightFromJson(data);

			if (highlight != null) {
				Intent noteIntent = new Intent(ReaderEpubActivity.this, ReaderNoteActivity.class);

				noteIntent.putExtra("highlight", highlight);
				noteIntent.putExtra("location", highlight.getLocation());
				startActivityForResult(noteIntent, 1);
			}
		}

		@JavascriptInterface
		public void onSingleTapAnnotation(String data) {
			try {
				Timber.d("Tapped annotation. %s", data);

				JSONObject json = new JSONObject(data);

				// The selection is cleared first, so an id with no match leaves nothing selected.
				mSelectedHighlight = null;

				if (highlights != null) {
					// Go through all highlights and test if the id matches.
					highlights.moveToPosition(-1);
					while (highlights.moveToNext()) {
						String id = highlights.getString(highlights.getColumnIndexOrThrow("id"));

						if (json.getString("id").equals(id)) {
							// Create a cropped location.
							Location location = new Location();
							location.setText(highlights.getString(highlights.getColumnIndexOrThrow("text")));
							location.setPosition(highlights.getString(highlights.getColumnIndexOrThrow("position")));
							location.setCfi(highlights.getString(highlights.getColumnIndexOrThrow("cfi")));

							mSelectedHighlight = LannelorContract.Highlights.fromCursor(highlights);
							mSelectedHighlight.setLocation(location);
							mSelectedHighlight.setNote(highlights.getString(highlights.getColumnIndexOrThrow("content")));

							// Notify the android side that a user has selected the highlight.
							runOnUiThread(() -> {
								setFullscreen(true);
								showCab();

								if (LannelorApplication.allowAnnotations()) {
									mCabRemove.setVisibility(View.VISIBLE);
									mCabHighlight.setVisibility(View.GONE);
								}
							});
						}
					}
				}
			} catch (Exception e) {
				Timber.e(e, "Error selecting highlight.");
			}
		}

		@JavascriptInterface
		public void onInvalidAnnotation(String data) {
			try {
				Timber.v("Removing invalid annotation. %s", data);
			} catch (Exception e) {
				Timber.e(e, "Error removing highlight.");
			}
		}

		/**
		 * Update the stored cfi of the location belonging to the highlight with the given id.
		 */
		@JavascriptInterface
		public void onHighlightUpdateCfi(String guid, String cfi) {
			if (highlights != null) {
				highlights.moveToPosition(-1);
				while (highlights.moveToNext()) {
					Highlight highlight = LannelorContract.Highlights.fromCursor(highlights);

					// Every highlight row with this guid gets its location's cfi updated, keyed by
					// location id.
					if (highlight.getGuid().equals(guid)) {
						ContentValues values = new ContentValues();

						values.put("cfi", cfi);

						getContentResolver().update(LannelorContract.Locations.buildLocationUri(), values, "id = ?", new String[] { highlight.getLocationId() });
					}
				}
			}
		}

		/**
		 * Create a highlight from a json data item.
		 *
		 * @param data The highlight json passed from the reader.
		 * @return a new highlight, or null if the json could not be parsed.
		 */
		@Nullable
		Highlight buildHighlightFromJson(String data) {
			Highlight highlight = null;

			try {
				JSONObject json = new JSONObject(data);
				JSONObject loc = json.getJSONObject("location");
				int userId = LannelorApplication.getAuthCredentials().getUserId();
				// The page index comes from the current pagination, not from the highlight's
				// idref.
				int pageIndex = getCurrentPageIndex();
				Resource resource = book.getResources().getByIdOrHref(json.getString("idref"));

				highlight = new Highlight();
				highlight.setDeleted(false);
				highlight.setGuid(json.getString("id"));
				highlight.setColor(json.getString("color"));
				highlight.setVersion(1L);
				highlight.setOwnerId(userId);
				highlight.setUserId(String.valueOf(userId));
				highlight.setAssetId(String.valueOf(product.getEntityId()));
				highlight.setLocationId(loc.getString("id"));

				Location location = new Location();
				location.setGuid(loc.getString("id"));
				location.setPosition(loc.getString("position"));
				location.setPage(pageIndex);
				location.setStart(loc.getInt("start"));
				location.setEnd(loc.getInt("end"));
				// If the idref matches no resource, this line throws a NullPointerException, which
				// this catch block does not handle.
				location.setFile(resource.getHref());
				location.setPreText(loc.getString("preText"));
				location.setPostText(loc.getString("postText"));
				location.setText(loc.getString("text"));
				location.setCfi(loc.getString("cfi"));

				highlight.setLocation(location);
			} catch (JSONException e) {
				Timber.e(e, "Could not create highlight");
			}

			return highlight;
		}

		/**
		 * Retrieve the spine item index of the first open page.
		 * @return the index of the current page, or 1 if no pagination info is available.
		 */
		int getCurrentPageIndex() {
			int pageIndex = 1;

			if (paginationInfo != null) {
				// For now always use the first page.
				pageIndex = paginationInfo.getOpenPages().get(0).getSpineItemIndex();
			}

			return pageIndex;
		}
	}

	/**
	 * Used to prepare the page html content for the file resolver. Typically used to make iframes work.
	 */
	private final EpubServer.EpubHtmlPreprocessor preProcessor = new EpubServer.EpubHtmlPreprocessor() {
		@Override
		public InputStream handle(EpubFileDescriptor epubFileDescriptor, String uri) {
			// Always use UTF-8.
			Charset encoding = Charset.forName("UTF-8");
			// Every file the server hands to the pre-processor goes through this conversion, not
			// only html pages. If reading fails, the original stream is returned, which may
			// already be partly consumed.
			InputStream is = epubFileDescriptor.getInputStream();

			// Handle html content files with a pre-processor to prevent certain elements from breaking our dom structures.
				try {
					// The whole resource is read into memory and decoded as UTF-8 whatever its
					// declared encoding. The re-encoded bytes below use the platform default
					// charset, which is UTF-8 on Android.
					String content = new String(IOUtil.toByteArray(is), encoding);
					is.close();

					// Preprocess the page html.
					content = preparePageHtml(content);

					// Update the input stream.
					is = new ByteArrayInputStream(content.getBytes());
				} catch (IOException e1) {
					Timber.e(e1, "Cannot convert inputStream into string");
				}

			return is;
		}

		/**
		 * Replace self-closing iframe elements with explicitly closed ones.
		 *
		 * @param content the page html
		 * @return the updated page html
		 */
		private String preparePageHtml(String content) {
			// Rewrites a self-closing iframe such as <iframe src="a.html"/> into <iframe
			// src="a.html"></iframe>, because the HTML parser does not honour the self-closing
			// slash on an iframe and would treat the rest of the page as iframe content. Group 1
			// keeps the tag and its attributes, group 2 drops the optional whitespace and the
			// "/>".
			return content.replaceAll("(<iframe[^>]*)(\\s*/>)", "$1></iframe>");
		}
	};

	/**
	 * Used to read resources out of the book file.
	 */
	private final EpubServer.EpubFileResolver fileResolver = new EpubServer.EpubFileResolver() {
		@Override
		public EpubFileDescriptor handle(Uri url) {
			String fileName = url.getPath();
			// Book resources take priority over bundled assets and raw zip entries that share the
			// same path.
			Resource resource = book.getResources().getByHref(fileName);

			try {
				if (resource != null) {
					Timber.v("EpubFileResolver [resource=%s]", resource.toString());

					return new EpubFileDescriptor(resource.getInputStream(), resource.getHref(), resource.getMediaType().toString(), resource.getSize());
				}

				// The reader scripts are served from the app assets under these two prefixes.
				// is.available() is used as the size of an asset stream.
				if (fileName.startsWith("shared-js/") || fileName.startsWith("readium-shared-js/")) {
					InputStream is = getAssets().open(fileName);
					String mimeType = MimeTypeUtil.getMimeTypeFromFilePath(fileName);

					return new EpubFileDescriptor(is, fileName, mimeType, is.available());
				}

				Timber.v("EpubFileResolver [uri=%s]", url.toString());

				// Falls back to reading the raw zip entry for files the epub manifest does not
				// list. A null return means the server has nothing for this path.
				ZipEntry entry = bookFile.getEntry(fileName);

				if (entry != null && !entry.isDirectory()) {
					String mimeType = MimeTypeUtil.getMimeTypeFromFilePath(fileName);

					return new EpubFileDescriptor(bookFile.getInputStream(entry), fileName, mimeType, entry.getSize());
				}
			} catch (Exception e) {
				Timber.e(e, "Could not create epub file descriptor.");
			}

			return null;
		}
	};

	private class ApplyCurrentPageHighlightTask extends AsyncTask<Void, Void, List<HashMap<String, String>>> {
		private List<HashMap<String, String>> data;

		@Override
		protected List<HashMap<String, String>> doInBackground(Void... params) {
			data = new ArrayList<>();

			try {
				if (paginationInfo != null && highlights != null) {
					// Go through all highlights and collect those that belong to an open page.
					highlights.moveToPosition(-1);

					// Retrieve all opened pages.
					List<Page> openPages = paginationInfo.getOpenPages();

					while (!isCancelled() && highlights.moveToNext()) {
						for (Page page : openPages) {
							// The file column is read once per open page for each highlight row. A
							// highlight matches when the resource's href or id ends with its file,
							// or when the id equals its base name; for example, file
							// "text/ch1.xhtml" matches id "ch1".
							String file = highlights.getString(highlights.getColumnIndexOrThrow("file"));
							Resource resource = book.getResources().getByIdOrHref(page.getIdref());

							if (resource != null) {
								if (resource.getHref().endsWith(file) || resource.getId().endsWith(file) || resource.getId().equals(FilenameUtils.getBaseName(file))) {
									HashMap<String, String> item = new HashMap<>();

									item.put("ID", highlights.getString(highlights.getColumnIndexOrThrow("id")));
									item.put("COLOR", highlights.getString(highlights.getColumnIndexOrThrow("color")));
									item.put("TEXT", highlights.getString(highlights.getColumnIndexOrThrow("text")));
									item.put("POSITION", highlights.getString(highlights.getColumnIndexOrThrow("position")));
									item.put("CFI", highlights.getString(highlights.getColumnIndexOrThrow("cfi")));
									item.put("START", highlights.getString(highlights.getColumnIndexOrThrow("start")));
									item.put("END", highlights.getString(highlights.getColumnIndexOrThrow("end")));
									item.put("NOTE", highlights.getString(highlights.getColumnIndexOrThrow("content")));
									item.put("IDREF", resource.getId());
									item.put("HREF", resource.getHref());

									data.add(item);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Timber.e(e, "Error applying highlights");
			}

			return data;
		}

		@Override
		protected void onPostExecute(List<HashMap<String, String>> data) {
			try {
				Gson gson = new GsonBuilder().create();
				// The list is embedded directly into the script URL as a JSON literal. Any failure
				// is ignored, which leaves the page without highlights.
				epubWebView.loadUrl("javascript:Lannelor.applyHighlights(" + gson.toJson(data) + ");");
			} catch (Exception e) {
			}
		}
	}
}
