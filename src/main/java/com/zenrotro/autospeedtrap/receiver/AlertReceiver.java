/*
 * Turns tracker broadcasts into query requests that make the host app query the plugin's condition
 * again, with a pass-through bundle attached. A raised alert passes on its own extras, marked as
 * not ceased. A ceased alert sends a bundle holding only the ceased flag. A performed update sends
 * an empty bundle, with QueryUpdateDone named as the activity whose condition is queried.
 */
package com.zenrotro.autospeedtrap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.autospeedtrap.misc.BundleHelper;
import com.zenrotro.autospeedtrap.ui.EditConditionActivity;
import com.zenrotro.autospeedtrap.ui.QueryUpdateDone;

public class AlertReceiver extends BroadcastReceiver {

    private Intent queryUpdateIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryUpdateDone.class.getName());
    }

    private Intent editConditionIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditConditionActivity.class.getName());
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) return;
        // A raised alert counts only if category, distance and speed are all present. Broadcasts
        // with other actions, or with missing extras, are ignored.
        if("com.example.action.ALERT_RAISED".equals(intent.getAction()) && intent.hasExtra("category") && intent.hasExtra("distance") && intent.hasExtra("speed")) {

            Bundle extras = intent.getExtras();
            if(extras == null) return;

            // With ceased set to false, the query side reads the category, speed and distance from
            // this bundle.
            extras.putBoolean("ceased", false);

            Intent data = editConditionIntent();
            BundleHelper.ConditionBundles.putBundle(data, extras);
            context.sendBroadcast(data);

        } else if("com.example.action.ALERT_CEASED".equals(intent.getAction())) {

            Intent data = editConditionIntent();

            // This bundle carries no alert data, only the flag, so the query side keeps its
            // defaults.
            Bundle cond = new Bundle();
            cond.putBoolean("ceased", true);

            BundleHelper.ConditionBundles.putBundle(data, cond);

            context.sendBroadcast(data);

        } else if("com.example.action.UPDATE_PERFORMED".equals(intent.getAction())) {
            Intent data = queryUpdateIntent();
            // The pass-through data marks the query this request brings about as the update's.
            BundleHelper.ConditionBundles.putBundle(data, new Bundle());
            context.sendBroadcast(data);
        }
    }
}
