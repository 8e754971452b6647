/*
 * Preference screen loaded from the settings XML. Its own click listener handles the share,
 * contact, other-apps, app-launch and privacy entries by starting intents, and shows a toast when
 * nothing can handle some of them. The two grant entries go to the host activity, which must
 * implement Preference.OnPreferenceClickListener, as MainActivity does. Both onAttach overloads
 * point those entries at the new host when they already exist, and onDetach clears them so a
 * detached fragment's preferences hold no activity.
 */
package com.zenrotro.autospeedtrap.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.autospeedtrap.R;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference grantSdCardPref;
    private Preference grantPrimaryPref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On the first attach this runs before onCreate, so the preferences are still null and
        // onCreate sets the listener instead.
        if (null != grantSdCardPref)
            grantSdCardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        if (null != grantPrimaryPref)
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        addPreferencesFromResource(R.xml.settings);
        // These five keys must exist in the settings XML, since their listeners are set without a
        // null check.
        Preference pref = findPreference("share");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("contact");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("other_apps");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("tasker");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("privacy");
        pref.setOnPreferenceClickListener(this);
        grantPrimaryPref = findPreference("grant_primary");
        // The grant keys may be absent from the XML, hence the checks.
        if (null != grantPrimaryPref)
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        grantSdCardPref = findPreference("grant_sdcard");
        if (null != grantSdCardPref)
            grantSdCardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (null != grantPrimaryPref)
            grantPrimaryPref.setOnPreferenceClickListener(null);
        if (null != grantSdCardPref)
            grantSdCardPref.setOnPreferenceClickListener(null);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Contact, share and other apps return true; privacy, the app launch and unknown keys fall
        // through and return false.
        switch (preference.getKey()) {
            case "privacy":
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A launch failure here is ignored without a toast.
                intent.setData(Uri.parse("http://developer.example/policy.html"));
                try {
                    startActivity(intent);
                } catch (Exception ignored) {
                }
                break;
            case "contact":
                intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "support@developer.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                // NO_HISTORY keeps the launched activity out of the task history once the user
                // leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(intent,
                            getActivity().getResources().getString(R.string.send_with)));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "share":
                /* Create the Intent */
                intent = new Intent(Intent.ACTION_SEND);
                // Plain text, so any app that accepts shared text is offered.
                intent.setType("text/plain");
                String title = getActivity().getResources().getString(R.string.share_pref_title);
                /* Add data to the intent, the receiving app will decide what to do with it. */
                intent.putExtra(Intent.EXTRA_SUBJECT, title + " " + getActivity().getResources().getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.autospeedtrap");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(intent, title));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "other_apps":
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Example Developer"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The intent is started only when some activity resolves it; otherwise a toast is
                // shown.
                final List<ResolveInfo> apps = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                if (apps.size() > 0) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "tasker":
                PackageManager pm = getActivity().getPackageManager();
                try {
                    // Tries one launch package, then the other; when neither resolves, the null
                    // intent throws on addFlags and the catch shows the toast.
                    Intent taskerIntent = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                    if (null == taskerIntent)
                        taskerIntent = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker");
                    // NEW_TASK starts the launched app in its own task.
                    taskerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(taskerIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        // Older platform overload, doing the same re-pointing as onAttach(Context).
        super.onAttach(activity);
        if (null != grantSdCardPref)
            grantSdCardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        if (null != grantPrimaryPref)
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
    }
}
