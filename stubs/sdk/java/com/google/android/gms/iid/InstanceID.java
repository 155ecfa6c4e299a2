// Stand-in for GCM's InstanceID (com.google.android.gms.iid); no registry here serves it.
// The GCM service is not rebuilt: the "token" is a random per-install id (a UUID) kept in a
// SharedPreferences file of its own; deleteInstanceID forgets it, so the next getToken makes a new one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "InstanceID";
    private static final String KEY = "id";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        synchronized (InstanceID.class) {
            String id = prefs.getString(KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY, id).commit();
            }
            return id;
        }
    }

    public void deleteInstanceID() throws IOException {
        synchronized (InstanceID.class) {
            prefs.edit().remove(KEY).commit();
        }
    }
}
