/*
 * Handles push messaging callbacks for the game. On registration, it reports the device identifier
 * and registration ID to a push server through the game's ad manager. While the game is not in
 * front, each incoming message produces a system notification, plus a custom toast when the UI
 * type is 1. The message text reaches the toast through the static s_pushMessage, which onMessage
 * sets before a worker thread signals the handler. The inflater and toast view are created on
 * first use and reused afterwards.
 */
package com.sybetro.MushroomWar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.net.URLEncoder;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Shared between onMessage and the handler; it must be set before the handler message is sent,
	 * because the handler reads it only when it runs.
	 */
	private static String s_pushMessage = "";
	
	private LayoutInflater inflater = null;
	private View toastView = null;
	
	/**
	 * Created without an explicit looper, so it is bound to the thread that constructs the
	 * service, and the toast is built and shown on that thread. It expects toastView to have been
	 * inflated in onMessage first.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			TextView tvTitle = (TextView)toastView.findViewById(R.id.tv_title);
			tvTitle.setText("[ " + getString(R.string.app_name) + " ]");
			
			TextView tvMsg = (TextView)toastView.findViewById(R.id.tv_message);
			tvMsg.setText(s_pushMessage);
			
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(toastView);
			toast.show();
		}
	};
	
	// Use your PROJECT ID from Google API into SENDER_ID
    public GCMIntentService() {
        super("YOUR_SENDER_ID");
        Log.d("MushroomWar", "GCMIntentService start!");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d("MushroomWar", "등록된 ID : " + registrationId);
        
        // Registration is reported only when the ad manager exists, since it performs the HTTP
        // send.
        if(MushroomWar.s_pAdManager != null)
        {
	        TelephonyManager mngTelephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	String uniqueID = mngTelephony.getDeviceId();
	    	
	    	//if ISN is null, get android_id
	    	if(uniqueID == null)
	    		uniqueID = android.provider.Settings.Secure.getString(context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			
		    try
			{
				// Builds a form-encoded body of three pairs, each key and value URL-encoded in
				// UTF-8; for serial 123 and registration ID abc this gives
				// serial=123&code=WRA0022&gcmid=abc.
				String strParam = URLEncoder.encode("serial", "UTF-8") + "=" + URLEncoder.encode(uniqueID, "UTF-8");
				strParam += "&" + URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode("WRA0022", "UTF-8");
				strParam += "&" + URLEncoder.encode("gcmid", "UTF-8") + "=" + URLEncoder.encode(registrationId, "UTF-8");
				
				Log.d("MushroomWar", "param : " + strParam);
				
				MushroomWar.s_pAdManager.SendHTTPMessageEncode("http://push-server.example/GCM_Manager/setgcmid.php", strParam);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d("MushroomWar", "삭제된 ID : " + registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d("MushroomWar", "Received message");
        
        // Pushes are acted on only when the game activity is not on top; otherwise they are just
        // logged as received.
        if(MushroomWar.s_isTopActivity == false)
        {
	        String message = intent.getStringExtra("push_message");
	        Log.d("MushroomWar", "push message : " + message);
	        
	        // A missing ID falls back to "0", so every push without one uses notification ID 0 and
	        // replaces the previous such notification.
	        String strMessageId = intent.getStringExtra("push_message_id");
	        if(strMessageId == null)
	        {
	        	strMessageId = "0";
	        }
	        
	        int messageId = Integer.valueOf(strMessageId);
	        Log.d("MushroomWar", "push message id : " + messageId);
	        
	        String messageLink = intent.getStringExtra("push_message_link");
	        Log.d("MushroomWar", "push message link : " + messageLink);
	        
	        // A missing UI type becomes 0, which shows only the notification; 1 also shows the
	        // toast.
	        String strUiType = intent.getStringExtra("push_ui_type");
	        if(strUiType == null)
	        {
	        	strUiType = "0";
	        }
	        
	        int uiType = Integer.valueOf(strUiType);
	        Log.d("MushroomWar", "push ui type : " + uiType);
	        
	        // Notification 알림
	        GCMIntentService.generateNotification(context, message, messageId, messageLink);
	        
	        if(uiType == 1)
	        {
	        	if(inflater == null)
	        		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	        	
	        	if(toastView == null)
	        		toastView = inflater.inflate(R.layout.push_toast, null);
	        	
	        	s_pushMessage = message;
	        	// The worker thread only sends an empty message; the toast itself is shown by the
	        	// handler on the thread it is bound to.
	        	Thread thread = new Thread(new Runnable() {
	        		public void run() {
	        			handler.sendEmptyMessage(0);
					}
	        	});
	        	thread.start();
	        }
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.d("MushroomWar", "Deleted Messages (Count : " + total + ")");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.d("MushroomWar", "Error : " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.d("MushroomWar", "Recoverable Error : " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Google GCM 서버에서 전송된 메시지를 보여준다. PUSH 푸시 메시지를 생성한다.
     */
    private static void generateNotification(Context context, String message, int messageId, String messageLink) {
        long when = System.currentTimeMillis();
        String title = context.getString(R.string.app_name);

        NotificationManager mngNotification =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.icon, message, when);
        // Auto-cancel removes the notification when it is tapped; DEFAULT_ALL turns on the default
        // sound, vibration and lights.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;

        Intent notificationIntent;
        
        // With no link, a tap reopens the game activity, and CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance rather than stacking a new one. With a link, an ACTION_VIEW intent
        // opens the URI in a new task.
        if(messageLink == null || messageLink.equals(""))
        {
        	notificationIntent = new Intent(context, MushroomWar.class);
        	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else
        {
        	notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageLink));
        	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putString(Notification.EXTRA_TEXT, message);
        notification.contentIntent = intent;
        // The push's message ID is the notification ID, so a later push with the same ID replaces
        // the earlier notification instead of adding one.
        mngNotification.notify(messageId, notification);
    }

}
