/*
 * Tests the app's broadcast side through the host helpers: firing saved settings, turning
 * companion alerts into query requests, answering condition queries and scrubbing unreadable
 * bundles. Settings are built with the bundle manager instead of the editors, so these tests check
 * the receivers apart from the screens. Each test reads only the broadcasts the app sends in
 * answer, so an empty list means the app ignored the input.
 */
package com.zenrotro.autospeedtrap.receiver;

import static com.zenrotro.autospeedtrap.Hosts.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrotro.autospeedtrap.misc.TrapType;
import com.zenrotro.autospeedtrap.ui.EditConditionActivity;
import com.zenrotro.autospeedtrap.ui.QueryUpdateDone;

import lib.core.plugin.bundle.BundleScrubber;
import lib.core.plugin.bundle.PluginBundleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Prefix of the extras the app puts on broadcasts to the companion.
     */
    private static final String COMPANION = "com.example.speedtrappro.extra.";

    /**
     * Fires a saved setting as the host would and returns only the app's answers.
     */
    private static List<Intent> fire(Bundle bundle) {
        return send(new Intent(LOCALE + "action.FIRE_SETTING").putExtra(BUNDLE, bundle));
    }

    @Test
    public void fireStartStopTogglesTheCompanionsTracker() {
        // Both values are checked so that a receiver which always sends one fixed status would
        // fail.
        for (boolean status : new boolean[]{true, false}) {
            List<Intent> sent = fire(PluginBundleManager.generateStartStopBundle(app(), status));
            assertEquals(1, sent.size());
            assertEquals("com.example.action.toggleTrapTracker", sent.get(0).getAction());
            assertEquals("com.zenrotro.speedtrappro", sent.get(0).getPackage());
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(status, sent.get(0).getBooleanExtra("com.example.extra.toggleTrapTracker.START", !status));
        }
    }

    @Test
    public void fireAddPointSendsThePointWithTheGivenOptionalValues() {
        // Coordinates and speed are passed as strings, as the editor saves them; the answer
        // carries them as numbers.
        Intent point = fire(PluginBundleManager.generateAddPointBundle(app(), TrapType.BOX.ordinal(),
                "45.5", "9.25", "50")).get(0);
        assertEquals("com.example.speedtrappro.action.ADD_POINT", point.getAction());
        assertEquals("com.zenrotro.speedtrappro", point.getPackage());
        assertEquals(TrapType.BOX.ordinal(), point.getIntExtra(COMPANION + "CATEGORY", -1));
        assertEquals(45.5f, point.getFloatExtra(COMPANION + "POS_LAT", 0), 0);
        assertEquals(9.25f, point.getFloatExtra(COMPANION + "POS_LON", 0), 0);
        assertEquals(50, point.getIntExtra(COMPANION + "SPEED", 0));
        // No direction was given, so no direction extra is sent at all, not even a default.
        assertFalse(point.hasExtra(COMPANION + "DIRECTION"));

        // With four values the last two become the direction and its type and no speed is sent;
        // with three, as above, the third was the speed.
        point = fire(PluginBundleManager.generateAddPointBundle(app(), 0, "1", "2", "90", "2")).get(0);
        assertEquals(90, point.getIntExtra(COMPANION + "DIRECTION", 0));
        assertEquals(2, point.getIntExtra(COMPANION + "DIRECTION_TYPE", 0));
        assertFalse(point.hasExtra(COMPANION + "SPEED"));
    }

    @Test
    public void fireDoesNothingForAMalformedNumberAnUnknownActionOrAnInvalidBundle() {
        // An unsubstituted variable name where a number is expected sends nothing, not a partial
        // point.
        assertTrue(fire(PluginBundleManager.generateAddPointBundle(app(), 0, "%lat", "9")).isEmpty());
        Bundle unknown = PluginBundleManager.generateStartStopBundle(app(), true);
        // An action value with no matching action makes an otherwise valid bundle send nothing.
        unknown.putInt(EXTRA + "INT_ACTION", 9);
        assertTrue(fire(unknown).isEmpty());
        Bundle foreign = new Bundle();
        // A bundle holding the app's keys but not built by the bundle manager is rejected.
        foreign.putBoolean(EXTRA + "INT_STATUS", true);
        assertTrue(fire(foreign).isEmpty());
        // A missing bundle also sends nothing, without throwing.
        assertTrue(fire(null).isEmpty());
    }

    @Test
    public void alertsBecomeQueryRequestsWithTheAlertAsPassThroughData() {
        Intent request = send(new Intent("com.example.action.ALERT_RAISED").putExtra("category", "Speed box")
                .putExtra("distance", 300).putExtra("speed", 70)).get(0);
        // The alert becomes a request for the host to query the condition, naming the condition
        // editor so only conditions saved from it are asked.
        assertEquals(LOCALE + "action.REQUEST_QUERY", request.getAction());
        assertEquals(EditConditionActivity.class.getName(), request.getStringExtra(LOCALE + "extra.ACTIVITY"));
        Bundle data = request.getBundleExtra(PASS_THROUGH);
        // The default is true so that a missing flag fails; a raised alert is marked as not
        // ceased.
        assertFalse(data.getBoolean("ceased", true));
        assertEquals(300, data.getInt("distance"));

        // Without a speed the alert produces no request.
        assertTrue(send(new Intent("com.example.action.ALERT_RAISED").putExtra("category", "Speed box")
                .putExtra("distance", 300)).isEmpty());

        // A ceased alert needs no extras and is flagged ceased in the pass-through data.
        request = send(new Intent("com.example.action.ALERT_CEASED")).get(0);
        assertEquals(EditConditionActivity.class.getName(), request.getStringExtra(LOCALE + "extra.ACTIVITY"));
        assertTrue(request.getBundleExtra(PASS_THROUGH).getBoolean("ceased"));

        request = send(new Intent("com.example.action.UPDATE_PERFORMED")).get(0);
        assertEquals(QueryUpdateDone.class.getName(), request.getStringExtra(LOCALE + "extra.ACTIVITY"));
        // The update request names a different editor, so a different saved condition is queried.
        assertTrue(request.hasExtra(PASS_THROUGH));
    }

    /**
     * Builds pass-through data in the form the alert request carries it; the direction pair is
     * optional.
     */
    private static Bundle alert(boolean withDirection) {
        Bundle alert = new Bundle();
        alert.putBoolean("ceased", false);
        alert.putString("category", "Speed box");
        alert.putInt("speed", 70);
        alert.putInt("distance", 300);
        if (withDirection) {
            alert.putInt("direction", 45);
            alert.putInt("dirtype", 1);
        }
        return alert;
    }

    @Test
    public void queryAnswersWhetherTheAlertMatchesTheSavedChoice() {
        Bundle alertChoice = PluginBundleManager.generateConditionBundle(app(), true);
        Bundle ceasedChoice = PluginBundleManager.generateConditionBundle(app(), false);
        Bundle ceased = new Bundle();
        ceased.putBoolean("ceased", true);

        // The assertions pair 16 with a match, 17 with a mismatch and 0 with an invalid saved
        // bundle; variables come back as strings under names starting with %st, even for numbers.
        Object[] result = query(alertChoice, alert(false), 4);
        assertEquals(16, result[0]);
        Bundle variables = (Bundle) result[1];
        assertEquals("Speed box", variables.getString("%stcat"));
        assertEquals("70", variables.getString("%stspd"));
        assertEquals("300", variables.getString("%stdist"));
        // Direction variables appear only when the alert carried them.
        assertFalse(variables.containsKey("%stdirection"));
        variables = (Bundle) query(alertChoice, alert(true), 4)[1];
        assertEquals("45", variables.getString("%stdirection"));
        assertEquals("1", variables.getString("%stdirtype"));
        // With capabilities 0 the result code is the same, but no variables are returned.
        result = query(alertChoice, alert(false), 0);
        assertEquals(16, result[0]);
        assertNull(result[1]);

        // A ceased choice matches a ceased alert; the crossed cases and missing pass-through data
        // all give 17.
        assertEquals(16, query(ceasedChoice, ceased, 4)[0]);
        assertEquals(17, query(alertChoice, ceased, 4)[0]);
        assertEquals(17, query(ceasedChoice, alert(false), 4)[0]);
        assertEquals(17, query(alertChoice, null, 4)[0]);
        // An empty bundle is not a valid saved condition and gives 0.
        assertEquals(0, query(new Bundle(), alert(false), 4)[0]);
    }

    @Test
    public void queryAnswersSatisfiedForTheUpdateDoneConditionOnlyWithTheUpdatesData() {
        // Uses exactly the data the app puts on its own update request.
        Bundle update = send(new Intent("com.example.action.UPDATE_PERFORMED")).get(0).getBundleExtra(PASS_THROUGH);
        assertEquals(16, query(PluginBundleManager.createDoneBundle(app()), update, 0)[0]);
        // Without pass-through data the update condition does not match.
        assertEquals(17, query(PluginBundleManager.createDoneBundle(app()), null, 0)[0]);
    }

    /** A value whose class cannot be read back, as from another app. */
    public static class Unreadable implements Parcelable {
        /**
         * Reading this value back always throws, so any bundle holding it fails when it is
         * unparcelled.
         */
        public static final Creator<Unreadable> CREATOR = new Creator<Unreadable>() {
            @Override
            public Unreadable createFromParcel(Parcel source) {
                throw new IllegalStateException("class not found");
            }

            @Override
            public Unreadable[] newArray(int size) {
                return new Unreadable[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nothing, so only the class name goes into the parcel and reading it back reaches
         * the creator above.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    @Test
    public void scrubbingClearsABundleThatCannotBeRead() {
        Bundle sent = new Bundle();
        sent.putString("text", "kept?");
        sent.putParcelable("attack", new Unreadable());
        // The bundle goes through a parcel so the received copy is unparcelled lazily and fails on
        // first access, as a bundle from another process would.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(sent);
        parcel.setDataPosition(0);
        Bundle received = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        // Scrubbing reports true and leaves the bundle empty, dropping even the readable string.
        assertTrue(BundleScrubber.scrub(received));
        assertTrue(received.isEmpty());
        // A readable bundle and both kinds of null input report false.
        assertFalse(BundleScrubber.scrub(PluginBundleManager.createDoneBundle(app())));
        assertFalse(BundleScrubber.scrub((Bundle) null));
        assertFalse(BundleScrubber.scrub((Intent) null));
    }
}
