/*
 * Binds the reader_ctrl view to the activity's epubWebView field on top of the parent binding, and
 * clears that field again in unbind after the parent binding has been released.
 */
package za.co.lannelor.ui;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.getawaymagazine.R;

public class ReaderSnapActivity_ViewBinding<T extends ReaderSnapActivity> extends ReaderActivity_ViewBinding<T> {
    @UiThread
    public ReaderSnapActivity_ViewBinding(T target, View source) {
        super(target, source);

        target.epubWebView = Utils.findRequiredViewAsType(source, R.id.reader_ctrl, "field 'epubWebView'",
                EpubWebView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;

        super.unbind();

        target.epubWebView = null;
    }
}
