/*
 * Runs the action that a saved plugin bundle selects when the host fires the setting. After the
 * intent and its nested bundle pass the scrubber and the validity check, an action ordinal is
 * read. START_STOP sends a targeted broadcast that starts or stops the tracker. UPDATE enqueues a
 * FileCopyWorker with file paths, category and type. ADD_POINT sends a parsed position to the
 * tracker app. QUERY_UPDATE, out-of-range ordinals and invalid bundles do nothing.
 */
package com.zenrotro.autospeedtrap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import lib.core.plugin.bundle.BundleScrubber;
import lib.core.plugin.bundle.PluginBundleManager;

import com.zenrotro.autospeedtrap.misc.ActionType;
import com.zenrotro.autospeedtrap.services.FileCopyWorker;

import java.util.ArrayList;

public final class FireReceiver extends BroadcastReceiver {

	private void startTracker(Context context) {
		Intent i = new Intent();
		i.setAction("com.example.action.toggleTrapTracker");
		i.putExtra("com.example.extra.toggleTrapTracker.START", true);
		// setPackage limits delivery to that single package.
		i.setPackage("com.zenrotro.speedtrappro");
		context.sendBroadcast(i);
	}

	private void stopTracker(Context context) {
		Intent i = new Intent();
		i.setAction("com.example.action.toggleTrapTracker");
		i.putExtra("com.example.extra.toggleTrapTracker.START", false);
		i.setPackage("com.zenrotro.speedtrappro");
		context.sendBroadcast(i);
	}


	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Any other action is ignored.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			return;
		}

		BundleScrubber.scrub(intent);

		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

		BundleScrubber.scrub(bundle);

		if(PluginBundleManager.isBundleValid(bundle)) {
			// A missing key reads as 0, which selects START_STOP. An index outside the enum, such
			// as 4 with four constants, returns without doing anything.
			final int actionIndex = bundle.getInt("com.zenrotro.autospeedtrap.extra.INT_ACTION");
			final ActionType[] actions = ActionType.values();
			if (actionIndex < 0 || actionIndex >= actions.length) {
				return;
			}
			ActionType at = actions[actionIndex];
			switch (at) {
				case START_STOP: {
					// A missing status reads as false, so the tracker is stopped.
					boolean status = bundle.getBoolean("com.zenrotro.autospeedtrap.extra.INT_STATUS");
					if(status) startTracker(context);
					else stopTracker(context);
					break;
				}
				case UPDATE: {
					ArrayList<String> paths = bundle.getStringArrayList("com.zenrotro.autospeedtrap.extra.STRING_FILE");
					// Without a path list, no work is enqueued.
					if(paths == null){
						return;
					}

					// Create the input data.
					final Data.Builder builder = new Data.Builder();
					// Data stores arrays, not lists, so the paths are copied into a String array.
					builder.putStringArray("com.zenrotro.speedtrappro.PATHS", paths.toArray(new String[0]));
					builder.putInt("com.zenrotro.speedtrappro.CATEGORY", bundle.getInt("com.zenrotro.autospeedtrap.extra.INT_CATEGORYT"));
					builder.putInt("com.zenrotro.speedtrappro.FILE_TYPE", bundle.getInt("com.zenrotro.autospeedtrap.extra.INT_FILE_TYPE"));
					final Data targetData = builder.build();

					WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> requestBuilder = new OneTimeWorkRequest.Builder(FileCopyWorker.class);
					requestBuilder.setInputData(targetData);
					OneTimeWorkRequest task = requestBuilder.build();
					// The copy runs later under WorkManager, so it is not tied to this receiver's
					// short onReceive call.
					WorkManager.getInstance(context).enqueue(task);

					break;
				}
				case ADD_POINT:{
					Intent addPointIntent = new Intent();
					addPointIntent.setAction("com.example.speedtrappro.action.ADD_POINT");

					float lon;
					float lat;
					int speed;
					int dir;
					int dtype;
					// Longitude and latitude are required: a missing value reads as "" and
					// Float.valueOf throws, which aborts the broadcast. Speed, direction and
					// direction type are optional: "" becomes -1 and the extra is left off. For
					// example, SPEED "" gives -1 and no SPEED extra, while "abc" throws and
					// nothing is sent.
					try {
						lon = Float.valueOf( bundle.getString("com.zenrotro.autospeedtrap.extra.POS_LON", "") );
						lat = Float.valueOf( bundle.getString("com.zenrotro.autospeedtrap.extra.POS_LAT", "") );
						String tmp = bundle.getString("com.zenrotro.autospeedtrap.extra.SPEED", "");
						if(!tmp.isEmpty()){
							speed = Integer.valueOf(tmp);
						} else speed = -1;

						tmp = bundle.getString("com.zenrotro.autospeedtrap.extra.DIRECTION", "");
						if(!tmp.isEmpty()){
							dir = Integer.valueOf(tmp);
						} else dir = -1;

						tmp = bundle.getString("com.zenrotro.autospeedtrap.extra.DIRECTION_TYPE", "");
						if(!tmp.isEmpty()){
							dtype = Integer.valueOf(tmp);
						} else dtype = -1;
					} catch (NumberFormatException e) {
						return;
					}

					addPointIntent.putExtra("com.example.speedtrappro.extra.CATEGORY", bundle.getInt("com.zenrotro.autospeedtrap.extra.INT_CATEGORYT"));
					addPointIntent.putExtra("com.example.speedtrappro.extra.POS_LAT", lat);
					addPointIntent.putExtra("com.example.speedtrappro.extra.POS_LON", lon);
					// The value -1 also stands for an absent field, so a stored "-1" is left off
					// as well.
					if(speed != -1){
						addPointIntent.putExtra("com.example.speedtrappro.extra.SPEED", speed);
					}
					if(dir != -1){
						addPointIntent.putExtra("com.example.speedtrappro.extra.DIRECTION", dir);
					}
					if(dtype != -1){
						addPointIntent.putExtra("com.example.speedtrappro.extra.DIRECTION_TYPE", dtype);
					}
					addPointIntent.setPackage("com.zenrotro.speedtrappro");
					context.sendBroadcast(addPointIntent);
					break;
				}
				// QUERY_UPDATE arrives here and has no fire-time action.
				default:
					break;
			}
		}
	}
}
