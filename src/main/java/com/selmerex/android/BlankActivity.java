/*
 * Base activity that stores a SessionManager in a shared static field and opens a DatabaseHandler
 * only when that session reports a login. Both happen before the framework's onCreate runs.
 */
package com.selmerex.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.manager.SessionManager;

public class BlankActivity extends FragmentActivity {
    static DatabaseHandler databaseHandler;
    public static SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sessionManager = new SessionManager(this);
        if (sessionManager.isLoggedIn()) {
            databaseHandler = new DatabaseHandler(this);
        }

        super.onCreate(savedInstanceState);
    }
}
