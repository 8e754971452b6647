package com.zenrotro.autospeedtrap.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;

import lib.core.plugin.bundle.BundleScrubber;
import lib.core.plugin.bundle.PluginBundleManager;

import com.zenrotro.autospeedtrap.R;

/**
 * This is the "Edit" screen for the plug-in action that starts or stops the service.
 * <p>
 * The values of a previously saved plug-in Bundle are used to set the initial state of the
 * edit screen.
 */
public final class EditStartStopActivity extends LocalePluginActivity {
    private Switch serviceSwitch = null;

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

        // The switch state is stored as a boolean, and the blurb shows the switch's own on or off
        // label.
        boolean checked = serviceSwitch.isChecked();
        /*
         * Build the blurb and Bundle from the input.
         */
        final String blurb;
        if(checked) {
            blurb = serviceSwitch.getTextOn().toString();
        } else {
            blurb = serviceSwitch.getTextOff().toString();
        }

        final Intent resultIntent = new Intent();

        final Bundle resultBundle = PluginBundleManager.generateStartStopBundle(getApplicationContext(), checked);

        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

        String displayBlurb = LocalePluginActivity.truncateBlurb(getApplicationContext(), blurb);

        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", displayBlurb);

        setResult(RESULT_OK, resultIntent);

        super.finish();
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BundleScrubber.scrub(getIntent());

        final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        BundleScrubber.scrub(forwardedBundle);

        setContentView(R.layout.edit_startstop_settings);

        serviceSwitch = findViewById(R.id.switchService);

        if (savedInstanceState == null && PluginBundleManager.isBundleValid(forwardedBundle)) {
            // Read as a boolean despite the INT_ prefix. A missing key gives false, leaving the
            // switch off.
            boolean checked = forwardedBundle.getBoolean("com.zenrotro.autospeedtrap.extra.INT_STATUS");
            serviceSwitch.setChecked(checked);
        }
    }
}
