/*
 * Keeps the list it is given, not a copy, and answers the item count and lookups from it; getItem
 * throws for a position outside the list.
 */
package za.co.lannelor.ui.widget;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * A recycler view adapter over a list of items.
 */
public abstract class RecyclerArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
  protected final List<T> items;

  public RecyclerArrayAdapter(List<T> items) {
    this.items = items;
  }

  public T getItem(int position) {
    return items.get(position);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }
}
