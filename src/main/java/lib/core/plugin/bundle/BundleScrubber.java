/*
 * The Intent overload delegates to the Bundle overload and then drops the intent's own extras.
 * Callers should therefore scrub first and read extras afterwards, and a true result tells them
 * nothing usable is left.
 */
package lib.core.plugin.bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against a bundle from another app holding a class this app cannot load (a private
 * Serializable attack): the bundle is unparcelled at once, and cleared when that fails.
 */
public final class BundleScrubber {

    private BundleScrubber() {
    }

    /**
     * Scrubs the intent's extras. Returns true when they were cleared; a null intent is left alone.
     */
    public static boolean scrub(final Intent intent) {
        if (null == intent) {
            return false;
        }
        // getExtras returns a copy, so a failed copy clears the intent's own extras.
        if (scrub(intent.getExtras())) {
            intent.replaceExtras((Bundle) null);
            return true;
        }
        return false;
    }

    /**
     * Scrubs the bundle. Returns true when it was cleared; a null bundle is left alone.
     */
    public static boolean scrub(final Bundle bundle) {
        if (null == bundle) {
            return false;
        }
        // keySet sits inside the try as well, so a failure during the first unparcel is caught
        // too.
        try {
            // Reading every value forces the unparcel, also of the values that newer platforms
            // unparcel only when they are read.
            for (final String key : bundle.keySet()) {
                bundle.get(key);
            }
        } catch (final Exception e) {
            // Clearing drops every key, including ones that read fine, so the caller sees an empty
            // bundle rather than a partial one.
            bundle.clear();
            return true;
        }
        return false;
    }
}
