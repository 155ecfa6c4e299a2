/*
 * Shows the account and app settings in a preference fragment and tells the caller whether the
 * name was changed. The fragment fills summaries from SessionManager, writes each switch straight
 * back to it, and opens DeviceRenameActivity in full-name mode; a RESULT_OK from there sets the
 * shared static flag and refreshes the name summary. When the user leaves by the up button or
 * back, the activity returns RESULT_OK with isSettingChanged true only if that flag is set. The
 * static activity and context fields let the nested fragment reach its host.
 */
package com.selmerex.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.selmerex.android.R;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.StaticMethods;

public class SettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private static Activity activity;
    private static Context context;
    /**
     * This is static so the nested fragment can set it. A fresh opening of the screen starts it
     * at false; only a change made there sets it to true.
     */
    private static boolean isSettingChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are assigned before super.onCreate, because a fragment restored there reads
        // context in its own onCreate.
        activity = this;
        context = getApplicationContext();
        // A null bundle means a fresh opening, so the flag is reset; after recreation, such as a
        // rotation, the flag set earlier is kept.
        if (savedInstanceState == null) {
            isSettingChanged = false;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
        initView();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Without a change the activity finishes with the default RESULT_CANCELED and no
                // extra.
                if (isSettingChanged) {
                    Intent intent = getIntent();
                    intent.putExtra("isSettingChanged", true);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before the activity finishes, so it is placed ahead of
        // super.onBackPressed.
        if (isSettingChanged) {
            getIntent().putExtra("isSettingChanged", true);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
        super.onBackPressed();
    }

    private void initView() {
        try {

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Settings");

            Fragment newFragment = new FragmentSettings();
            FragmentManager fragmentManager = getFragmentManager();
            // replace, rather than add, leaves a single settings fragment in the container each
            // time initView runs.
            fragmentManager.beginTransaction().replace(R.id.fmlSettingsPreference, newFragment).commit();

        } catch (Exception ex) {
        }
    }

    public static class FragmentSettings extends PreferenceFragment {

        private Preference prFullName, prEmail, prDevice, prSoftversion;
        private SwitchPreference swpAutoCall, swpAutoSend, swpAutoStartApp, swpAutoReplace;
        private ListPreference ltpSyncIntervals;
        private SessionManager sessionManager;
        private int interval = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            sessionManager = new SessionManager(context);
            interval = sessionManager.getAutoReplaceInterval();
            setClickListenerForPreferences();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any request code is accepted; request 1, the name editor, is the only one started
            // here, and DeviceRenameActivity has already saved the new name in the session before
            // returning RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {
                isSettingChanged = true;
                prFullName.setSummary(sessionManager.getUserFullName());
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        private void setClickListenerForPreferences() {
            // All preferences are wired inside one try, so a key missing from R.xml.settings stops
            // the setup of every preference after it.
            try {
                prFullName = findPreference("prFullName");
                prFullName.setSummary(sessionManager.getUserFullName());
                prFullName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        Intent intent = new Intent(context, DeviceRenameActivity.class);
                        intent.putExtra("comeFrom", 0);
                        // Started from the fragment, so the result arrives at the fragment's
                        // onActivityResult above rather than at the activity's.
                        startActivityForResult(intent, 1);
                        return true;
                    }
                });

                prEmail = findPreference("prEmail");
                prEmail.setSummary(sessionManager.getEmailAddress());

                swpAutoReplace = (SwitchPreference) findPreference("swpAutoReplace");
                swpAutoReplace.setChecked(sessionManager.getAutoReplace());
                swpAutoReplace.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference arg0, Object arg1) {
                        // The change listener runs before the switch updates its state, so
                        // isChecked still holds the old value and its negation is the new one:
                        // turning the switch on reads false and stores true.
                        sessionManager.setAutoReplace(!swpAutoReplace.isChecked());
                        return true;
                    }
                });

                // Same pattern as above; toggling a switch never sets isSettingChanged, so
                // switches alone do not make the activity report a change.
                swpAutoSend = (SwitchPreference) findPreference("swpAutoSend");
                swpAutoSend.setChecked(sessionManager.getAutoSend());
                swpAutoSend.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference arg0, Object arg1) {
                        sessionManager.setAutoSend(!swpAutoSend.isChecked());
                        return true;
                    }
                });

                swpAutoCall = (SwitchPreference) findPreference("swpAutoCall");
                swpAutoCall.setChecked(sessionManager.getAutoCall());
                swpAutoCall.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference arg0, Object arg1) {
                        sessionManager.setAutoCall(!swpAutoCall.isChecked());
                        return true;
                    }
                });

                prDevice = findPreference("prDevice");
                // The device summary shows the stored device id; the version summary comes from
                // StaticMethods.
                prDevice.setSummary(sessionManager.getDeviceId());

                prSoftversion = findPreference("prSoftversion");
                prSoftversion.setSummary(StaticMethods.getSoftVersion(activity));
            } catch (Exception ex) {
            }
        }

        public void initializeActionBar(PreferenceScreen preferenceScreen) {
            // The action bar is touched only when getDialog returns a dialog for the nested
            // screen.
            final Dialog dialog = preferenceScreen.getDialog();

            if (dialog != null) {
                dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}
