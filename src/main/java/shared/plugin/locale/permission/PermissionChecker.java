/*
 * Collects the permissions an activity lacks, explains by a toast each one the platform flags for
 * a rationale, and asks for all missing ones in a single request. The caller learns the outcome
 * later, through the activity's result callback.
 */
package shared.plugin.locale.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks runtime permissions for an activity and asks for the missing ones. The answer reaches
 * the activity's onRequestPermissionsResult with the request code given here.
 */
public final class PermissionChecker {
    private final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when every permission is held. Otherwise asks for the missing ones, showing the
     * reason of each where the platform says one should be shown, and returns false.
     *
     * @param permissions each permission with the string resource that says why it is needed
     */
    public boolean checkPermissions(Map<String, Integer> permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : permissions.entrySet()) {
            // Every entry is checked before the request is made, so one request covers all missing
            // permissions; an empty map returns true.
            if (activity.checkSelfPermission(entry.getKey()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(entry.getKey());
                if (activity.shouldShowRequestPermissionRationale(entry.getKey())) {
                    // The toast appears alongside the system dialog rather than before it, since
                    // the request follows at once.
                    Toast.makeText(activity, entry.getValue(), Toast.LENGTH_LONG).show();
                }
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
