/*
 * A single walkthrough that prints instead of asserting: it opens the launcher screen, builds a
 * start/stop setting through the host's edit flow, fires it, feeds in a companion alert and
 * finally queries the alert condition. Each step feeds the next. The bundle saved from the editor
 * is the one that gets fired, and the pass-through data of the alert's query request is what the
 * condition query receives.
 */
package com.zenrotro.autospeedtrap;

import static com.zenrotro.autospeedtrap.Hosts.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the hosts' part and prints what the app answers. Run with
 * mvn -q test -Dtest=HostsExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostsExample {
    @Test
    public void run() {
        // Android's launcher opens the settings screen.
        Activity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The preferences live in a fragment found by its layout id; only the top-level titles are
        // printed.
        PreferenceScreen screen = ((PreferenceFragment) main.getFragmentManager()
                .findFragmentById(R.id.settingsFragment)).getPreferenceScreen();
        System.out.println("Settings:");
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            System.out.println("  " + screen.getPreference(i).getTitle());
        }
        // The launcher screen starts another activity when it opens; only that intent's action is
        // printed.
        System.out.println("Asked on start: " + shadowOf(main).getNextStartedActivity().getAction());

        // The automation host edits a setting: start/stop, switched on, saved.
        Intent edit = new Intent(LOCALE + "action.EDIT_SETTING")
                .putExtra(LOCALE + "extra.BREADCRUMB", "Task > Action");
        EditActivity list = open(EditActivity.class, edit);
        ListView actions = list.getListView();
        // The click starts an editor instead of showing it in place, so the started intent is
        // taken from the shadow and opened by hand.
        actions.performItemClick(null, 0, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        System.out.println("Opened: " + opened.getComponent().getShortClassName());
        // Opened with the intent the list started, so the editor sees whatever extras the list
        // passed on.
        Activity editor = open(EditStartStopActivity.class, opened);
        ((Switch) editor.findViewById(R.id.switchService)).setChecked(true);
        // Saving returns the result intent with the setting's bundle and blurb, which the host
        // would store and later fire.
        Intent saved = save(editor);
        Bundle bundle = saved.getBundleExtra(BUNDLE);
        System.out.println("BLURB: " + saved.getStringExtra(BLURB));
        System.out.println("BUNDLE: " + bundle);

        // The host fires the saved setting.
        System.out.println("To the companion: " + describe(
                send(new Intent(LOCALE + "action.FIRE_SETTING").putExtra(BUNDLE, bundle)).get(0)));

        // The companion app raises an alert.
        Intent request = send(new Intent("com.example.action.ALERT_RAISED")
                .putExtra("category", "Fixed speed camera").putExtra("distance", 350).putExtra("speed", 90)).get(0);
        // The request carries the alert as pass-through data, which is handed to the condition
        // query below.
        System.out.println("To the host: " + describe(request));

        // The host queries the alert condition the user saved, with the pass-through data.
        Activity condition = open(EditConditionActivity.class, new Intent(LOCALE + "action.EDIT_CONDITION"));
        // The condition editor is saved untouched, so its default choice is queried; with
        // capabilities 4 the answer includes variables, while 0 returns none, as ReceiversTest
        // checks.
        Object[] result = query(save(condition).getBundleExtra(BUNDLE), request.getBundleExtra(PASS_THROUGH), 4);
        System.out.println("Query result: " + result[0] + " " + result[1]);
    }

    /**
     * Shows the action, target package and extras, the three parts the tests also check on
     * outgoing broadcasts.
     */
    private static String describe(Intent intent) {
        return intent.getAction() + " to " + intent.getPackage() + " " + intent.getExtras();
    }
}
