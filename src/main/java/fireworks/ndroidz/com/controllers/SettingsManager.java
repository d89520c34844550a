package fireworks.ndroidz.com.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SettingsManager {
	public static final String PREFS_NAME = "fireworksfree";

	private static final String PREFS_CLICK_TIME = PREFS_NAME + "PREFS_CLICK_TIME";
	/**
	 * Static, so the first context's preferences are shared by every instance.
	 */
	private static SharedPreferences prefs;

	public SettingsManager(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
	}

	public void saveClickTime(long time) {
		Log.i("fwlog", "time: " + time);
		prefs.edit().putLong(PREFS_CLICK_TIME, time).commit();
	}

	// ads stay hidden for a minute after the last saved click
	public boolean canShowAds() {
		long time = prefs.getLong(PREFS_CLICK_TIME, 0);
		Log.i("fwlog", "read time: " + time);
		// 0 means no click was saved. The delay is truncated to whole seconds, so a click 59.9 s
		// ago still hides ads.
		if (time > 0) {
			long delay = (System.currentTimeMillis() - time) / 1000;
			Log.i("fwlog", "delay: " + delay);
			if (delay < 60) {
				return false;
			}
		}
		return true;

	}

}
