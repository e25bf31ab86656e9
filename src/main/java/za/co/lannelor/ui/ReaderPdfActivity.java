/*
 * Shows a licensed PDF in the PDFTron viewer and keeps the user's highlights, their notes and
 * bookmarks as rows in the app's content provider. When the viewer's tools create or change a
 * highlight, the tool's annotation is removed from the page at once and the change is written as
 * location and highlight rows. ApplyCurrentPageHighlightTask then draws every row of the
 * highlights cursor as a highlight annotation tagged with the row's guid, and adds a note icon
 * when the row has note text. Taps, the contextual action bar and the modify and remove callbacks
 * use those tags (highlightId, quads, color, sel) to find the stored row again. The
 * justChangedTool flag stops the tap that follows a tool change from turning the page or toggling
 * the toolbar. loadReader opens the document and the saved page, onReaderLoaded hands both to the
 * view, and rememberLastPosition saves the page before finishing.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Action;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.QuadPoint;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.Link;
import com.pdftron.pdf.annots.Text;
import com.pdftron.pdf.tools.Tool;
import com.pdftron.pdf.tools.ToolManager;
import com.pdftron.sdf.Obj;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import java8.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.pdf.PdfUtil;
import za.co.lannelor.pdf.LannelorPDFViewCtrl;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.search.ProductFileSearchResult;

/**
 * Registers itself with the ToolManager for tool changes, raw gestures and annotation add, modify
 * and remove events, so every viewer interaction in this screen passes through the methods below.
 */
public class ReaderPdfActivity extends ReaderActivity implements ToolManager.AnnotationModificationListener,
		ToolManager.PreToolManagerListener,
		ToolManager.ToolChangedListener {
	@SuppressWarnings ( "unused" )
	private Unbinder butterKnifeUnbinder;
	@BindView ( R.id.pdf_view_ctrl )
	LannelorPDFViewCtrl pdfViewCtrl;
	/**
	 * The highlight annotation the user last tapped. onSingleTapConfirmed sets it, a switch to
	 * tool mode 1 clears it, and the note, search and remove buttons read it.
	 */
	private Annot mSelectedAnnot = null;
	/**
	 * True between a tool change and the next tap, scroll, colour pick or resume. While it is
	 * true, a tap that hits no annotation does not turn the page or toggle the toolbar.
	 */
	private boolean justChangedTool = false;
	/**
	 * Set when the note button is pressed with no applied highlight selected. annotationAdded
	 * clears it and opens the note screen for the highlight it has just stored.
	 */
	private boolean mustAddNoteAfterAnnotation = false;
	/**
	 * Maps each drawn highlight guid to the page it was drawn on, so that the next apply pass can
	 * remove exactly those annotations before drawing again.
	 */
	private final HashMap<String, Integer> appliedHighlights = new HashMap<>();

	protected ApplyCurrentPageHighlightTask applyCurrentPageHighlightTask;
	/**
	 * Set by annotationModified together with modifiedHighlightId. The next apply pass uses the
	 * pair to select the redrawn highlight, so the user can keep editing it.
	 */
	private boolean isModifyingAnnot = false;
	private String modifiedHighlightId;
	protected ToolManager mToolManager;
	@Nullable
	protected PDFDoc document;
	@Nullable
	protected UserProductMeta userProductMeta;

	/**
	 * Page to open, read from the saved last position in loadReader and refreshed from the view in
	 * rememberLastPosition. It defaults to 0 when nothing is saved.
	 */
	private int currentPage;

	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		// Runs before the layout that holds the viewer control is inflated and bound.
		PdfUtil.setupPDFTron ();
		setContentView ( R.layout.activity_reader_pdf );
		butterKnifeUnbinder = ButterKnife.bind ( this );
		setFullscreen ( true );

		prepareToOpen ();
		hideCab ();

		// The tool manager needs the bound view, so this block must come after ButterKnife.bind.
		// The built-in pan toolbar is turned off, and this activity receives all three listener
		// callbacks.
		mToolManager = new ToolManager ( pdfViewCtrl );
		mToolManager.setBuiltInPanModeToolbarEnable ( false );
		mToolManager.setToolChangedListener ( this );
		mToolManager.setAnnotationModificationListener ( this );
		mToolManager.setPreToolManagerListener ( this );
		pdfViewCtrl.setToolManager ( mToolManager );
	}

	@SuppressWarnings ( "RedundantIfStatement" )
	@Override
	public boolean onSingleTapConfirmed ( MotionEvent e ) {
		try {
			// Reads the flag and clears it in one step, so only the first tap after a tool change
			// is suppressed.
			boolean justChangedTool = this.justChangedTool;
			this.justChangedTool = false;
			ToolManager.Tool tool = mToolManager.getTool ();
			// Hit-tests in view pixels. The float coordinates are truncated to ints.
			Annot annot = pdfViewCtrl.getAnnotationAt ( ( int ) e.getX (), ( int ) e.getY () );
			if ( annot != null && annot.isValid () ) {
				Timber.d ( "SingleTap annot %s", annot.getType () );
				// Only a link that runs or a note icon returns true. Every other case, including a
				// tapped highlight, ends in return false and leaves the tap to the tool manager.
				switch ( annot.getType () ) {
					case Annot.e_Link:
						Link link = new Link ( annot );
						Action action = link.getAction ();
						if ( action != null && action.isValid () ) {
							switch ( action.getType () ) {
								case Action.e_GoTo:
									if ( action.getDest ().isValid () ) {
										pdfViewCtrl.executeAction ( action );
										return true;
									}
									break;
								case Action.e_URI:
									// Reads the URI entry of the action dictionary as text. If
									// handleExternalUrl does not accept it, the tap falls through
									// unconsumed.
									String uri = action.getSDFObj ().get ( "URI" ).value ().getAsPDFText ();
									if ( handleExternalUrl ( uri ) ) {
										return true;
									}
									break;
							}
						}
						break;
					// A text annotation is the note icon this class draws for a highlight. Its dictionary
					// carries the highlight guid. If the lookup fails the tap is still consumed.
					case Annot.e_Text://note icon of a highlight
						try {
							String highlightId = annot.getSDFObj ().findObj ( "highlightId" ).getName ();
							editHighlightNoteByGuid ( highlightId );
						} catch ( Exception ignored ) {
							//no highlight found
						}
						// The tap is consumed even when the icon's guid lookup threw.
						return true;
					case Annot.e_Highlight:
						// Kept so that the note, search and remove buttons can read this
						// annotation's stored tags.
						mSelectedAnnot = annot;//remember selected annot
						break;
				}
			} else if ( tool.getMode () == 1 && !justChangedTool ) {
				Timber.d ( "SingleTap default (%s)", ( ( Tool ) tool ).mJustSwitchedFromAnotherTool );
				// With a threshold of 48 px on a view 1080 px wide, x below 48 goes back a page, x
				// above 1032 goes forward, and anything between toggles the toolbar.
				float threshold = getResources ().getDimension ( R.dimen.reader_navigation_area_size );//taps near the edges turn the page
				if ( e.getX () < threshold ) {
					pdfViewCtrl.gotoPreviousPage ();
				} else if ( e.getX () > pdfViewCtrl.getWidth () - threshold ) {
					pdfViewCtrl.gotoNextPage ();
				} else {
					toggleToolbar ();
				}
			} else {
				Timber.d ( "SingleTap nothing (tool: %s) (justChangedTool: %s)", tool.getMode (), justChangedTool );
			}
		} catch ( Exception e1 ) {
			Timber.w ( e1, "Error tapping on annotation" );
		}
		return false;
	}

	@Override
	public boolean onLongPress ( MotionEvent motionEvent ) {
		return false;
	}

	@Override
	public boolean onMove ( MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1 ) {
		return false;
	}

	@Override
	public boolean onUp ( MotionEvent motionEvent, int priorEventMode ) {
		return false;
	}

	@Override
	public boolean onScaleBegin ( float x, float y ) {
		return false;
	}

	@Override
	public void onScrollChanged ( int l, int t, int oldl, int oldt ) {
		justChangedTool = false;
	}

	@Override
	public void toolChanged ( ToolManager.Tool newTool, ToolManager.Tool oldTool ) {
		Timber.d ( "toolChanged: %s justChangedTool = true", newTool.getMode () );
		// Set for every mode except 1, which clears it again at once.
		justChangedTool = true;
		switch ( newTool.getMode () ) {
			case 1:
				justChangedTool = false;
				mSelectedAnnot = null;//deselect
				hideCab ();
				break;
			case 10:
				// Mode 10 shows the bar only when text is selected. When annotations are allowed,
				// the highlight button shows in place of remove.
				if ( pdfViewCtrl.hasSelection () ) {
					setFullscreen ( true );
					if ( LannelorApplication.allowAnnotations () ) {
						mCabRemove.setVisibility ( View.GONE );
						mCabHighlight.setVisibility ( View.VISIBLE );
					}
					showCab ();
				}
				break;
			// Mode 22 always shows the bar. When annotations are allowed, the remove button shows
			// in place of highlight.
			case 22:
				setFullscreen ( true );
				if ( LannelorApplication.allowAnnotations () ) {
					mCabRemove.setVisibility ( View.VISIBLE );
					mCabHighlight.setVisibility ( View.GONE );
				}
				showCab ();
				break;
			default:
				break;
		}
	}

	@OnClick ( { R.id.cab_color1, R.id.cab_color2, R.id.cab_color3, R.id.cab_color4, R.id.cab_color5 } )
	public void onCabColorSelected ( View v ) {
		ToolManager.Tool tool = mToolManager.getTool ();
		justChangedTool = false;

		Context context = pdfViewCtrl.getContext ();
		// The chosen colour is written to the viewer's preference file first. The tool action runs
		// after that, using the new value.
		SharedPreferences settings = context.getSharedPreferences ( "com_pdftron_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit ();
		editor.putInt ( "annotation_creation_highlight_color", getColorByCab ( v ) );
		editor.apply ();

		// Mode 10 creates a highlight from the selection and mode 22 recolours the selected one.
		// In any other mode only the preference changes.
		switch ( tool.getMode () ) {
			case 10:
				tool.executeToolAction ( 10, "highlight" );
				break;
			case 22:
				tool.executeToolAction ( 22, "update_color" );
				break;
		}

		hideCab ();
	}

	@OnClick ( R.id.cab_btn_note )
	public void onCabNote () {
		ToolManager.Tool tool = mToolManager.getTool ();
		justChangedTool = false;
		//can edit the note if this is an annotation that has been applied.
		//if we are modifying the annotation directly.
		if ( mSelectedAnnot != null && highlights != null ) {
			// The selected annotation's highlightId tag leads to the stored row, whose note is
			// then opened.
			try {
				PdfHighlightAnnotMeta annotMeta = new PdfHighlightAnnotMeta ( mSelectedAnnot.getSDFObj () );
				editHighlightNoteByGuid ( annotMeta.highlightId );
			} catch ( Exception e ) {
				Timber.e ( e, "Error opening note using selected annotation." );
			}
		} else {
			//the note will be accessed once the annotation has been applied.
			mustAddNoteAfterAnnotation = true;
			// With the flag set, annotationAdded opens the note screen for the new highlight once
			// it is stored.
			tool.executeToolAction ( 10, "highlight" );//call text highlighter
		}
		hideCab ();
	}

	@OnClick ( R.id.cab_btn_search )
	public void onCabSearch () {
		Intent searchIntent = new Intent ( this, ReaderSearchActivity.class );
		justChangedTool = false;
		try {
			// A selected applied highlight supplies its stored sel text as the search term.
			// Otherwise the current text selection on its first page is used.
			if ( mSelectedAnnot != null ) {
				PdfHighlightAnnotMeta annotMeta = new PdfHighlightAnnotMeta ( mSelectedAnnot.getSDFObj () );
				if ( !StringUtils.isEmpty ( annotMeta.selection ) ) {
					searchIntent.putExtra ( "term", annotMeta.selection );
				}
			} else {
				// If this throws, for example with nothing selected, the catch logs it and the
				// search still opens with no term.
				searchIntent.putExtra (
						"term",
						pdfViewCtrl.getSelection ( pdfViewCtrl.getSelectionBeginPage () ).getAsUnicode ()
				);
			}
		} catch ( Exception e ) {
			Timber.e ( e, "Error selecting current annotation for search" );
		}
		// The search screen gets the same product, library item and licence key that opened this
		// reader.
		searchIntent.putExtra ( "product", product );
		searchIntent.putExtra ( "libraryItem", userLibraryItem );
		searchIntent.putExtra ( "licenceKey", licenceKey );

		// Request code 1 is shared by every child screen. onActivityResult tells them apart by the
		// returned type.
		startActivityForResult ( searchIntent, 1 );
		Timber.d ( "onCabSearch" );
		mToolManager.deselectAll ();
		hideCab ();
	}

	@OnClick ( R.id.cab_btn_highlight_remove )
	public void onCabHighlightRemove () {
		try {
			// With nothing selected, this line throws, the catch logs it, and the bar stays open.
			PdfHighlightAnnotMeta annotMeta = new PdfHighlightAnnotMeta ( mSelectedAnnot.getSDFObj () );
			Highlight highlight = getHighlightById ( annotMeta.highlightId );
			if ( highlight != null ) {
				// Only the owner may delete. Everyone else gets a toast, and the annotation is
				// deselected either way.
				if ( highlight.isOwner () ) {
					mToolManager.getTool ().executeToolAction ( 22, "delete" );
				} else {
					Toast.makeText ( this, R.string.you_do_not_own_annotation, Toast.LENGTH_SHORT ).show ();
				}
			}
			mToolManager.deselectAll ();
			justChangedTool = false;

			hideCab ();
		} catch ( Exception e ) {
			Timber.d ( e, "Error removing highlight" );
		}
	}

	@OnClick ( R.id.cab_btn_highlight )
	public void onCabHighlight () {
		ToolManager.Tool tool = mToolManager.getTool ();
		// Highlights the current selection with the stored highlight colour, without changing the
		// colour first.
		tool.executeToolAction ( 10, "highlight" );
	}

	@Override
	public void annotationAdded ( Annot annot, int page ) {
		try {
			// Runs after the tool has added an annotation. The new highlight is kept only as
			// provider rows, not as the tool's own annotation.
			Page p = annot.getPage ();
			Obj obj = annot.getSDFObj ();
			PdfHighlightAnnotMeta annotMeta = new PdfHighlightAnnotMeta ( obj );
			int userId = LannelorApplication.getAuthCredentials ().getUserId ();
			// isValid needs the quads, colour and selection tags. Without them nothing is stored,
			// and the tool's annotation stays on the page.
			if ( annotMeta.isValid () ) {
				Location location = new Location ();
				// The location and the highlight each get a new random guid. The highlight refers
				// back to the location through setLocationId.
				location.setGuid ( UUID.randomUUID ().toString () );
				location.setPosition ( annotMeta.quads );
				location.setPage ( p.getIndex () );
				// A PDF location is given by page and quads only, so the offset, file and context
				// text fields are left at zero or empty.
				location.setStart ( 0 );
				location.setEnd ( 0 );
				location.setFile ( "" );
				location.setPreText ( "" );
				location.setPostText ( "" );
				location.setText ( annotMeta.selection );

				Highlight highlight = new Highlight ();

				highlight.setGuid ( UUID.randomUUID ().toString () );
				highlight.setAssetId ( String.valueOf ( product.getEntityId () ) );
				highlight.setOwnerId ( userId );
				highlight.setUserId ( String.valueOf ( userId ) );
				highlight.setLocation ( location );
				highlight.setColor ( annotMeta.color );
				highlight.setVersion ( 1L );
				highlight.setLocationId ( location.getGuid () );

				//we don't want to add annotations...
				p.annotRemove ( annot );
				// Refreshes the view for the removed annotation's area.
				pdfViewCtrl.update ( annot, page );
				appliedHighlights.remove ( highlight.getGuid () );

				// The location row is inserted before the highlight row that points to its guid.
				getContentResolver ().insert ( LannelorContract.Locations.buildLocationUri (), LannelorContract.Locations.toValues ( location ) );
				getContentResolver ().insert ( LannelorContract.Highlights.buildHighlightUri (), LannelorContract.Highlights.toValues ( highlight ) );

				// The flag is cleared before the note screen starts, so a later highlight does not
				// open a note again.
				if ( mustAddNoteAfterAnnotation ) {
					mustAddNoteAfterAnnotation = false;
					//the note will be accessed once the annotation has been applied.
					Intent noteIntent = new Intent ( this, ReaderNoteActivity.class );
					noteIntent.putExtra ( "highlight", highlight );
					noteIntent.putExtra ( "location", location );
					startActivityForResult ( noteIntent, 1 );
				}

				//deselect tool
				mToolManager.deselectAll ();
			}
		} catch ( Exception e ) {
			Timber.e ( e, "Error applying annotation" );
		}
		Timber.d ( "annotationAdded" );
	}

	@Override
	public void annotationModified ( Annot annot, int page_index ) {
		try {
			// Only runs once the highlights cursor is loaded, because getHighlightById must find
			// the stored row.
			if ( highlights != null ) {
				PdfHighlightAnnotMeta annotMeta = new PdfHighlightAnnotMeta ( annot.getSDFObj () );
				Timber.d ( "Modifying annotation %s isValid: %s", annot.getType (), annotMeta.isValid () );
				if ( annotMeta.isValid () ) {
					Highlight highlight = getHighlightById ( annotMeta.highlightId );
					if ( highlight != null ) {
						//don't add new annotations
						annot.getPage ().annotRemove ( annot );
						// The tool's edited annotation is removed from the page. The stored rows
						// become the only source for the redrawn highlight.
						pdfViewCtrl.update ( annot, page_index );

						// Marks which guid to select again when the next apply pass redraws it.
						isModifyingAnnot = true;
						modifiedHighlightId = annotMeta.highlightId;
						// The guid is removed from the page and also dropped from the map, so the
						// next apply pass does not try to remove it a second time.
						removeAppliedHighlight ( annotMeta.highlightId, page_index );
						appliedHighlights.remove ( annotMeta.highlightId );

						//update location
						ContentValues values = new ContentValues ();
						// The new quads and selection go to the location row, matched by its id
						// column against the highlight's location id.
						values.put ( "position", annotMeta.quads );
						values.put ( "text", annotMeta.selection );
						getContentResolver ().update (
								LannelorContract.Locations.buildLocationUri (),
								values,
								"id = ?",
								new String[]{ highlight.getLocationId () }
						);

						//update highlight color
						ContentValues colorValues = new ContentValues ();
						colorValues.put ( "color", annotMeta.color );
						// The colour goes to the highlight row, matched by its _id column.
						getContentResolver ().update (
								LannelorContract.Highlights.buildHighlightUri (),
								colorValues,
								"_id = ?",
								new String[]{ String.valueOf ( highlight.getId () ) }
						);
					}
				}
			}
		} catch ( Exception e ) {
			Timber.e ( e, "Error modifying annotation" );
		}
	}

	@Override
	public void annotationPreRemove ( Annot annot, int pageNum ) {
		try {
			// Runs before the tool deletes an annotation. Annotations without a matching stored
			// highlight are left to the tool alone.
			PdfHighlightAnnotMeta annotMeta = new PdfHighlightAnnotMeta ( annot.getSDFObj () );
			Highlight highlight = getHighlightById ( annotMeta.highlightId );
			if ( highlight != null && highlight.getGuid ().equals ( annotMeta.highlightId ) ) {
				removeAppliedHighlight ( annotMeta.highlightId, pageNum );
				appliedHighlights.remove ( annotMeta.highlightId );
				ContentValues values = new ContentValues ();
				// The row is only flagged as deleted, not removed from the provider.
				values.put ( "deleted", true );
				getContentResolver ().update (
						LannelorContract.Highlights.buildHighlightUri (),
						values,
						"_id = ?",
						new String[]{ String.valueOf ( highlight.getId () ) }
				);
			}
		} catch ( Exception e ) {
			Timber.e ( e, "Error removing annotation" );
		}
		Timber.d ( "annotationPreRemove" );
	}

	@Override
	public void annotationRemoved ( Annot annot, int page ) {
		Timber.d ( "annotationRemoved" );
	}

	@Override
	public void loadReader () throws Exception {
		// Opens the book with the licence key and publishes it on the application object.
		// onDestroy clears it again.
		document = PdfUtil.getBook ( userLibraryItem, licenceKey );
		LannelorApplication.one ().setBook ( document );
		currentPage = 0;

		userProductMeta = ProductsUserMetaDataRepo.getProductMetaData ( userLibraryItem );
		// A saved position that is not an integer makes Integer.valueOf throw, and the error
		// propagates to the caller of loadReader.
		String lastPosition = userProductMeta.getLastPosition ();
		if ( !StringUtils.isEmpty ( lastPosition ) ) {
			currentPage = Integer.valueOf ( lastPosition );
		}
	}

	@Override
	public void unloadReader () throws Exception {
		if ( document != null ) {
			document.close ();
		}
	}

	@Override
	public void rememberLastPosition () {
		try {
			// Whatever happens while saving, finish() still closes the screen.
			currentPage = pdfViewCtrl.getCurrentPage ();
			if ( userProductMeta != null ) {
				userProductMeta.setLastPosition ( String.valueOf ( currentPage ) );
				ProductsUserMetaDataRepo.updateProductMetaData ( userProductMeta );
			}
		} catch ( Exception e ) {
			Timber.w ( e, "Error remembering last position." );
		}
		finish ();
	}

	@Override
	public void onReaderLoaded () {
		if ( pdfViewCtrl != null ) {
			try {
				// The steps run in order: init, then setDoc, then layout, then the page jump. The
				// loading screen goes away only after all of them succeed.
				pdfViewCtrl.init ();
				pdfViewCtrl.setDoc ( document );
				pdfViewCtrl.updateLayout ();
				pdfViewCtrl.setCurrentPage ( currentPage );

				mainContent.setVisibility ( View.VISIBLE );
				removeLoadingScreen ();
				onReaderReady ();
			} catch ( PDFNetException e1 ) {
				// A viewer error while showing the document gives a crash dialog in place of the
				// reader.
				showReaderCrashDialog ( "Could not display this document." );
				Timber.e ( e1, "Error displaying document" );
			}
		} else {
			showReaderCrashDialog ( "PDF reader failed to load." );
			Timber.e ( new RuntimeException ( "Null PDF Control" ), "PDF reader failed to load." );
		}
	}

	private void removeLoadingScreen () {
		// Posted to the UI thread, so this may be called from any thread.
		runOnUiThread ( () -> {
			if ( loadingContent != null ) {
				loadingContent.setVisibility ( View.GONE );
			}
		} );
	}

	@Override
	protected void applyCurrentPageHighlights () {
		// No work is done before the reader is ready and the highlights cursor is loaded.
		if ( readerReady && highlights != null ) {
			//apply highlights
			if ( applyCurrentPageHighlightTask != null && applyCurrentPageHighlightTask.getStatus ().equals ( AsyncTask.Status.RUNNING ) ) {
				applyCurrentPageHighlightTask.cancel ( true );
			}
			applyCurrentPageHighlightTask = new ApplyCurrentPageHighlightTask ();
			applyCurrentPageHighlightTask.executeOnExecutor ( AsyncTask.THREAD_POOL_EXECUTOR );
		}
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		boolean handled = false;
		// Items not listed here return false without calling super.
		switch ( item.getItemId () ) {
			case com.pdftron.pdf.tools.R.id.search:
				Intent searchIntent = new Intent ( this, ReaderSearchActivity.class );
				searchIntent.putExtra ( "term", "" );
				searchIntent.putExtra ( "product", product );
				searchIntent.putExtra ( "libraryItem", userLibraryItem );
				searchIntent.putExtra ( "licenceKey", licenceKey );

				startActivityForResult ( searchIntent, 1 );
				handled = true;
				break;
			case com.pdftron.pdf.tools.R.id.contents:
				Intent tableOfContentIntent = new Intent ( this, ReaderDetailActivity.class );
				tableOfContentIntent.putExtra ( "product", product );
				tableOfContentIntent.putExtra ( "libraryItem", userLibraryItem );
				tableOfContentIntent.putExtra ( "licenceKey", licenceKey );
				startActivityForResult ( tableOfContentIntent, 1 );
				handled = true;
				break;
			case com.pdftron.pdf.tools.R.id.add_bookmark:
				// The bookmark is for the current page and is owned by the signed-in user. It is
				// stored with deleted false and modified true.
				int userId = LannelorApplication.getAuthCredentials ().getUserId ();
				Bookmark bookmark = new Bookmark ();
				bookmark.setGuid ( UUID.randomUUID ().toString () );
				bookmark.setCreatedDate ( new Date () );
				// The current page number is formatted into the library's bookmark label string.
				bookmark.setLabel ( getString ( com.pdftron.pdf.tools.R.string.bookmark_label_page, pdfViewCtrl.getCurrentPage () ) );
				bookmark.setPage ( pdfViewCtrl.getCurrentPage () );
				bookmark.setOwnerId ( userId );
				bookmark.setAssetId ( String.valueOf ( product.getEntityId () ) );
				bookmark.setUserId ( String.valueOf ( userId ) );
				bookmark.setDeleted ( false );
				bookmark.setModified ( true );
				getContentResolver ().insert ( LannelorContract.Bookmarks.buildBookmarksUri (), LannelorContract.Bookmarks.toValues ( bookmark ) );
				Toast.makeText ( this, getString ( R.string.notification_bookmark_created ), Toast.LENGTH_SHORT ).show ();
				handled = true;
				break;
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
		getMenuInflater ().inflate ( com.pdftron.pdf.tools.R.menu.pdf_view, menu );
		return super.onCreateOptionsMenu ( menu );
	}

	@Override
	protected void onPause () {
		super.onPause ();
		if ( pdfViewCtrl != null ) {
			// The viewer is paused and resumed along with the activity. onResume also clears
			// justChangedTool, so the first tap after returning is handled normally.
			pdfViewCtrl.pause ();
		}
	}

	@Override
	protected void onResume () {
		super.onResume ();
		if ( pdfViewCtrl != null ) {
			justChangedTool = false;
			pdfViewCtrl.resume ();
		}
	}

	@Override
	protected void onDestroy () {
		super.onDestroy ();
		if ( pdfViewCtrl != null ) {
			// The view is destroyed and then nulled, so the null checks in later callbacks skip
			// it.
			pdfViewCtrl.destroy ();
		}
		butterKnifeUnbinder.unbind ();
		LannelorApplication.one ().setBook ( null );
		pdfViewCtrl = null;
	}

	@Override
	public void onLowMemory () {
		super.onLowMemory ();
		if ( pdfViewCtrl != null ) {
			pdfViewCtrl.purgeMemory ();
		}
	}

	@Override
	public void onConfigurationChanged ( Configuration newConfig ) {
		super.onConfigurationChanged ( newConfig );
		if ( pdfViewCtrl != null ) {
			try {
				pdfViewCtrl.updateLayout ();
			} catch ( PDFNetException e ) {
				Timber.e ( e, "Error updating pdf view layout" );
			}
		}
	}

	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
		// Any result other than RESULT_OK is ignored, so data is expected to be present from here
		// on.
		if ( resultCode != Activity.RESULT_OK ) {
			return;
		}

		Timber.d ( "onActivityResult: %s %s %s", requestCode, resultCode, data );

		switch ( requestCode ) {
			case ( 1 ):
				// Every child screen returns a "result" bundle. Its "type" string is compared in
				// upper case.
				Bundle extra = data.getBundleExtra ( "result" );
				String type = extra.getString ( "type" );
				Timber.d ( "Returning from activity %s", type );
				if ( !StringUtils.isEmpty ( type ) ) {
					// TOC, highlight and bookmark results carry a Location, and search results
					// carry a ProductFileSearchResult. Each moves the view to its page.
					switch ( type.toUpperCase () ) {
						case ( "TOC" ):
							Location location = ( Location ) data.getBundleExtra ( "result" ).getSerializable ( "result" );
							if ( location != null ) {
								pdfViewCtrl.setCurrentPage ( location.getPage () );
							}
							break;
						case ( "HIGHLIGHT" ):
						case ( "BOOKMARK" ):
							location = ( Location ) data.getBundleExtra ( "result" ).getSerializable ( "result" );
							if ( location != null ) {
								pdfViewCtrl.setCurrentPage ( location.getPage () );
							}
							break;
						case ( "SEARCH" ):
							ProductFileSearchResult result = ( ProductFileSearchResult ) data.getBundleExtra ( "result" ).getSerializable ( "result" );
							if ( result != null ) {
								pdfViewCtrl.setCurrentPage ( result.getPage () );
							}
							break;
						case ( "NOTE" ):
							Highlight highlight = ( Highlight ) extra.getSerializable ( "highlight" );
							if ( highlight != null ) {
								try {
									// After a note edit, the highlight and its icon are removed
									// from the current page and dropped from the map. The next
									// apply pass then draws the updated icon.
									removeAppliedHighlight ( highlight.getGuid (), pdfViewCtrl.getCurrentPage () );
									appliedHighlights.remove ( highlight.getGuid () );
									Timber.w ( "Updated note icon. %s", highlight.getGuid () );
								} catch ( Exception e ) {
									Timber.e ( e, "Error updating note icon." );
								}
							}
					}
				}
				break;
		}
	}

	private void removeAppliedHighlight ( String highlightId, int page ) {
		try {
			// Only the given page is searched, so a wrong page leaves the highlight drawn.
			Page p = pdfViewCtrl.getDoc ().getPage ( page );
			List<Annot> removals = new ArrayList<> ();
			Timber.w ( "Removing applied highlight %s numAnnots: %s", highlightId, p.getNumAnnots () );
			// Matches are collected first and removed afterwards, because removing inside this
			// index loop would shift later indexes.
			for ( int i = 0; i < p.getNumAnnots (); i++ ) {
				try {
					Annot rectAnnot = p.getAnnot ( i );
					int type = rectAnnot.getType ();
					Timber.w ( "Checking annot for removal %s", type );
					if ( rectAnnot.isValid () && ( type == Annot.e_Highlight || type == Annot.e_Text ) ) {
						// An annotation without a highlightId entry throws here, and the inner
						// catch skips it.
						String h = rectAnnot.getSDFObj ().findObj ( "highlightId" ).getName ();
						if ( h.equals ( highlightId ) ) {
							removals.add ( rectAnnot );
						}
					}
				} catch ( Exception e ) {
					Timber.w ( e, "Error attempting to remove note/icon" );
				}
			}
			// Each removed annotation's area is redrawn in the view.
			for ( Annot removal : removals ) {
				p.annotRemove ( removal );
				pdfViewCtrl.update ( removal, page );
				Timber.d ( "Removing annot (%s) #%s", highlightId, removal.getType () );
			}
			Timber.d ( "Removed %s annot ui", removals.size () );
			removals.clear ();
		} catch ( Exception e ) {
			Timber.w ( e, "Error remove annotation note/highlight" );
		}
	}

	private void editHighlightNoteByGuid ( String highlightId ) {
		if ( highlights != null ) {
			try {
				// The cursor is reset before the full linear scan, because other code also moves
				// it.
				highlights.moveToPosition ( -1 );
				Highlight highlight;
				Location location;
				while ( highlights.moveToNext () ) {
					highlight = LannelorContract.Highlights.fromCursor ( highlights );
					// Only the first row with a matching guid is used. If none matches, nothing
					// opens.
					if ( highlight.getGuid ().equals ( highlightId ) ) {
						// The note screen gets a Location that carries only the row's text and
						// position.
						location = new Location ();
						location.setText ( highlights.getString ( highlights.getColumnIndexOrThrow ( "text" ) ) );
						location.setPosition ( highlights.getString ( highlights.getColumnIndexOrThrow ( "position" ) ) );
						Intent noteIntent = new Intent ( this, ReaderNoteActivity.class );
						noteIntent.putExtra ( "highlight", highlight );
						noteIntent.putExtra ( "location", location );
						startActivityForResult ( noteIntent, 1 );
						mToolManager.deselectAll ();
						break;
					}
				}
			} catch ( Exception e ) {
				Timber.e ( e, "Error opening note using selected annotation." );
			}
		}
	}

	/**
	 * The work happens in onPreExecute, which runs on the UI thread. The background step is empty.
	 */
	class ApplyCurrentPageHighlightTask extends AsyncTask<Void, Void, Void> {
		private ApplyCurrentPageHighlightTask () {
		}

		@Override
		protected void onPreExecute () {
			// Clears every highlight drawn by the last pass and draws all rows of the cursor on
			// their own pages, holding the viewer's document lock the whole time.
			if ( readerReady && highlights != null ) {
				//apply highlights
				Timber.d ( "Applying highlights" );
				try {
					// These four points and one QuadPoint are reused for every quad of every row.
					Point p1 = new Point (), p2 = new Point (), p3 = new Point (), p4 = new Point ();
					double rd, gd, bd;
					QuadPoint qp = new QuadPoint ( p1, p2, p3, p4 );
					pdfViewCtrl.docLock ( true );
					PDFDoc doc = pdfViewCtrl.getDoc ();
					int sz, k, i, page;
					double[] quads;
					String positionStr;
					String colorStr;
					String content;
					String noteText;
					String guid;
					//first remove existing highlights.
					StreamSupport.stream ( appliedHighlights.keySet () )
							.forEach ( s -> removeAppliedHighlight ( s, appliedHighlights.get ( s ) ) );
					// The map is then refilled with the rows drawn in this pass.
					appliedHighlights.clear ();
					highlights.moveToPosition ( -1 );
					//iterate over the stored highlights
					while ( highlights.moveToNext () ) {
						try {
							page = highlights.getInt ( highlights.getColumnIndexOrThrow ( "page" ) );
							positionStr = highlights.getString ( highlights.getColumnIndexOrThrow ( "position" ) );
							colorStr = highlights.getString ( highlights.getColumnIndexOrThrow ( "color" ) );
							content = highlights.getString ( highlights.getColumnIndexOrThrow ( "text" ) );
							noteText = highlights.getString ( highlights.getColumnIndexOrThrow ( "content" ) );
							guid = highlights.getString ( highlights.getColumnIndexOrThrow ( "id" ) );

							// The guid is recorded before drawing, so a row that fails later in
							// the loop still stays in the map.
							appliedHighlights.put ( guid, page );//to remove a highlight if we need to reapply it.

							Page p = doc.getPage ( page );

							//convert the comma separated position quads into a format PDFTron understands.
							String[] quadsStr = StringUtils.split ( positionStr, "," );
							quads = new double[ quadsStr.length ];
							for ( i = 0; i < quadsStr.length; i++ ) {
								quads[ i ] = Double.valueOf ( quadsStr[ i ] );
							}

							//create a highlight using the bounds limited by the quads
							Rect box = new Rect ( quads[ 0 ], quads[ 1 ], quads[ 4 ], quads[ 5 ] );
							// The box runs from the first quad's first point to its third. A
							// position with fewer than six numbers throws here, and the row is
							// logged and skipped.
							com.pdftron.pdf.annots.Highlight highlight = com.pdftron.pdf.annots.Highlight.create ( doc, box );
							// Each quad takes eight numbers. Sixteen numbers give two quads. With
							// twelve numbers, only one quad is used and the last four are ignored.
							sz = quads.length / 8;
							// A row with fewer than eight numbers is skipped after the annotation
							// is created, and it is never added to the page.
							if ( sz == 0 ) {
								continue;
							}
							//these quads help modify the outline of the highlight
							for ( k = 0, i = 0; i < sz; i++, k += 8 ) {
								p1.x = quads[ k ];
								p1.y = quads[ k + 1 ];
								p2.x = quads[ k + 2 ];
								p2.y = quads[ k + 3 ];
								p3.x = quads[ k + 4 ];
								p3.y = quads[ k + 5 ];
								p4.x = quads[ k + 6 ];
								p4.y = quads[ k + 7 ];

								qp.p1 = p1;
								qp.p2 = p2;
								qp.p3 = p3;
								qp.p4 = p4;
								highlight.setQuadPoint ( i, qp );
							}

							//this block below (rd gd bd) parses the color from a hex string
							rd = Integer.parseInt ( StringUtils.substring ( colorStr, 0, 2 ), 16 ) / 255.0;
							gd = Integer.parseInt ( StringUtils.substring ( colorStr, 2, 4 ), 16 ) / 255.0;
							bd = Integer.parseInt ( StringUtils.substring ( colorStr, 4, 6 ), 16 ) / 255.0;
							ColorPt colorPt = new ColorPt ( rd, gd, bd, 1.0 );

							highlight.setColor ( colorPt, 3 );
							// The tags written here are what PdfHighlightAnnotMeta reads back when
							// the user taps, modifies or removes this highlight.
							Obj dict = highlight.getSDFObj ();

							//store associated highlight guid
							dict.putName ( "highlightId", guid );
							dict.putName ( "quads", positionStr );
							dict.putName ( "color", colorStr );//for modifying annotations
							dict.putName ( "sel", content );//for modifying annotations
							//the color needs to be set before the appearance is updated.
							highlight.refreshAppearance ();
							//assign a highlight to the page
							p.annotPushBack ( highlight );
							//notify the view
							pdfViewCtrl.update ( highlight, page );

							//this block is for when a user modifies a highlight using
							//the pdftron tools
							if ( isModifyingAnnot && guid.equals ( modifiedHighlightId ) ) {
								// Cleared once the matching guid is found, so only one redraw
								// selects the highlight again.
								isModifyingAnnot = false;
								mToolManager.getTool ().setAnnot ( highlight, page );//select the new highlight (so user can modify it...)
								Timber.d ( "Selecting new annot #%s", highlight.getType () );
							}
							Timber.d ( "Applied highlight (guid: %s note(length):)", guid, noteText != null ? noteText.length () : 0 );
							// Rows with no note text get no icon.
							if ( TextUtils.isEmpty ( noteText ) ) {
								continue;
							}
							//now we can render the note icon after we've drawn the highlight
							Text text = Text.create ( doc, new Point ( quads[ 4 ] - 4, quads[ 5 ] - 4 ) );
							// The icon sits 4 units below and left of the first quad's third
							// point. It carries the same guid, so a tap on it opens that note, and
							// removeAppliedHighlight removes it together with the highlight.
							text.getSDFObj ().putName ( "highlightId", guid );
							text.setColor ( colorPt, 3 );
							text.refreshAppearance ();
							p.annotPushBack ( text );
							pdfViewCtrl.update ( text, page );
						} catch ( Exception e ) {
							Timber.w ( e, "Error applying annotation." );
						}
					}
				} catch ( Exception e ) {
					Timber.w ( e, "Error applying highlights" );
				} finally {
					// The lock is released in finally, even after an error.
					pdfViewCtrl.docUnlock ();
				}
			}
		}

		@Override
		protected Void doInBackground ( Void... voids ) {
			return null;
		}

		@Override
		protected void onPostExecute ( Void aVoid ) {
		}
	}

	/**
	 * Reads the name entries written by the apply task back from an annotation's dictionary. A
	 * missing entry becomes null.
	 */
	private class PdfHighlightAnnotMeta {
		final String quads;
		final String selection;
		final String highlightId;
		final String color;

		PdfHighlightAnnotMeta ( Obj sdfObj ) {
			quads = getMetaValue ( sdfObj, "quads" );
			selection = getMetaValue ( sdfObj, "sel" );
			highlightId = getMetaValue ( sdfObj, "highlightId" );
			color = getMetaValue ( sdfObj, "color" );
		}

		/**
		 * A missing key, or one that cannot be read as a name, yields null.
		 */
		private String getMetaValue ( Obj sdfObj, String key ) {
			String s = null;
			try {
				s = sdfObj.findObj ( key ).getName ();
			} catch ( Exception ignored ) {

			}
			return s;
		}

		/**
		 * highlightId is not part of this check, so callers look it up separately.
		 */
		boolean isValid () {
			return !StringUtils.isEmpty ( quads ) && !StringUtils.isEmpty ( color ) && !StringUtils.isEmpty ( selection );
		}
	}
}
