/*
 * Tests the add-point editor: which field combinations it accepts, how it saves and reloads its
 * bundle, and how the variable picker inserts into a field. Each check opens a fresh editor, fills
 * it through fill, then either asks isValid or saves through the host helpers. Validity is also
 * judged by toasts: a rejected form must show exactly one, so both the answer and the user's
 * feedback are covered.
 */
package com.zenrotro.autospeedtrap.ui;

import static com.zenrotro.autospeedtrap.Hosts.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.zenrotro.autospeedtrap.R;
import com.zenrotro.autospeedtrap.misc.ActionType;
import com.zenrotro.autospeedtrap.misc.TrapType;
import com.zenrotro.autospeedtrap.ui.variable.VariableDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditAddPointTest {
    /**
     * Shared base intent; tests copy it before adding extras, so the field itself stays bare.
     */
    private final Intent edit = new Intent(LOCALE + "action.EDIT_SETTING");

    /**
     * Sets the category first, then every text field, in a fixed order.
     */
    private static EditAddPointActivity fill(EditAddPointActivity editor, TrapType category, String latitude,
                                             String longitude, String speed, String directionType, String direction) {
        ((Spinner) editor.findViewById(R.id.spinnerCategoryPoint)).setSelection(category.ordinal());
        // The spinner's selection callback is posted to the main looper; idling runs it before the
        // text fields are set, so anything it does to them happens before the typed values go in.
        idle();
        text(editor, R.id.editTextLatitude).setText(latitude);
        text(editor, R.id.editTextLongitude).setText(longitude);
        text(editor, R.id.editTextSpeed).setText(speed);
        text(editor, R.id.editTextDirType).setText(directionType);
        text(editor, R.id.editTextDirection).setText(direction);
        return editor;
    }

    private static EditText text(EditAddPointActivity editor, int id) {
        return editor.findViewById(id);
    }

    /**
     * Counts toasts around isValid: a valid form must show none, and an invalid one exactly one.
     */
    private boolean valid(TrapType category, String latitude, String longitude, String speed,
                          String directionType, String direction) {
        int toasts = ShadowToast.shownToastCount();
        EditAddPointActivity editor = fill(open(EditAddPointActivity.class, edit), category, latitude, longitude,
                speed, directionType, direction);
        boolean valid = editor.isValid();
        assertEquals(valid ? toasts : toasts + 1, ShadowToast.shownToastCount());
        return valid;
    }

    @Test
    public void validationRules() {
        TrapType fixed = TrapType.AUTOVELOX_FIXED;
        TrapType overtaking = TrapType.OVERTAKING;
        // Bounds are inclusive: -90 and 180 pass, and 10 is the lowest speed accepted for a speed
        // category.
        assertTrue(valid(fixed, "-90", "180", "10", "", ""));
        assertFalse(valid(fixed, "", "9", "50", "", ""));
        assertFalse(valid(fixed, "90.5", "9", "50", "", ""));
        assertFalse(valid(fixed, "45", "-180.5", "50", "", ""));
        // Variables are accepted in place of numbers, including array elements indexed by a number
        // or by another variable.
        assertTrue(valid(fixed, "%lat", "%arr(2)", "%arr(%idx)", "", ""));
        // A name starting with an underscore after % is rejected, as is plain text.
        assertFalse(valid(fixed, "%_lat", "9", "50", "", ""));
        assertFalse(valid(fixed, "north", "9", "50", "", ""));
        // Speed is required and 10..140 for the three speed categories, ignored for the others.
        assertFalse(valid(fixed, "45", "9", "", "", ""));
        // 141 is just above the upper speed bound of 140.
        assertFalse(valid(TrapType.BOX, "45", "9", "141", "", ""));
        // Overtaking is not a speed category, so an empty speed passes.
        assertTrue(valid(overtaking, "45", "9", "", "", ""));
        // A direction type needs a direction; type 1 or 2, direction 0..360.
        assertFalse(valid(overtaking, "45", "9", "", "1", ""));
        // Both upper bounds at once: type 2 and direction 360 are accepted.
        assertTrue(valid(overtaking, "45", "9", "", "2", "360"));
        assertFalse(valid(overtaking, "45", "9", "", "3", "90"));
        assertFalse(valid(overtaking, "45", "9", "", "1", "361"));
    }

    @Test
    public void savesTheFourBundleFormsAndReopensEachValueInItsField() {
        // With capabilities 8 the save adds the replace-keys extra; without it that extra is
        // absent, as the second save below shows.
        EditAddPointActivity editor = fill(open(EditAddPointActivity.class, new Intent(edit).putExtra(CAPABILITIES, 8)),
                TrapType.BOX, "45.5", "9.25", "50", "1", "90");
        Intent result = save(editor);
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertEquals(ActionType.ADD_POINT.ordinal(), bundle.getInt(EXTRA + "INT_ACTION"));
        assertEquals(TrapType.BOX.ordinal(), bundle.getInt(EXTRA + "INT_CATEGORYT"));
        assertEquals("45.5", bundle.getString(EXTRA + "POS_LAT"));
        assertEquals("9.25", bundle.getString(EXTRA + "POS_LON"));
        assertEquals("50", bundle.getString(EXTRA + "SPEED"));
        assertEquals("90", bundle.getString(EXTRA + "DIRECTION"));
        assertEquals("1", bundle.getString(EXTRA + "DIRECTION_TYPE"));
        assertEquals("Add point: Speed box", result.getStringExtra(BLURB));
        // Keys are space-separated in this order and listed only for fields that were saved, here
        // all five.
        assertEquals(EXTRA + "POS_LON " + EXTRA + "POS_LAT " + EXTRA + "SPEED " + EXTRA + "DIRECTION "
                + EXTRA + "DIRECTION_TYPE", bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));

        // Reopening with the saved bundle puts each string back in its field unchanged.
        EditAddPointActivity reopened = open(EditAddPointActivity.class, new Intent(edit).putExtra(BUNDLE, bundle));
        assertEquals("45.5", text(reopened, R.id.editTextLatitude).getText().toString());
        assertEquals("9.25", text(reopened, R.id.editTextLongitude).getText().toString());
        assertEquals("90", text(reopened, R.id.editTextDirection).getText().toString());

        // An empty direction saves no direction key, and without capabilities 8 no replace-keys
        // extra either.
        bundle = save(fill(open(EditAddPointActivity.class, edit), TrapType.BOX, "1", "2", "50", "", ""))
                .getBundleExtra(BUNDLE);
        assertEquals("50", bundle.getString(EXTRA + "SPEED"));
        assertFalse(bundle.containsKey(EXTRA + "DIRECTION"));
        assertFalse(bundle.containsKey("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));

        // TUTOR ignores speed, so an empty speed saves no speed key while the direction pair is
        // kept.
        bundle = save(fill(open(EditAddPointActivity.class, edit), TrapType.TUTOR, "1", "2", "", "2", "180"))
                .getBundleExtra(BUNDLE);
        assertFalse(bundle.containsKey(EXTRA + "SPEED"));
        assertEquals("180", bundle.getString(EXTRA + "DIRECTION"));

        // With capabilities 8 but no speed or direction, only the two coordinate keys are listed.
        editor = fill(open(EditAddPointActivity.class, new Intent(edit).putExtra(CAPABILITIES, 8)),
                TrapType.ZTL, "1", "2", "", "", "");
        bundle = save(editor).getBundleExtra(BUNDLE);
        assertFalse(bundle.containsKey(EXTRA + "SPEED"));
        assertFalse(bundle.containsKey(EXTRA + "DIRECTION"));
        assertEquals(EXTRA + "POS_LON " + EXTRA + "POS_LAT",
                bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));
    }

    @Test
    public void variablePickerInsertsTheChosenVariableAtTheCursor() {
        // The host's relevant variables arrive as one string each, with name, label and
        // description separated by newlines; the picker shows the name.
        EditAddPointActivity editor = open(EditAddPointActivity.class, new Intent(edit).putExtra(
                "net.dinglisch.android.tasker.RELEVANT_VARIABLES", new String[]{"%tripspeed\nSpeed\nTrip speed"}));
        EditText latitude = text(editor, R.id.editTextLatitude);
        latitude.setText("12");
        // The cursor sits between the two digits, at index 1.
        latitude.setSelection(1);
        editor.findViewById(R.id.imageButtonLatVar).performClick();
        // The click shows the picker as a dialog fragment; executing pending transactions makes it
        // findable by its tag at once.
        editor.getFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) editor.getFragmentManager().findFragmentByTag(VariableDialogFragment.TAG);
        ListAdapter shown = ((AlertDialog) picker.getDialog()).getListView().getAdapter();
        assertEquals("%tripspeed", shown.getItem(0).toString());
        // The host's variable comes first, and %LOC follows at position 1.
        assertEquals("%LOC", shown.getItem(1).toString());

        ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, 0, 0);
        // The variable is inserted at the cursor, not appended: "12" with the cursor at 1 becomes
        // "1%tripspeed2".
        assertEquals("1%tripspeed2", latitude.getText().toString());
    }
}
