/*
 * Tests the shared edit flow: the action list that routes to an editor, the start/stop and
 * condition editors, the update-done condition that saves with no input, and the title, subtitle
 * and blurb rules common to the editors. Each editor is opened as the host would open it and saved
 * or dismissed through the menu helpers. It is then reopened with its own bundle to show that the
 * choice survives a round trip.
 */
package com.zenrotro.autospeedtrap.ui;

import static com.zenrotro.autospeedtrap.Hosts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.autospeedtrap.R;
import com.zenrotro.autospeedtrap.misc.ActionType;

import lib.core.plugin.bundle.PluginBundleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {
    /**
     * Base intent that each test copies before adding extras.
     */
    private final Intent editSetting = new Intent(LOCALE + "action.EDIT_SETTING");

    @Test
    public void editActivityListsTheActionsAndOpensTheChosenEditor() {
        EditActivity list = open(EditActivity.class, editSetting);
        ListAdapter actions = list.getListView().getAdapter();
        // Three entries, indexed by ActionType ordinal, as the label check and the click below
        // assume.
        assertEquals(3, actions.getCount());
        assertEquals("Add a trap point", actions.getItem(ActionType.ADD_POINT.ordinal()));

        list.getListView().performItemClick(null, ActionType.ADD_POINT.ordinal(), 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(EditAddPointActivity.class.getName(), opened.getComponent().getClassName());
        // The editor is started with the forward-result flag, so its result goes straight back to
        // the host.
        assertNotEquals(0, opened.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // The list finishes itself once it has started the editor.
        assertTrue(list.isFinishing());
    }

    @Test
    public void editActivityJumpsToTheEditorOfASavedBundle() {
        // A saved update bundle makes the list skip its choices and open the update editor
        // directly.
        Bundle saved = PluginBundleManager.createUpdateBundle(app(), 0, 0, new ArrayList<>(Collections.singleton("x")));
        EditActivity list = open(EditActivity.class, new Intent(editSetting).putExtra(BUNDLE, saved));
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(EditUpdateActivity.class.getName(), opened.getComponent().getClassName());
        // Compared through toString, since Bundle has no value equality; the saved bundle must be
        // passed on unchanged.
        assertEquals(saved.toString(), opened.getBundleExtra(BUNDLE).toString());
    }

    @Test
    public void startStopSavesTheSwitchAndDontSaveGivesNoResult() {
        EditStartStopActivity editor = open(EditStartStopActivity.class, editSetting);
        ((Switch) editor.findViewById(R.id.switchService)).setChecked(true);
        Intent result = save(editor);
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertEquals(ActionType.START_STOP.ordinal(), bundle.getInt(EXTRA + "INT_ACTION"));
        assertTrue(bundle.getBoolean(EXTRA + "INT_STATUS"));
        assertEquals("Start trap tracking", result.getStringExtra(BLURB));

        EditStartStopActivity reopened = open(EditStartStopActivity.class, new Intent(editSetting).putExtra(BUNDLE, bundle));
        assertTrue(((Switch) reopened.findViewById(R.id.switchService)).isChecked());
        // Don't-save sets no result intent, finishes the screen and leaves the result canceled.
        assertNull(tap(reopened, R.id.twofortyfouram_locale_menu_dontsave));
        assertTrue(reopened.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reopened).getResultCode());
    }

    @Test
    public void conditionSavesTheChoiceWithTheRelevantVariablesTheHostTakes() {
        // Capabilities 16 makes the save include the relevant variables; the reopened editor below
        // is opened without it and returns none.
        Intent edit = new Intent(LOCALE + "action.EDIT_CONDITION").putExtra(CAPABILITIES, 16);
        EditConditionActivity editor = open(EditConditionActivity.class, edit);
        ((Spinner) editor.findViewById(R.id.spinner_type)).setSelection(1);
        // Position 1 of the type spinner saves the alert flag as false and the ceased blurb.
        Intent result = save(editor);
        assertFalse(result.getBundleExtra(BUNDLE).getBoolean(EXTRA + "BOOL_ALERT"));
        assertEquals("Trap alert ceased", result.getStringExtra(BLURB));
        String[] variables = result.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES");
        // Each entry joins name, label and description with newlines, the same form the add-point
        // picker reads.
        assertEquals("%stdist\nTrap distance\nThe distance of the trap detected", variables[0]);

        EditConditionActivity reopened = open(EditConditionActivity.class,
                new Intent(LOCALE + "action.EDIT_CONDITION").putExtra(BUNDLE, result.getBundleExtra(BUNDLE)));
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.spinner_type)).getSelectedItemPosition());
        // Reopened without capabilities 16, so no relevant variables are returned even though the
        // choice is kept.
        Intent plain = save(reopened);
        assertFalse(plain.hasExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES"));
    }

    @Test
    public void queryUpdateDoneReturnsTheDoneBundleAtOnce() {
        // This screen sets its result and finishes during setup, without waiting for any input.
        QueryUpdateDone done = open(QueryUpdateDone.class, new Intent(LOCALE + "action.EDIT_CONDITION"));
        assertTrue(done.isFinishing());
        Intent result = shadowOf(done).getResultIntent();
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertTrue(PluginBundleManager.isBundleValid(bundle));
        assertEquals(ActionType.QUERY_UPDATE.ordinal(), bundle.getInt(EXTRA + "INT_ACTION"));
        assertEquals("Trap update done", result.getStringExtra(BLURB));
    }

    @Test
    public void titleComesFromTheCallerAndSubtitleFromTheBreadcrumb() {
        // Installs a package with a fixed label so the title can be taken from the calling app.
        PackageInfo host = new PackageInfo();
        host.packageName = "net.dinglisch.android.taskerm";
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = host.packageName;
        host.applicationInfo.nonLocalizedLabel = "Automation host";
        shadowOf(app().getPackageManager()).installPackage(host);

        ActivityController<EditStartStopActivity> controller = Robolectric.buildActivity(EditStartStopActivity.class,
                new Intent(editSetting).putExtra(LOCALE + "extra.BREADCRUMB", "Task > Action"));
        // The calling package must be set before setup, since the title is read while the activity
        // is created.
        shadowOf(controller.get()).setCallingPackage(host.packageName);
        EditStartStopActivity editor = controller.setup().get();
        assertEquals("Automation host", editor.getTitle().toString());
        // The breadcrumb gets " > " and the app's own name appended; without a breadcrumb the
        // subtitle is that name alone.
        assertEquals("Task > Action > Speed trap", editor.getActionBar().getSubtitle().toString());

        EditStartStopActivity plain = open(EditStartStopActivity.class, editSetting);
        assertEquals("Speed trap", plain.getActionBar().getSubtitle().toString());
    }

    @Test
    public void blurbsAreCutToTheHostsLimit() {
        // A string of 75 x characters, longer than the limit, which cuts it to 60.
        String longText = new String(new char[75]).replace('\0', 'x');
        assertEquals(60, LocalePluginActivity.truncateBlurb(app(), longText).length());
        // Text under the limit is returned unchanged.
        assertEquals("short", LocalePluginActivity.truncateBlurb(app(), "short"));
    }
}
