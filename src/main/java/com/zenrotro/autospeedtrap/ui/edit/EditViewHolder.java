package com.zenrotro.autospeedtrap.ui.edit;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.autospeedtrap.R;

import core.data.model.uri.UriItem;

/**
 * Row holder whose text field writes every change back to its adapter item, so the item follows
 * the typing without a separate save step.
 */
public class EditViewHolder extends RecyclerView.ViewHolder {

    private EditListAdapter adapter;

    private EditText editText;

    /**
     * Binds the row's text field and listens for edits.
     *
     * @param adapter     the adapter holding the items
     * @param itemView    the item view
     */
    public EditViewHolder(EditListAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        editText = itemView.findViewById(R.id.editFileText);
        editText.addTextChangedListener(new FileTextWatcher(R.id.editFileText));
    }

    public void bind(UriItem item) {
        // The item holds the text encoded, so the row shows it decoded; setText fires the watcher,
        // which stores that text encoded again, leaving the item as it was.
        editText.setText(Uri.decode(item.getUri().toString()));
    }

    /**
     * Stores the edited text, encoded, as the uri of this row's item.
     *
     * @param fieldId unused
     * @param text    the text
     */
    public void updateFile(int fieldId, String text) {
        // Uri.encode escapes reserved characters, so the whole text is kept as one encoded string;
        // e.g. "a b" becomes "a%20b".
        adapter.getItem(getAdapterPosition()).setUri(Uri.parse(Uri.encode(text)));
    }

    private class FileTextWatcher implements TextWatcher {
        private int fieldId;

        public FileTextWatcher(int fieldId) {
            this.fieldId = fieldId;
        }

        /**
         * Runs on every change, so the item always holds the current text.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateFile(fieldId, s.toString());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    }
}
