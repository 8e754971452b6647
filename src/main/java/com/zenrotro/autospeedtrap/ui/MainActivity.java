/*
 * Main settings screen: on creation it asks to be exempted from battery optimization, and it
 * handles the two grant preferences that SettingsFragment routes to it. A grant click checks the
 * grant stored under defroot or defsdcard, shows a toast while it is still valid, and otherwise
 * opens the matching storage access prompt. onActivityResult stores the returned grant under the
 * same key, the one EditUpdateActivity checks before its own prompts.
 */
package com.zenrotro.autospeedtrap.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.Toast;

import shared.plugin.storage.GrantManager;
import shared.plugin.storage.GrantRecord;

import com.zenrotro.autospeedtrap.R;

public class MainActivity extends Activity implements Preference.OnPreferenceClickListener {

    private GrantManager storageAccessHelper;

    @SuppressLint("BatteryLife")
    private void requestBatteryExemption() {
        // Battery optimization exists from Android 6.0; the prompt appears only while the app is
        // not yet exempt, and a missing settings screen is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = this.getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Created before any preference click or activity result can use it.
        storageAccessHelper = new GrantManager(this);
        requestBatteryExemption();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps the grant chosen for request code 1 (primary) or 2 (SD card).
        if (resultCode == RESULT_OK && (requestCode == 1 || requestCode == 2))
            storageAccessHelper.storeGrant(this, requestCode == 1 ? "defroot" : "defsdcard", data);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean onPreferenceClick(Preference preference) {
        // Request codes 1 and 2 tie each prompt to the key chosen in onActivityResult.
        switch (preference.getKey()) {
            case "grant_primary":
                GrantRecord gr = storageAccessHelper.getGrant("defroot");
                if (null != gr) {
                    if (gr.isGranted(this))
                        Toast.makeText(MainActivity.this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                    else
                        startActivityForResult(storageAccessHelper.createPrimaryAccessIntent(MainActivity.this), 1);
                } else {
                    startActivityForResult(storageAccessHelper.createPrimaryAccessIntent(MainActivity.this), 1);
                }
                return true;
            case "grant_sdcard":
                // Reuses the gr declared in the previous case, since all cases of a switch share
                // one scope.
                gr = storageAccessHelper.getGrant("defsdcard");
                if (null != gr) {
                    if (gr.isGranted(this))
                        Toast.makeText(MainActivity.this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                    else {
                        Intent intent = storageAccessHelper.createSdCardAccessIntent(MainActivity.this);
                        // A null intent from the helper shows the sdcard_not_found toast instead
                        // of a prompt.
                        if (null == intent)
                            Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
                        else startActivityForResult(intent, 2);
                    }
                } else {
                    Intent intent = storageAccessHelper.createSdCardAccessIntent(MainActivity.this);
                    if (null == intent)
                        Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
                    else startActivityForResult(intent, 2);
                }
                return true;
            default:
                // Other keys are left unhandled.
                return false;
        }
    }
}
