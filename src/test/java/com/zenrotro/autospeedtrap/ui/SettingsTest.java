/*
 * Robolectric tests of MainActivity's settings screen. Each test opens the activity with a
 * launcher intent, finds a preference in the R.id.settingsFragment fragment and calls its click
 * listener directly. It then reads the activity the tap started, or the latest toast when it
 * started none. The tests cover a one-time battery-exemption prompt on launch, link preferences
 * that build chooser, mail and view intents or toast when nothing resolves them, and a storage
 * grant that is kept once a tree uri comes back.
 */
package com.zenrotro.autospeedtrap.ui;

import static com.zenrotro.autospeedtrap.Hosts.app;
import static com.zenrotro.autospeedtrap.Hosts.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.zenrotro.autospeedtrap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /**
     * Clears the started-activity queue so the battery-exemption request sent on launch is not
     * mistaken for the intent of the first tap.
     */
    private MainActivity launch() {
        MainActivity main = open(MainActivity.class, launcher);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Taps the preference; returns what it started, or null. */
    private static Intent tap(MainActivity main, String key) {
        // The listener is called directly, so a preference without one throws a
        // NullPointerException. getNextStartedActivity removes the intent it returns, so each tap
        // sees only what it started itself.
        Preference preference = ((PreferenceFragment) main.getFragmentManager()
                .findFragmentById(R.id.settingsFragment)).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void launchShowsThePreferencesAndAsksOnceForTheBatteryExemption() {
        MainActivity main = open(MainActivity.class, launcher);
        // getPreferenceCount counts only the screen's direct children, so a category counts once
        // however many preferences it holds.
        assertEquals(7, ((PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.settingsFragment))
                .getPreferenceScreen().getPreferenceCount());
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.zenrotro.autospeedtrap", asked.getDataString());
        // Only one activity may start on launch; a second request would fail here.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once the package is marked as exempt in the shadow PowerManager, a fresh launch must
        // start nothing.
        shadowOf(app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        MainActivity exempt = open(MainActivity.class, launcher);
        assertNull(shadowOf(exempt).getNextStartedActivity());
    }

    @Test
    public void linksOpenTheirApps() {
        MainActivity main = launch();
        Intent share = tap(main, "share");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text sits in the intent wrapped by the chooser, not in the chooser itself.
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.zenrotro.autospeedtrap",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // The scheme-specific part of the mail intent's data is the bare address, without its
        // scheme.
        Intent mail = tap(main, "contact").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@developer.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Speed Trap Plug-in", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(Uri.parse("http://developer.example/policy.html"), tap(main, "privacy").getData());

        // No activity resolves the store or host intents yet, so these taps start nothing and
        // toast instead.
        assertNull(tap(main, "other_apps"));
        assertEquals("No app found", ShadowToast.getTextOfLatestToast());
        // Reset so the next check cannot pass on the toast left by the previous tap.
        ShadowToast.reset();
        assertNull(tap(main, "tasker"));
        assertEquals("No app found", ShadowToast.getTextOfLatestToast());

        ComponentName store = new ComponentName("com.android.vending", "Store");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        // Implicit activity resolution matches only filters that carry CATEGORY_DEFAULT, so
        // without it the store would still not be found.
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(store, market);
        // The data string keeps the space unescaped.
        assertEquals("market://search?q=pub:Example Developer", tap(main, "other_apps").getDataString());

        ComponentName host = new ComponentName("net.dinglisch.android.tasker", "Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(host);
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(host, launch);
        // Once the host package has a MAIN/LAUNCHER activity, the tap starts exactly that
        // component.
        assertEquals(host, tap(main, "tasker").getComponent());
    }

    @Test
    public void aGrantedStorageRootIsKeptAndNotAskedAgain() {
        MainActivity main = launch();
        Intent ask = tap(main, "grant_primary");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        // Feeds a primary-volume tree uri back as the result of the picker request, as if the user
        // had chosen the volume root.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(tree));

        // The kept grant makes a second tap toast instead of asking again. No secondary volume is
        // set up here, so the SD card entry only toasts.
        assertNull(tap(main, "grant_primary"));
        assertEquals("Access already granted", ShadowToast.getTextOfLatestToast());
        assertNull(tap(main, "grant_sdcard"));
        assertEquals("SD card not found", ShadowToast.getTextOfLatestToast());
    }
}
