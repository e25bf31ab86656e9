/*
 * Binds the EPUB reader's web view and connects its contextual action bar buttons to the reader's
 * handlers, on top of the base reader bindings. Each button is looked up as required and gets a
 * debounced listener. The views are kept in clickViews so that unbind, after the base class clears
 * its own fields, can detach each of these listeners.
 */
package za.co.lannelor.ui;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.getawaymagazine.R;

/**
 * Extends the base reader binding, so constructing this one also runs the base bindings first.
 */
public class ReaderEpubActivity_ViewBinding<T extends ReaderEpubActivity> extends ReaderActivity_ViewBinding<T> {
    /// The CAB buttons whose click listeners unbind clears.
    private final View[] clickViews;

    @UiThread
    public ReaderEpubActivity_ViewBinding(final T target, View source) {
        super(target, source);

        target.epubWebView = Utils.findRequiredViewAsType(source, R.id.epub_web_view, "field 'epubWebView'",
                EpubWebView.class);

        // The highlight button has no colour of its own: getColorByCab gives it the first colour.
        int[] colorIds = { R.id.cab_color1, R.id.cab_color2, R.id.cab_color3, R.id.cab_color4, R.id.cab_color5, R.id.cab_btn_highlight };
        // Room for the six colour-style ids plus the remove, note and search buttons: 6 + 3 = 9.
        clickViews = new View[colorIds.length + 3];

        for (int i = 0; i < colorIds.length; i++) {
            // Every colour id, the highlight button included, routes to the same handler, which
            // receives the clicked view.
            clickViews[i] = bind(source, colorIds[i], "method 'onCabColorSelected'", target::onCabColorSelected);
        }

        clickViews[colorIds.length] = bind(source, R.id.cab_btn_highlight_remove, "method 'onCabHighlightRemove'", v -> target.onCabHighlightRemove());
        clickViews[colorIds.length + 1] = bind(source, R.id.cab_btn_note, "method 'onCabNote'", v -> target.onCabNote());
        clickViews[colorIds.length + 2] = bind(source, R.id.cab_btn_search, "method 'onCabSearch'", v -> target.onCabSearch());
    }

    /**
     * Wraps the handler in a debouncing listener and returns the view so the caller can record it
     * for unbind; a missing id throws.
     */
    private static View bind(View source, int id, String who, View.OnClickListener handler) {
        View view = Utils.findRequiredView(source, id, who);

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                handler.onClick(v);
            }
        });

        return view;
    }

    @Override
    public void unbind() {
        // Kept in a local before super.unbind so the web view field can still be cleared after the
        // base bindings.
        T target = this.target;

        super.unbind();

        target.epubWebView = null;

        // Removes the listeners so the buttons no longer call into the reader.
        for (View view : clickViews) {
            view.setOnClickListener(null);
        }
    }
}
