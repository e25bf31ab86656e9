package za.co.lannelor.epub;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import nl.siegmann.epublib.domain.TOCReference;

import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.ui.ReaderTocFragment;
import za.co.lannelor.ui.widget.RecyclerArrayAdapter;

/**
 * Rows of an EPUB's contents, each title indented by its level; a tap hands its spine item id to
 * the fragment.
 */
public class EpubTocListAdapter extends RecyclerArrayAdapter<TocItem<TOCReference>, EpubTocListAdapter.ViewHolder> {
    private final ReaderTocFragment fragment;

    public EpubTocListAdapter(ReaderTocFragment fragment, List<TocItem<TOCReference>> items) {
        super(items);
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_toc_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TocItem<TOCReference> item = getItem(position);
        final int indent = holder.title.getResources().getDimensionPixelSize(R.dimen.reader_toc_indent);

        holder.title.setText(item.getItem().getTitle());
        holder.title.setPadding(indent * (item.getLevel() + 1), holder.title.getPaddingTop(),
                holder.title.getPaddingRight(), holder.title.getPaddingBottom());
        holder.itemView.setOnClickListener(v -> {
            final Location location = new Location();
            location.setPosition(item.getItem().getResourceId());
            fragment.onTocSelected(location);
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.toc_title);
        }
    }
}
