/*
 * Adds the PDF view and the contextual action bar buttons to the base reader bindings. Five colour
 * buttons and the note, search, remove and highlight buttons each get a debounced listener through
 * onClick, and their views are stored in clickViews.
 */
package za.co.lannelor.ui;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.pdf.LannelorPDFViewCtrl;

/**
 * Binds the PDF view and wires the contextual action bar's buttons to the reader's handlers;
 * unbind removes every listener it adds.
 */
public class ReaderPdfActivity_ViewBinding<T extends ReaderPdfActivity> extends ReaderActivity_ViewBinding<T> {
  private static final int[] COLOR_IDS = {R.id.cab_color1, R.id.cab_color2, R.id.cab_color3, R.id.cab_color4, R.id.cab_color5};
  /**
   * 5 colours plus 4 action buttons make 9 slots, filled in order by the constructor.
   */
  private final View[] clickViews = new View[COLOR_IDS.length + 4];

  @UiThread
  public ReaderPdfActivity_ViewBinding(final T target, View source) {
    super(target, source);

    target.pdfViewCtrl = Utils.findRequiredViewAsType(source, R.id.pdf_view_ctrl, "field 'pdfViewCtrl'", LannelorPDFViewCtrl.class);

    // i reaches 8 for the highlight button, the last slot; adding a button means growing the array
    // as well.
    int i = 0;
    for (int id : COLOR_IDS) {
      // All five colour buttons share one handler, which receives the clicked view.
      clickViews[i++] = onClick(source, id, "method 'onCabColorSelected'", target::onCabColorSelected);
    }
    clickViews[i++] = onClick(source, R.id.cab_btn_note, "method 'onCabNote'", v -> target.onCabNote());
    clickViews[i++] = onClick(source, R.id.cab_btn_search, "method 'onCabSearch'", v -> target.onCabSearch());
    clickViews[i++] = onClick(source, R.id.cab_btn_highlight_remove, "method 'onCabHighlightRemove'", v -> target.onCabHighlightRemove());
    clickViews[i] = onClick(source, R.id.cab_btn_highlight, "method 'onCabHighlight'", v -> target.onCabHighlight());
  }

  /**
   * findRequiredView throws when the id is missing, and the description names the handler in the
   * message.
   */
  private static View onClick(View source, int id, String description, final View.OnClickListener handler) {
    final View view = Utils.findRequiredView(source, id, description);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        handler.onClick(p0);
      }
    });
    return view;
  }

  @Override
  public void unbind() {
    // Kept in a local before super.unbind so the PDF view field can still be cleared after the
    // base bindings.
    T target = this.target;
    super.unbind();

    target.pdfViewCtrl = null;

    for (int i = 0; i < clickViews.length; i++) {
      clickViews[i].setOnClickListener(null);
      // Slots are nulled too, so after unbind the binding holds none of the buttons.
      clickViews[i] = null;
    }
  }
}
