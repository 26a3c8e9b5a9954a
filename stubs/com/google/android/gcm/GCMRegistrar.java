// Stand-in for Google's GCM client library: asks the GCM service on the device for a registration.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
	public static void register(Context context, String senderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
		context.startService(intent.putExtra("sender", senderId));
	}
}
