/*
 * Turns each received-SMS broadcast into messages with the platform PDU parser and passes the
 * whole batch to Main at once.
 */
package com.priridor.cloudedog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

/** Hands each incoming SMS to the page through Main.SMSReceived. */
public class SmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Main.SMSReceived(Telephony.Sms.Intents.getMessagesFromIntent(intent));
	}
}
