/*
 * Subclasses decide how an entry of type T gives its title and fills a location. Each holder
 * inflates one row layout. Binding sets the title and indents it by the entry's nesting level. A
 * tap builds a new Location, lets the subclass fill it, and passes it to the fragment's
 * onTocSelected. The entries come from the list the base adapter holds.
 */
package za.co.lannelor.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.ui.ReaderTocFragment;

/**
 * Rows of a book's contents, each title indented by its level; a tap hands the entry's location to
 * the fragment.
 */
public abstract class TocListAdapter<T> extends RecyclerArrayAdapter<TocItem<T>, TocListAdapter.ViewHolder> {
    private final ReaderTocFragment fragment;

    protected TocListAdapter(ReaderTocFragment fragment, List<TocItem<T>> items) {
        super(items);
        this.fragment = fragment;
    }

    protected abstract String getTitle(T item);

    /** Where the entry leads: a page, or a spine item. */
    protected abstract void setTarget(Location location, T item);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_toc_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TocItem<T> item = getItem(position);
        // The indent unit is read from resources on every bind.
        final int indent = holder.title.getResources().getDimensionPixelSize(R.dimen.reader_toc_indent);

        holder.title.setText(getTitle(item.getItem()));
        // Left padding is the unit times (level + 1), so a level-0 entry is indented one unit and
        // a level-2 entry three. Top, right and bottom padding keep their values.
        holder.title.setPadding(indent * (item.getLevel() + 1), holder.title.getPaddingTop(),
                holder.title.getPaddingRight(), holder.title.getPaddingBottom());
        // A new listener is set on every bind and captures this row's item, so a recycled row
        // never opens the entry it showed before.
        holder.itemView.setOnClickListener(v -> {
            // A fresh Location per tap means nothing set for an earlier tap carries over.
            final Location location = new Location();
            setTarget(location, item.getItem());
            fragment.onTocSelected(location);
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            // The title view is looked up once per holder and reused on every bind.
            title = (TextView) itemView.findViewById(R.id.toc_title);
        }
    }
}
