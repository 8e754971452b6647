/*
 * Keeps the adapter's rows in one list, and each method here that changes the list follows the
 * change with the matching RecyclerView notification so that only the affected rows update.
 * Subclasses read and fill `items` directly.
 */
package com.zenrotro.autospeedtrap.ui.edit;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected ArrayList<T> items = new ArrayList<>();

    public void addItem(T item) {
        items.add(item);
        // The new item is last, so a list of 4 after the add gives position 3.
        notifyItemInserted(getItemCount() - 1);
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    public void removeItem(T item) {
        // Looked up before the removal, while the item is still in the list.
        int index = indexOf(item);
        items.remove(item);
        notifyItemRemoved(index);
    }

    public T getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addAll(Collection<? extends T> c) {
        items.addAll(c);
        // The range starts at the first added item: 3 existing plus 2 added gives 5 - 2 = 3.
        notifyItemRangeInserted(getItemCount() - c.size(), c.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
