/*
 * Edits the plug-in condition, which has a single choice: the first spinner entry means alert and
 * any other entry means not alerting. onCreate restores the spinner from a valid saved Bundle.
 * finish turns the selection back into a condition bundle and a blurb, and lists the variables the
 * condition provides when the host supports them. isValid accepts every state.
 */
package com.zenrotro.autospeedtrap.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import lib.core.plugin.bundle.BundleScrubber;
import lib.core.plugin.bundle.PluginBundleManager;

import com.zenrotro.autospeedtrap.R;
import com.zenrotro.autospeedtrap.misc.BundleHelper;

/**
 * This is the "Edit" screen for the plug-in condition.
 * <p>
 * The values of a previously saved plug-in Bundle are used to set the initial state of the
 * edit screen.
 */
public final class EditConditionActivity extends LocalePluginActivity {
    private Spinner typeSpinner = null;

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish()
    {
        if (isDontSave())
        {
            super.finish();
            return;
        }

        // Position 0 maps to true. onCreate restores with the same mapping, selecting 0 for true
        // and 1 for false.
        boolean alert = typeSpinner.getSelectedItemPosition() == 0;
        /*
         * Build the blurb and Bundle from the input.
         */
        final Intent resultIntent = new Intent();

        final Bundle resultBundle = PluginBundleManager.generateConditionBundle(getApplicationContext(), alert);
        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

        if(alert) {
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getResources().getString(R.string.alarm));
        } else {
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getResources().getString(R.string.ceased));
        }

        // Added only when the launching intent's extras show support. Each entry is one string of
        // three newline-separated parts: the variable name, a label and a description.
        if(BundleHelper.supportsRelevantVariables(getIntent().getExtras())) {
            BundleHelper.addRelevantVariables(resultIntent, new String[]{
                "%stdist\nTrap distance\nThe distance of the trap detected",
                "%stcat\nTrap category\nThe trap type detected",
                "%stspd\nTrap speed\nThe trap speed, zero if not available",
                "%stdirection\nTrap direction\nDirection in degree (if any)",
                "%stdirtype\nTrap direction type\n1: one direction 2: both direction"
            });
        }

        setResult(RESULT_OK, resultIntent);

        super.finish();
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BundleScrubber.scrub(getIntent());

        final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        BundleScrubber.scrub(forwardedBundle);

        setContentView(R.layout.edit_event);

        typeSpinner = findViewById(R.id.spinner_type);

        // Restores only on first creation with a valid bundle; otherwise the selection is left as
        // it is.
        if (savedInstanceState == null && PluginBundleManager.isBundleValid(forwardedBundle)) {
            if(forwardedBundle.getBoolean("com.zenrotro.autospeedtrap.extra.BOOL_ALERT")) {
                typeSpinner.setSelection(0);
            } else {
                typeSpinner.setSelection(1);
            }
        }
    }
}
