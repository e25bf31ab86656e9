package za.co.lannelor.epub;

import java.util.List;

import nl.siegmann.epublib.domain.TOCReference;

import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.ui.ReaderTocFragment;
import za.co.lannelor.ui.widget.TocListAdapter;

/**
 * Rows of an EPUB's contents; a tap hands the entry's spine item id to the fragment.
 */
public class EpubTocListAdapter extends TocListAdapter<TOCReference> {

    public EpubTocListAdapter(ReaderTocFragment fragment, List<TocItem<TOCReference>> items) {
        super(fragment, items);
    }

    @Override
    protected String getTitle(TOCReference item) {
        return item.getTitle();
    }

    @Override
    protected void setTarget(Location location, TOCReference item) {
        // Only the resource id goes into the location; a fragment id the reference may carry is
        // not passed on.
        location.setPosition(item.getResourceId());
    }
}
