// Small working replacement of GCM's client helper library, which no registry serves: the members the
// plug-in calls. The device's services framework (com.google.android.gsf) answers the registration
// request by delivering a REGISTRATION intent to the app's GCMBaseIntentService. Not packed into the plug-in.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {

    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PROPERTY_REG_ID = "regId";

    /** Throws UnsupportedOperationException when the device lacks Google's services framework. */
    public static void checkDevice(Context context) {
        try {
            // Only the package is checked, whereas GCM's library also rejects API levels below 8.
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** The id stored at the last registration, "" when none. */
    public static String getRegistrationId(Context context) {
        // Returned as stored, whereas GCM's library gives "" once the app's version code differs
        // from the one saved with the id.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Asks the framework for a registration id; its answer comes later to GCMBaseIntentService. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
