// Small working replacement of GCM's client helper library, which no registry serves: turns the intents
// that GCM delivers into the callbacks that the app's service overrides. Not packed into the plug-in.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /** Asked again when a registration is retried; a subclass gives its sender ids. */
    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /** SERVICE_NOT_AVAILABLE: true registers again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                if (onRecoverableError(context, error)) {
                    // Registers again at once, whereas GCM's library schedules the retry with a
                    // backoff alarm.
                    GCMRegistrar.register(context, getSenderIds(context));
                }
            } else if (error != null) {
                onError(context, error);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            // Every RECEIVE goes to onMessage here, whereas GCM's library sends deleted-messages
            // notices to onDeletedMessages.
            onMessage(context, intent);
        }
    }
}
