package com.fenteria.dance.dancedetector.utils.update;

import android.content.Context;
import android.util.Log;

public class UpdateChecker {

	/**
	 * check update, if find new version then pop-up window prompts user
	 *
	 * @param context
	 */
	public static void checkForDialog(Context context) {
		if (context != null) {
			new CheckUpdateTask(context, Constants.TYPE_DIALOG, true)
					.execute();
		} else {
			Log.e(Constants.TAG, "The arg context is null");
		}
	}

	/**
	 * check update, if find new version then send notification prompts users
	 *
	 * @param context
	 */
	public static void checkForNotification(Context context) {
		if (context != null) {
			new CheckUpdateTask(context, Constants.TYPE_NOTIFICATION, false)
					.execute();
		} else {
			Log.e(Constants.TAG, "The arg context is null");
		}
	}
}
