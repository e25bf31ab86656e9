/*
 * Fills in the two hooks of the shared contents adapter for PDF entries: a row's text is the
 * entry's title, and the Location for an entry gets its page number.
 */
package za.co.lannelor.pdf;

import java.util.List;

import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.domain.TocItemDetail;
import za.co.lannelor.ui.ReaderTocFragment;
import za.co.lannelor.ui.widget.TocListAdapter;

/**
 * Rows of a PDF's contents; a tap hands the entry's page to the fragment.
 */
public class PdfTocListAdapter extends TocListAdapter<TocItemDetail> {

    /**
     * Passes the fragment and the levelled entries straight to the base adapter.
     */
    public PdfTocListAdapter(ReaderTocFragment fragment, List<TocItem<TocItemDetail>> items) {
        super(fragment, items);
    }

    @Override
    protected String getTitle(TocItemDetail item) {
        return item.getTitle();
    }

    @Override
    protected void setTarget(Location location, TocItemDetail item) {
        location.setPage(item.getPage());
    }
}
