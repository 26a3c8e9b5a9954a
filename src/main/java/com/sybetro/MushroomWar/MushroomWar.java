/*
 * Game activity: each creation makes a fresh shared AdManager and asks GCM to register the device.
 * s_isTopActivity is static, true only between onResume and onPause, and false before the first
 * resume.
 */
package com.sybetro.MushroomWar;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;

public class MushroomWar extends Activity {
	public static AdManager s_pAdManager;
	public static boolean s_isTopActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_pAdManager = new AdManager();
		GCMRegistrar.register(this, "YOUR_SENDER_ID");
	}

	@Override
	protected void onResume() {
		super.onResume();
		s_isTopActivity = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		s_isTopActivity = false;
	}
}
