package za.co.lannelor.ui.widget;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor: each row is bound with the cursor moved to its position.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    @Nullable
    private Cursor mCursor;

    public CursorRecyclerAdapter(@Nullable Cursor c) {
        mCursor = c;
    }

    /** Binds the row the cursor is on. */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // This runs only with a cursor: with none, getItemCount is 0 and no row is bound.
        mCursor.moveToPosition(position);
        onBindViewHolder(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        // No cursor reads as an empty list.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /** Shows another cursor, or none; the old one is left for its owner to close. */
    public void swapCursor(@Nullable Cursor c) {
        mCursor = c;
        // The whole list is redrawn; rows get no individual change notices.
        notifyDataSetChanged();
    }
}
