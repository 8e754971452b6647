package com.zenrotro.autospeedtrap.ui.edit;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-delete for the edit list.
 */
public class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private EditListAdapter adapter;

    /**
     * Instantiates a new Item touch helper callback.
     *
     * @param adapter  the adapter
     */
    public SwipeDeleteCallback(EditListAdapter adapter) {
        // no drag, swipe left or right
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Either direction deletes the row's item.
        adapter.removeItem(adapter.getItem(viewHolder.getAdapterPosition()));
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows are never reordered.
        return false;
    }
}
