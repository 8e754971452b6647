/*
 * Shows a list of Variable entries in an alert dialog and reports the name of the entry tapped.
 * newInstance stores the list and a request code in the fragment arguments, and onCreateDialog
 * reads them back and builds an ArrayAdapter that shows each entry's toString. onClick passes the
 * request code and the name to the target fragment, or to the hosting activity when no target is
 * set, so the receiver can tell which request the pick answers.
 */
package com.zenrotro.autospeedtrap.ui.variable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.zenrotro.autospeedtrap.R;

import java.util.ArrayList;

public class VariableDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * The constant TAG.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String TAG = VariableDialogFragment.class.getName();

    private ArrayAdapter<Variable> adapter;

    private int requestCode;

    /**
     * New instance variable dialog fragment.
     *
     * @param requestCode the request code
     * @param variables   the variables
     * @return the variable dialog fragment
     */
    public static VariableDialogFragment newInstance(int requestCode, ArrayList<Variable> variables) {
        VariableDialogFragment fragment = new VariableDialogFragment();
        Bundle args = new Bundle();
        // Arguments are kept by the framework when the fragment is recreated, so the dialog can be
        // rebuilt from them.
        args.putParcelableArrayList("vars", variables);
        args.putInt("req", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // `which` is the tapped row's position in the adapter built in onCreateDialog, which must
        // run first.
        Variable variable = adapter.getItem(which);
        // The target fragment, when set, must implement OnVariableSelectedListener, and so must
        // the activity when no target is set; otherwise the cast throws.
        OnVariableSelectedListener listener = (OnVariableSelectedListener) getTargetFragment();
        if (listener == null) {
            listener = (OnVariableSelectedListener) getActivity();
        }
        if (variable != null && listener != null) {
            listener.onVariableSelected(requestCode, variable.getName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.relevant_variable_title);
        ArrayList<Variable> variables = getArguments().getParcelableArrayList("vars");
        requestCode = getArguments().getInt("req");
        // A missing list gives an empty dialog rather than a null adapter.
        if (variables == null) {
            variables = new ArrayList<>();
        }
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, variables);
        builder.setAdapter(adapter, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * The interface On variable selected listener.
     */
    public interface OnVariableSelectedListener {
        /**
         * On variable selected.
         *
         * @param requestCode the request code
         * @param variableKey the variable key
         */
        void onVariableSelected(int requestCode, String variableKey);
    }
}
