/*
 * Screen-less plug-in activity that closes as soon as it is created, returning a fixed done bundle
 * and blurb to the host unless don't-save is set; validation always passes.
 */
package com.zenrotro.autospeedtrap.ui;

import android.content.Intent;
import android.os.Bundle;

import lib.core.plugin.bundle.PluginBundleManager;

import com.zenrotro.autospeedtrap.R;

public class QueryUpdateDone extends LocalePluginActivity {

    @Override
    public void finish() {
        if (!isDontSave()) {
            Intent result = new Intent();
            Bundle inputBundle = PluginBundleManager.createDoneBundle(getApplicationContext());
            result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", inputBundle);
            result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.blurb_update_done));
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing here means no layout is ever shown.
        finish();
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
