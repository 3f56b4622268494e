/*
 * Hosts the Cordova web page from the bundled index file and pushes incoming SMS into it. onCreate
 * loads the page, keeps its web view in a static field, registers SmsReceiver for the SMS-received
 * broadcast and asks for the receive permission. The static SMSReceived method works through that
 * static web view, so it can only deliver messages after onCreate has run. onDestroy unregisters
 * the receiver that onCreate registered.
 */
package com.priridor.cloudedog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.webkit.WebView;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends DroidGap {
	private static WebView mWebView;
	private final SmsReceiver smsReceiver = new SmsReceiver();

	/** Called when the activity is first created. */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// / 加载index文件.第二个参数为初始化等待时间,超时则进行跳转
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		super.loadUrl("file:///android_asset/www/index.html?theme=Iphone", 30000);
		// Static, and read by SMSReceived, so the page can be reached without a reference to this
		// activity.
		mWebView = super.appView;
		registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		requestPermissions(new String[] { Manifest.permission.RECEIVE_SMS }, 0);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration in onCreate; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}
	

    public static void SMSReceived(final SmsMessage[] msgs) {
    	JSONArray msgArray = new JSONArray();
    	for (int i = 0; i < msgs.length; i++) {//逐条显示到sms中
    		JSONObject msgObj = new JSONObject();
			SmsMessage msg = msgs[i];
			try {
				msgObj.put("content", msg.getDisplayMessageBody() );
				msgObj.put("time", msg.getTimestampMillis());
				msgObj.put("number", msg.getDisplayOriginatingAddress() );
				// Any SIM status other than read makes the message count as unread.
				msgObj.put("unread", msg.getStatusOnIcc() != SmsManager.STATUS_ON_ICC_READ);
				msgArray.put(msgObj);
			} catch (Exception e) {
				// A message that fails to convert is left out, and the others are still sent.
				Log.e("smsapp", e.getMessage(), e);
			}
		}

    	// javascript: URLs are percent-decoded before they run, so a '%' in a message is sent as "%25"
    	mWebView.loadUrl("javascript:app.sms.onSmsReceived("+ msgArray.toString().replace("%", "%25") + ")");
    }

}
