/*
 * Shows a list of UriItem values as editable rows, with one EditViewHolder inflated from
 * edit_update_row for each row. The items survive recreation by being written to a Bundle under
 * the "state" key and read back from it. getTexts gathers the non-empty uri strings.
 */
package com.zenrotro.autospeedtrap.ui.edit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrotro.autospeedtrap.R;

import core.data.model.uri.UriItem;

import java.util.ArrayList;

public class EditListAdapter extends BaseListAdapter<UriItem, EditViewHolder> {

    /**
     * Creates the adapter; the context is not used.
     */
    public EditListAdapter(Context context) {
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("state")) {
            // Appended through addAll, so any rows already in the list stay and the restored ones
            // follow them.
            addAll(savedInstanceState.<UriItem>getParcelableArrayList("state"));
        }
    }

    public ArrayList<String> getTexts() {
        ArrayList<String> uriStrings = new ArrayList<>();
        for (UriItem item : items) {
            // Rows whose uri string is empty are left out, so the result can be shorter than the
            // item count.
            if (!TextUtils.isEmpty(item.getUri().toString())) {
                uriStrings.add(item.getUri().toString());
            }
        }
        return uriStrings;
    }

    public void saveState(Bundle outState) {
        outState.putParcelableArrayList("state", items);
    }

    @Override
    public void onBindViewHolder(EditViewHolder viewHolder, int position) {
        viewHolder.bind(items.get(position));
    }

    @Override
    public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_update_row, parent, false);
        return new EditViewHolder(this, v);
    }
}
