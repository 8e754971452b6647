/*
 * Reads and writes the host-side extras of the plug-in protocol. Every capability check goes
 * through hostCan, which tests one bit of the host's capability int, so a missing extras bundle or
 * a missing capability extra reads as no capability. The other helpers put or read fixed extra
 * keys: relevant-variable arrays on the edit screen's intent and extras, the returned-variables
 * bundle on a query result, the variable-replace key list on a saved bundle, and the pass-through
 * data that marks a query as a condition.
 */
package com.zenrotro.autospeedtrap.misc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Tasker extensions of the plug-in protocol: relevant variables, returned variables, variable
 * replacement and the pass-through data of a query request.
 */
public final class BundleHelper {
    private static final String HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    private static final String RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    /**
     * Capability bits are tested one at a time with a bitwise and; for example, a host value of 20
     * holds 16 and 4 but not 8.
     */
    private static final int CAPABILITY_CONDITION_RETURNS_VARIABLES = 4;
    private static final int CAPABILITY_SETTING_REPLACE_VARIABLES = 8;
    private static final int CAPABILITY_RELEVANT_VARIABLES = 16;

    private BundleHelper() {
    }

    private static boolean hostCan(final Bundle extras, final int capability) {
        return null != extras && (extras.getInt(HOST_CAPABILITIES, 0) & capability) != 0;
    }

    /**
     * True when the host passed relevant variables to the edit screen.
     */
    public static boolean hasVariables(final Bundle extras) {
        return null != extras && null != extras.getStringArray(RELEVANT_VARIABLES);
    }

    /**
     * The names of the host's relevant variables; each entry is "%name\nlabel\ndescription".
     */
    public static String[] getVariables(final Bundle extras) {
        final String[] entries = null == extras ? null : extras.getStringArray(RELEVANT_VARIABLES);
        if (null == entries) {
            return null;
        }
        final String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // Keeps only the text before the first newline; the limit of 2 leaves the rest
            // unsplit, so "%speed\nSpeed\nKmh" yields "%speed", and an entry with no newline is
            // kept whole.
            names[i] = entries[i].split("\n", 2)[0];
        }
        return names;
    }

    public static boolean supportsRelevantVariables(final Bundle extras) {
        return hostCan(extras, CAPABILITY_RELEVANT_VARIABLES);
    }

    public static void addRelevantVariables(final Intent intent, final String[] variables) {
        intent.putExtra(RELEVANT_VARIABLES, variables);
    }

    /**
     * Puts the returned variables into the query's result extras.
     */
    public static void putAlertExtras(final Bundle resultExtras, final Bundle variables) {
        resultExtras.putBundle("net.dinglisch.android.tasker.extras.VARIABLES", variables);
    }

    /**
     * The pass-through data of a query request, which the host hands back with the query.
     */
    public static final class ConditionBundles {
        private static final String PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

        private ConditionBundles() {
        }

        public static void putBundle(final Intent intent, final Bundle data) {
            intent.putExtra(PASS_THROUGH_DATA, data);
        }

        public static boolean isCondition(final Bundle extras) {
            // Only the key's presence counts, so a query whose pass-through data is null still
            // counts as a condition.
            return null != extras && extras.containsKey(PASS_THROUGH_DATA);
        }

        public static Bundle getBundle(final Intent intent) {
            return intent.getBundleExtra(PASS_THROUGH_DATA);
        }
    }

    public static final class AlertBundles {
        private AlertBundles() {
        }

        /**
         * True when the host can take variables back from a condition.
         */
        public static boolean isAlert(final Bundle extras) {
            return hostCan(extras, CAPABILITY_CONDITION_RETURNS_VARIABLES);
        }
    }

    public static final class TaskerVariables {
        private TaskerVariables() {
        }

        public static boolean supportsVariableReplacement(final Activity activity) {
            return hostCan(activity.getIntent().getExtras(), CAPABILITY_SETTING_REPLACE_VARIABLES);
        }

        /**
         * Names the bundle's keys whose string values the host replaces variables in.
         */
        public static void setReplaceKeys(final Bundle bundle, final String[] keys) {
            // Keys are joined by single spaces, so {"lat", "lon"} is stored as "lat lon"; a key
            // holding a space would therefore read back as two keys.
            bundle.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS",
                    String.join(" ", keys));
        }
    }
}
