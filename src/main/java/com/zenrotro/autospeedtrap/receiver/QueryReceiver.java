package com.zenrotro.autospeedtrap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import lib.core.plugin.bundle.BundleScrubber;
import lib.core.plugin.bundle.PluginBundleManager;

import com.zenrotro.autospeedtrap.misc.ActionType;
import com.zenrotro.autospeedtrap.misc.BundleHelper;

/**
 * Answers host condition queries. It combines the trap bundle attached by AlertReceiver with the
 * user's alert or ceased selection.
 */
public final class QueryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Any other action reports unsatisfied.
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
            setResultCode(17); // condition unsatisfied
            return;
        }

        BundleScrubber.scrub(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        BundleScrubber.scrub(bundle);

        // The update-done condition (QueryUpdateDone) is satisfied only by the query that
        // AlertReceiver's update request brings about, which carries pass-through data.
        if (PluginBundleManager.isBundleValid(bundle) && bundle.getInt("com.zenrotro.autospeedtrap.extra.INT_ACTION") == ActionType.QUERY_UPDATE.ordinal()) {
            setResultCode(BundleHelper.ConditionBundles.isCondition(intent.getExtras()) ? 16 : 17);
            return;
        }

        // Trap data comes from the intent extras, not from the saved settings bundle.
        if(BundleHelper.ConditionBundles.isCondition(intent.getExtras())) {

            String category = "";
            int speed = 0;
            int distance = 0;
            // -1 marks absent direction values so they are left out of the variables.
            int direction = -1;
            int dirType = -1;


            Bundle trapInfo = BundleHelper.ConditionBundles.getBundle(intent);
            // A condition query without trap data reports unsatisfied.
            if(trapInfo == null) {
                setResultCode(17); // condition unsatisfied
                return;
            }

            BundleScrubber.scrub(trapInfo);

            boolean ceased = trapInfo.getBoolean("ceased");
            if(!ceased) { // if it's not a ceased condition
                // getString returns null when category is missing, and that null is passed on
                // unchanged.
                category = trapInfo.getString("category");
                speed = trapInfo.getInt("speed");
                distance = trapInfo.getInt("distance");
                direction = trapInfo.getInt("direction", -1);
                dirType = trapInfo.getInt("dirtype", -1);
            }

            // An invalid settings bundle leaves the result code unchanged.
            if (PluginBundleManager.isBundleValid(bundle)) {

                boolean alert = bundle.getBoolean("com.zenrotro.autospeedtrap.extra.BOOL_ALERT");

                // A "ceased" selection matches a ceased event, and an alert selection matches an
                // active one; any mismatch reports unsatisfied.
                if(ceased && !alert) { // If the condition is ceased and the selection is not alert
                    setResultCode(16); // condition satisfied
                } else if (!ceased && alert) { // If the condition is started and the selection is alarm

                    // Recover alert bundle only if the condition are satisfied
                    if (BundleHelper.AlertBundles.isAlert(intent.getExtras())) {

                        Bundle alertBundle = new Bundle();

                        // Names use the %-prefixed variable form, and numbers are sent as strings.
                        alertBundle.putString("%stcat", category);
                        alertBundle.putString("%stspd", Integer.toString(speed));
                        alertBundle.putString("%stdist", Integer.toString(distance));

                        if(direction != -1) alertBundle.putString("%stdirection", Integer.toString(direction));
                        if(dirType != -1) alertBundle.putString("%stdirtype", Integer.toString(dirType));

                        // getResultExtras(true) creates the result bundle if none exists yet.
                        BundleHelper.putAlertExtras(getResultExtras(true), alertBundle);
                    }

                    setResultCode(16); // condition satisfied

                } else { // if the condition and selection are not compatible
                    setResultCode(17); // condition unsatisfied
                }
            }
        } else {
            setResultCode(17); // condition unsatisfied
        }
    }
}
