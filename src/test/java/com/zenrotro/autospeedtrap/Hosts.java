/*
 * Static helpers that let tests play the plugin host and read back what the app did, using
 * Robolectric's shadows and the main looper. Screens are opened with open, driven through tap or
 * save, and judged by the result intent the activity set. Broadcasts go out through send or query,
 * and both call idle so the app's receivers have run before anything is read. send and query share
 * the application's recorded broadcast list, so each call clears it or reads it in a fixed order.
 */
package com.zenrotro.autospeedtrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** What the tests do in the hosts' place. */
public final class Hosts {
    /**
     * Prefix shared by the host protocol's actions and extras; BUNDLE, BLURB and the actions the
     * tests build are all formed by appending to it.
     */
    public static final String LOCALE = "com.twofortyfouram.locale.intent.";
    public static final String BUNDLE = LOCALE + "extra.BUNDLE";
    public static final String BLURB = LOCALE + "extra.BLURB";
    /**
     * Prefix of the keys the app writes into its own saved bundles.
     */
    public static final String EXTRA = "com.zenrotro.autospeedtrap.extra.";
    public static final String CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    public static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

    private Hosts() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so its views and menu are
        // ready on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps a menu item of an edit screen; returns the result it set. */
    public static Intent tap(Activity activity, int item) {
        // The feature id 0 is passed as is; only the item id is taken from the menu item built
        // here.
        activity.onMenuItemSelected(0, new RoboMenuItem(item));
        // Null when the activity set no result, which tests use to detect a refused save.
        return shadowOf(activity).getResultIntent();
    }

    public static Intent save(Activity activity) {
        return tap(activity, R.id.twofortyfouram_locale_menu_save);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the broadcast as a host would; returns the broadcasts the app sent in answer. */
    public static List<Intent> send(Intent intent) {
        // Cleared first so the recorded list holds only this call's broadcasts.
        shadowOf(app()).clearBroadcastIntents();
        app().sendBroadcast(intent);
        // Delivery is posted to the main looper; without idling, the receivers would not have run
        // and the list would hold only the intent sent above.
        idle();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The first recorded broadcast is the one sent above, so it is dropped; if the app answers
        // once, the list has two entries and one is returned.
        return sent.subList(1, sent.size());
    }

    /** Queries the condition as the host does; returns the result code and the returned variables. */
    public static Object[] query(Bundle saved, Bundle passThrough, int capabilities) {
        Intent query = new Intent(LOCALE + "action.QUERY_CONDITION").putExtra(BUNDLE, saved)
                .putExtra(CAPABILITIES, capabilities);
        if (passThrough != null) {
            query.putExtra(PASS_THROUGH, passThrough);
        }
        Object[] result = new Object[2];
        // The anonymous receiver is the final receiver of the ordered broadcast, so it runs after
        // the app's receivers and sees the result code and extras they set.
        app().sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
                // Passing true yields an empty bundle when none was set, so the lookup returns
                // null rather than failing.
                result[1] = getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
            }
        }, null, 0, null, null);
        // Without idling, the final receiver would not have run and both slots would still be
        // null.
        idle();
        return result;
    }
}
