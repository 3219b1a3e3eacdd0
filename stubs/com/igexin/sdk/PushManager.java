/*
 * Stand-in for the push SDK's PushManager (com.igexin.sdk), which no registry here serves and
 * whose push server can't be had. It reaches no server: it starts the service it is initialized
 * with and answers a client id that it makes once and keeps for the install. Messages are
 * handed to the registered message service by whoever plays the push server.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> pushService) {
        context.startService(new Intent(context, pushService));
        SharedPreferences prefs = context.getSharedPreferences("push_stub", Context.MODE_PRIVATE);
        if (!prefs.contains("clientid")) {
            prefs.edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    public void registerPushIntentService(Context context, Class<?> service) {
        // no server sends messages here: whoever plays it starts the service with each one
    }

    public String getClientid(Context context) {
        return context.getSharedPreferences("push_stub", Context.MODE_PRIVATE).getString("clientid", "");
    }
}
