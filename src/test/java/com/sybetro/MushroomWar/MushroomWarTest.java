/*
 * Robolectric tests run GCM traffic through the app. Each test uses deliver to build the activity,
 * optionally pause it, broadcast a GCM intent and run the GCMIntentService it starts. The tests
 * then check the results: the registration request, form POSTs caught by a local HTTP server set
 * as the HTTP proxy, notifications and the custom toast.
 */
package com.sybetro.MushroomWar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MushroomWarTest {
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the notification manager; it records every notification the service posts, looked
	 * up by id.
	 */
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(android.app.NotificationManager.class));

	@Test
	public void startAsksGcmForRegistration() {
		Robolectric.buildActivity(MushroomWar.class).setup();
		Intent request = shadowOf(app).getNextStartedService();
		// Action and sender are joined into one string so a single assertion checks both.
		assertEquals("com.google.android.c2dm.intent.REGISTER YOUR_SENDER_ID", request.getAction() + " " + request.getStringExtra("sender"));
	}

	@Test
	public void registrationPostsDeviceIdElseAndroidId() throws Exception {
		// Vector because the handler runs on the server's dispatch thread, not the test thread.
		Vector<String> posts = new Vector<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/GCM_Manager/setgcmid.php", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes()));
			// -1 sends no body, so AdManager's read loop hits end of stream at once.
			exchange.sendResponseHeaders(200, -1);
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "r/1");
		// With only ANDROID_ID set, the first post uses serial=a1b2; once the device ID 3582 is
		// set, the second uses it instead; gcmid r/1 is encoded as r%2F1.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		deliver(registration, true);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("3582");
		deliver(registration, true);
		// Proxy properties are JVM-wide, so they are cleared before other tests could send through
		// the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		assertEquals("[serial=a1b2&code=WRA0022&gcmid=r%2F1, serial=3582&code=WRA0022&gcmid=r%2F1]", posts.toString());
	}

	@Test
	public void messageShowsNotificationOpeningLinkAndToast() throws Exception {
		// Game paused; push_message_id 7 becomes the notification id.
		deliver(message().putExtra("push_message_id", "7").putExtra("push_message_link", "http://a.example/e").putExtra("push_ui_type", "1"), false);
		Notification shown = notifications.getNotification(7);
		assertEquals("MushroomWar: Go", shadowOf(shown).getContentTitle() + ": " + shadowOf(shown).getContentText());
		assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & Notification.FLAG_AUTO_CANCEL);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW + " http://a.example/e", tap.getAction() + " " + tap.getDataString());
		// The toast arrives on the main looper after the worker thread runs, so this polls up to
		// 500 times 10 ms, idling the looper each time.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		android.view.View toast = ShadowToast.getLatestToast().getView();
		assertEquals("[ MushroomWar ] Go", ((TextView)toast.findViewById(R.id.tv_title)).getText() + " " + ((TextView)toast.findViewById(R.id.tv_message)).getText());
	}

	@Test
	public void plainMessageOpensGameUnlessOnTop() throws Exception {
		// Game on top: a plain message posts nothing; once paused, notification 0 opens
		// MushroomWar.
		deliver(message(), true);
		assertEquals(0, notifications.size());
		deliver(message(), false);
		Intent tap = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent();
		assertEquals(MushroomWar.class.getName(), tap.getComponent().getClassName());
	}

	private static Intent message() {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_message", "Go");
	}

	// GCM's broadcast reaches GCMIntentService through the manifest's receiver.
	private void deliver(Intent broadcast, boolean gameOnTop) throws Exception {
		// setup runs create and resume, so s_isTopActivity is true; pause clears it.
		ActivityController<MushroomWar> game = Robolectric.buildActivity(MushroomWar.class).setup();
		if (!gameOnTop)
			game.pause();
		// onCreate's own GCM REGISTER request is dropped, so the next started service is the one
		// the broadcast starts.
		shadowOf(app).clearStartedServices();
		// GCM broadcasts carry the app package as category.
		app.sendBroadcast(broadcast.addCategory("com.sybetro.MushroomWar"));
		ShadowLooper.idleMainLooper();
		// startId 1; IntentService handles the intent on a worker thread, then calls stopSelf(1).
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		// Waits up to about 5 seconds for that stopSelf, meaning onHandleIntent has returned.
		for (int i = 0; i < 500 && shadowOf(service).getStopSelfId() != 1; i++)
			Thread.sleep(10);
	}
}
