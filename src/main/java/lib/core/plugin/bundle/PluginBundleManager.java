/*
 * Builds every bundle from newBundle, which stamps this app's version code, and every action
 * bundle from newActionBundle, which adds the ActionType as an int; each generate or create method
 * then adds its own fields under PREFIX-based keys. isBundleValid looks only for the version
 * stamp, so it accepts any bundle this class wrote, whatever its kind; readers tell the kinds
 * apart by the action int or the alert flag.
 */
package lib.core.plugin.bundle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenrotro.autospeedtrap.misc.ActionType;

import java.util.ArrayList;

/**
 * Writes the plug-in bundles that the host saves and hands back, and tells whether a bundle is one
 * of them. Every bundle carries this app's version code, so one that another app wrote is not
 * valid.
 */
public final class PluginBundleManager {
    private static final String PREFIX = "com.zenrotro.autospeedtrap.extra.";
    private static final String INT_VERSION_CODE = PREFIX + "INT_VERSION_CODE";

    private PluginBundleManager() {
    }

    /**
     * A null bundle, or one without this app's version code, is not valid.
     */
    public static boolean isBundleValid(final Bundle bundle) {
        // get returns the stored Object, and instanceof is false for a missing key, so a key
        // holding another type is rejected as well.
        return null != bundle && bundle.get(INT_VERSION_CODE) instanceof Integer;
    }

    public static Bundle generateStartStopBundle(final Context context, final boolean status) {
        final Bundle result = newActionBundle(context, ActionType.START_STOP);
        result.putBoolean(PREFIX + "INT_STATUS", status);
        return result;
    }

    /**
     * Condition bundles carry no action int, only the alert flag.
     */
    public static Bundle generateConditionBundle(final Context context, final boolean alert) {
        final Bundle result = newBundle(context);
        result.putBoolean(PREFIX + "BOOL_ALERT", alert);
        return result;
    }

    public static Bundle generateAddPointBundle(final Context context, final int category,
                                                final String latitude, final String longitude) {
        final Bundle result = newActionBundle(context, ActionType.ADD_POINT);
        result.putInt(PREFIX + "INT_CATEGORYT", category);
        result.putString(PREFIX + "POS_LAT", latitude);
        result.putString(PREFIX + "POS_LON", longitude);
        return result;
    }

    public static Bundle generateAddPointBundle(final Context context, final int category,
                                                final String latitude, final String longitude,
                                                final String speed) {
        // Each wider overload starts from this four-argument bundle, so every point bundle carries
        // the action, category and position before its own extras.
        final Bundle result = generateAddPointBundle(context, category, latitude, longitude);
        result.putString(PREFIX + "SPEED", speed);
        return result;
    }

    public static Bundle generateAddPointBundle(final Context context, final int category,
                                                final String latitude, final String longitude,
                                                final String direction, final String directionType) {
        final Bundle result = generateAddPointBundle(context, category, latitude, longitude);
        result.putString(PREFIX + "DIRECTION", direction);
        result.putString(PREFIX + "DIRECTION_TYPE", directionType);
        return result;
    }

    public static Bundle generateAddPointBundle(final Context context, final int category,
                                                final String latitude, final String longitude,
                                                final String speed, final String direction,
                                                final String directionType) {
        // Builds through the direction overload and then adds the speed, so this bundle holds both
        // the speed key and the direction keys.
        final Bundle result = generateAddPointBundle(context, category, latitude, longitude,
                direction, directionType);
        result.putString(PREFIX + "SPEED", speed);
        return result;
    }

    public static Bundle createUpdateBundle(final Context context, final int category,
                                            final int fileType, final ArrayList<String> files) {
        final Bundle result = newActionBundle(context, ActionType.UPDATE);
        result.putInt(PREFIX + "INT_CATEGORYT", category);
        result.putInt(PREFIX + "INT_FILE_TYPE", fileType);
        result.putStringArrayList(PREFIX + "STRING_FILE", files);
        return result;
    }

    public static Bundle createDoneBundle(final Context context) {
        // A done bundle is just the version stamp and the QUERY_UPDATE action, with no other
        // extras.
        return newActionBundle(context, ActionType.QUERY_UPDATE);
    }

    private static Bundle newActionBundle(final Context context, final ActionType action) {
        final Bundle result = newBundle(context);
        // Stores the constant's position, not its name, so saved bundles keep their meaning only
        // while ActionType's constants stay in the same order.
        result.putInt(PREFIX + "INT_ACTION", action.ordinal());
        return result;
    }

    private static Bundle newBundle(final Context context) {
        // Stays 0 if the lookup fails; the bundle then still passes isBundleValid, since only the
        // key's type is checked.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException ignored) {
            // This app's own package is always installed.
        }
        final Bundle result = new Bundle();
        result.putInt(INT_VERSION_CODE, versionCode);
        return result;
    }
}
