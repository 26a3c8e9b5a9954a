// Stand-in for Google's GCM client library: hands GCM's intents to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String senderId) {
		super("GCM " + senderId);
	}

	/**
	 * Unlike Google's library, this stub only dispatches: it stores no registration ID and ignores
	 * onRecoverableError's result, so no retry is scheduled.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		String error = intent.getStringExtra("error");
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
			else
				onMessage(this, intent);
		} else if (intent.hasExtra("registration_id"))
			onRegistered(this, intent.getStringExtra("registration_id"));
		else if (intent.hasExtra("unregistered"))
			onUnregistered(this, intent.getStringExtra("unregistered"));
		else if ("SERVICE_NOT_AVAILABLE".equals(error))
			onRecoverableError(this, error);
		else
			onError(this, error);
	}

	protected abstract void onRegistered(Context context, String registrationId);
	protected abstract void onUnregistered(Context context, String registrationId);
	protected abstract void onMessage(Context context, Intent intent);
	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
