// Stand-in for Google Cloud Messaging (com.google.android.gms.a.a, obfuscated name), the push
// service of Play services. No push server can be reached here: registering hands out a made-up
// registration token, and deliverMessage(Bundle) brings a message to the app the way the real
// service does, as a com.google.android.c2dm.intent.RECEIVE broadcast to the app's package
// (category = package name, the data as extras, "from" = the sender id), which the app's GCM
// receiver passes on to its GcmProcessBroadcastService. send(token, data) is the push server's side:
// a mail server hands it a message for a registration token.
package com.google.android.gms.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class a {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";

    private static a instance;

    private final Context context;
    private String token;
    private String senderId;

    private a(Context context) {
        this.context = context;
    }

    /**
     * The one instance for the app (a new one when the app object is new, as between test runs).
     */
    public static synchronized a a(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new a(app);
        }
        return instance;
    }

    /**
     * Registers the app for messages from the senders and returns its registration token; the
     * same token until unregistered.
     */
    public synchronized String a(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalStateException("No senderIds");
        }
        // Only the first sender id is kept, so every message delivered later carries it as "from",
        // whichever sender it stands for.
        senderId = senderIds[0];
        if (token == null) {
            token = "gcm-stand-in-" + UUID.randomUUID();
        }
        return token;
    }

    /**
     * Unregisters: the token is no longer valid and no more messages come.
     */
    public synchronized void a() throws IOException {
        // Only forgets the token locally; the library's unregister also reaches the push server.
        token = null;
        senderId = null;
    }

    /**
     * The type of a received message: "gcm" for a plain message, or the "message_type" extra
     * (such as "deleted_messages" or "send_error"); null for an intent that is no message.
     */
    public String a(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }

    /**
     * Sends a message to the app that holds the registration token, as a server asks the push
     * service to; false when no app holds it.
     */
    public static boolean send(String token, Map<String, String> data) {
        a target;
        synchronized (a.class) {
            target = instance;
        }
        if (target == null || token == null) {
            return false;
        }
        synchronized (target) {
            // Only the token of the current instance is accepted; one cleared by a() or issued to
            // an earlier app object gives false.
            if (!token.equals(target.token)) {
                return false;
            }
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return target.deliverMessage(bundle);
    }

    /**
     * Sends a message with the given data to the app, as the push service would. Returns false,
     * sending nothing, while the app is not registered.
     */
    public boolean deliverMessage(Bundle data) {
        final String from;
        synchronized (this) {
            if (token == null) {
                return false;
            }
            from = senderId;
        }
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtras(data);
        intent.putExtra("from", from);
        // Sent under the permission the push service holds, which the app's receiver demands.
        context.sendBroadcast(intent, SEND_PERMISSION);
        return true;
    }
}
