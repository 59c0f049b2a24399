/*
 * Each call gives a new object, and registration never goes over the network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served here): registration answers
 * an id made once for this install and sender, kept in the app's preferences; the message type is
 * read from the intent as the service delivers it.
 */
public class GoogleCloudMessaging {

    private static final String PREFS = "gcm_registration";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Returns the registration id of this install for the sender, making it on first call. */
    public synchronized String register(String... senderIds) {
        // Unlike GCM, which asks its servers and may throw IOException, this returns a random UUID
        // kept per sender list in private preferences, so it works offline and does not fail.
        String key = "id_" + String.join(",", senderIds);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    /** "gcm" for a plain message; a "message_type" extra (deleted_messages, send_error...) overrides it. */
    public String getMessageType(Intent intent) {
        if (intent == null) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
