/*
 * Receives broadcasts and hands each one to a new AlarmManagerReceiver, which acts only when the
 * intent's action equals that receiver's class name.
 */
package com.obvanix.ldm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastReceiverImpl extends BroadcastReceiver {
	
	/**
	 * Logs the received intent and forwards it to AlarmManagerReceiver
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(Config.DEBUG_TAG, "Intent.getDataString() is : [" + intent.getDataString() + "]");
		Log.d(Config.DEBUG_TAG, "Intent.getAction() is : [" + intent.getAction() + "]");
		// A fresh instance per broadcast is enough because AlarmManagerReceiver keeps no state
		// between calls.
		new AlarmManagerReceiver().onReceive(context, intent);
	}
}
