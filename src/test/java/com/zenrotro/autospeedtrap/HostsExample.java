package com.zenrotro.autospeedtrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.Switch;

import com.zenrotro.autospeedtrap.ui.EditActivity;
import com.zenrotro.autospeedtrap.ui.EditConditionActivity;
import com.zenrotro.autospeedtrap.ui.EditStartStopActivity;
import com.zenrotro.autospeedtrap.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start: plays the hosts' part and prints what the app answers. Run with
 * mvn -q test -Dtest=HostsExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostsExample {
    private static final String LOCALE = "com.twofortyfouram.locale.intent.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        // Android's launcher opens the settings screen.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        PreferenceScreen screen = ((PreferenceFragment) main.getFragmentManager()
                .findFragmentById(R.id.settingsFragment)).getPreferenceScreen();
        System.out.println("Settings:");
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            System.out.println("  " + screen.getPreference(i).getTitle());
        }
        System.out.println("Asked on start: " + shadowOf(main).getNextStartedActivity().getAction());

        // The automation host edits a setting: start/stop, switched on, saved.
        Intent edit = new Intent(LOCALE + "action.EDIT_SETTING")
                .putExtra(LOCALE + "extra.BREADCRUMB", "Task > Action");
        EditActivity list = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        ListView actions = list.getListView();
        actions.performItemClick(null, 0, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        System.out.println("Opened: " + opened.getComponent().getShortClassName());
        Activity editor = Robolectric.buildActivity(EditStartStopActivity.class, opened).setup().get();
        ((Switch) editor.findViewById(R.id.switchService)).setChecked(true);
        editor.onMenuItemSelected(0, new RoboMenuItem(R.id.twofortyfouram_locale_menu_save));
        Intent saved = shadowOf(editor).getResultIntent();
        Bundle bundle = saved.getBundleExtra(LOCALE + "extra.BUNDLE");
        System.out.println("BLURB: " + saved.getStringExtra(LOCALE + "extra.BLURB"));
        System.out.println("BUNDLE: " + bundle);

        // The host fires the saved setting.
        app.sendBroadcast(new Intent(LOCALE + "action.FIRE_SETTING").putExtra(LOCALE + "extra.BUNDLE", bundle));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("To the companion: " + describe(last()));

        // The companion app raises an alert.
        app.sendBroadcast(new Intent("com.example.action.ALERT_RAISED")
                .putExtra("category", "Fixed speed camera").putExtra("distance", 350).putExtra("speed", 90));
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = last();
        System.out.println("To the host: " + describe(request));

        // The host queries the alert condition the user saved, with the pass-through data.
        Activity condition = Robolectric.buildActivity(EditConditionActivity.class,
                new Intent(LOCALE + "action.EDIT_CONDITION")).setup().get();
        condition.finish();
        Intent query = new Intent(LOCALE + "action.QUERY_CONDITION")
                .putExtras(request.getExtras())
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 4)
                .putExtra(LOCALE + "extra.BUNDLE",
                        shadowOf(condition).getResultIntent().getBundleExtra(LOCALE + "extra.BUNDLE"));
        app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Query result: " + getResultCode() + " "
                        + getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES"));
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static String describe(Intent intent) {
        return intent.getAction() + " to " + intent.getPackage() + " " + intent.getExtras();
    }
}
