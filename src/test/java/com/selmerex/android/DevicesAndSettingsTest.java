/*
 * Tests the device list in MainActivityMaterial's drawer, DeviceRenameActivity, SettingsActivity
 * and PaymentActivity against the stub server. mainScreenWithTwoDevices registers the signed-in
 * phone, a laptop and any extra devices, then opens the main screen as after a fresh sign-in.
 * openDeviceRow reaches a device's action panel by opening the drawer and tapping the row's photo.
 * Screens started for a result get their replies from the test, which builds the started activity
 * from the captured intent and passes its result back with receiveResult. The settings test also
 * toggles switches, edits the full name and rebuilds the screen from saved state.
 */
package com.selmerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerex.android.activities.DeviceRenameActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.activities.PaymentActivity;
import com.selmerex.android.activities.SettingsActivity;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.DeviceItem;
import com.selmerex.android.manager.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DevicesAndSettingsTest extends AppTestBase {
    private static final String MAIL = "ann@example.com";
    /**
     * The server id of the "Laptop" device registered by the latest mainScreenWithTwoDevices call.
     */
    private String laptop;

    /** Signs in, adds a laptop and the other devices named and opens the main screen as a fresh sign-in does. */
    private MainActivityMaterial mainScreenWithTwoDevices(String... others) throws Exception {
        signIn(MAIL);
        laptop = addDevice(MAIL, "Laptop").getString("id");
        for (String other : others) {
            addDevice(MAIL, other);
        }
        // The flag is static, so it is set to false explicitly before the screen is built rather
        // than left at an earlier value.
        MainActivityMaterial.isRecievedNewClipFromGCM = false;
        MainActivityMaterial main = Robolectric.buildActivity(MainActivityMaterial.class,
                new Intent(app, MainActivityMaterial.class).putExtra(SelmeRexConstant.isLogin, true)).setup().get();
        // The drawer holds 3 rows plus one for each extra device: 3 with none, and 4 with
        // "Tablet".
        waitUntil("the drawer", () -> main.drawerAdapter.getItemCount() == 3 + others.length);
        return main;
    }

    /** The drawer row of the device, with its panel opened by a tap on the photo. */
    private View openDeviceRow(MainActivityMaterial main, String deviceId) {
        // The drawer opens without animation, and idling the looper lets the RecyclerView lay out
        // its rows so that findViewHolderForAdapterPosition returns a holder.
        main.dwlDrawerLayout.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rcvDevices);
        for (int i = 0; i < main.drawerAdapter.getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows are matched by the adapter's device id rather than by position, so the right
            // row is still found after another row has been removed.
            if (main.drawerAdapter.lstDeviceItems.get(i).get_deviceId().equals(deviceId)) {
                // Tapping the photo must open the row's llDeviceManager panel before the caller
                // taps one of its actions.
                row.findViewById(R.id.devicePhoto).performClick();
                assertTrue(row.findViewById(R.id.llDeviceManager).isShown());
                return row;
            }
        }
        throw new AssertionError("no row for device " + deviceId);
    }

    /**
     * Returns null when no local device has the id, which is how the deletion test checks that the
     * row is gone.
     */
    private static String nameOf(DatabaseHandler db, String deviceId) {
        for (DeviceItem d : db.getDeviceItems()) {
            if (d.get_deviceId().equals(deviceId)) return d.getDeviceName();
        }
        return null;
    }

    @Test
    public void renamingADeviceChangesItOnTheServerAndInTheDrawer() throws Exception {
        MainActivityMaterial main = mainScreenWithTwoDevices();
        openDeviceRow(main, laptop).findViewById(R.id.txtDeviceRename).performClick();
        // The rename action starts DeviceRenameActivity for a result with the device id as
        // "deviceId", and the test builds that activity from the captured intent.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DeviceRenameActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(laptop, request.getStringExtra("deviceId"));

        DeviceRenameActivity rename = Robolectric.buildActivity(DeviceRenameActivity.class, request).setup().get();
        EditText name = rename.findViewById(R.id.edtDeviceName);
        assertEquals("Laptop", name.getText().toString());
        name.setText("Office PC");
        rename.findViewById(R.id.btnSave).performClick();
        // Saving sends the new name to the server in the background; the screen finishing marks
        // that the request is done.
        waitUntil("the rename", rename::isFinishing);
        assertEquals("Office PC", server.deviceName(Long.parseLong(laptop)));
        assertEquals("Office PC", nameOf(new DatabaseHandler(app), laptop));
        assertEquals(Activity.RESULT_OK, shadowOf(rename).getResultCode());
        Intent result = shadowOf(rename).getResultIntent();
        assertTrue(result.getBooleanExtra("isDeviceRenamed", false));

        // The result is handed back to the main screen and the looper idled, after which the
        // drawer row must show the new name.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = openDeviceRow(main, laptop).findViewById(R.id.deviceName);
        assertEquals("Office PC", shown.getText().toString());
    }

    @Test
    public void deletingAnotherDeviceAfterConfirmRemovesIt() throws Exception {
        MainActivityMaterial main = mainScreenWithTwoDevices("Tablet");
        // The device at adapter position 3, the last of the four rows in this setup, is read
        // before the deletion.
        String tablet = main.drawerAdapter.lstDeviceItems.get(3).get_deviceId();
        openDeviceRow(main, laptop).findViewById(R.id.txtDeviceDelete).performClick();
        // Deletion happens only after the positive button of the confirm dialog is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the deletion", () -> app.getString(R.string.tstDeviceDeleted).equals(ShadowToast.getTextOfLatestToast()));
        // The server goes from 3 devices to 2, and the drawer from 4 rows to 3.
        assertEquals(2, server.deviceCount());
        assertNull(server.deviceName(Long.parseLong(laptop)));
        assertNull(nameOf(new DatabaseHandler(app), laptop));
        assertEquals(3, main.drawerAdapter.getItemCount());

        // The row below moved up: its actions act on its own device.
        openDeviceRow(main, tablet).findViewById(R.id.txtDeviceRename).performClick();
        assertEquals(tablet, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("deviceId"));
    }

    @Test
    public void theCurrentDeviceCannotBeDeleted() throws Exception {
        MainActivityMaterial main = mainScreenWithTwoDevices();
        String current = new SessionManager(app).getDeviceId();
        // The current device comes from the session and is refused with a toast, so the server and
        // the local database keep both devices.
        openDeviceRow(main, current).findViewById(R.id.txtDeviceDelete).performClick();
        assertEquals(app.getString(R.string.tstDeviceNotAllowedDeleteCurrent), ShadowToast.getTextOfLatestToast());
        assertFalse("no confirm dialog", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, server.deviceCount());
        assertEquals("Phone", nameOf(new DatabaseHandler(app), current));
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(PreferenceFragment settings, String key) {
        // A preference is tapped through the list's item click at the position whose adapter item
        // is that same preference object, as a user's tap would be.
        ListView list = settings.getView().findViewById(android.R.id.list);
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void settingsShowTheAccountAndChangeTheSession() throws Exception {
        JSONObject device = signIn(MAIL);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fmlSettingsPreference);
        assertEquals("Ann Lee", settings.findPreference("prFullName").getSummary().toString());
        assertEquals(MAIL, settings.findPreference("prEmail").getSummary().toString());
        assertEquals(device.getString("id"), settings.findPreference("prDevice").getSummary().toString());
        assertEquals("1.0", settings.findPreference("prSoftversion").getSummary().toString());

        SessionManager session = new SessionManager(app);
        tap(settings, "swpAutoReplace");
        tap(settings, "swpAutoSend");
        tap(settings, "swpAutoCall");
        // Each tap toggles its switch once, so these values show that signIn's session had auto
        // replace and auto send on and auto call off.
        assertFalse(session.getAutoReplace());
        assertFalse(session.getAutoSend());
        assertTrue(session.getAutoCall());

        tap(settings, "prFullName");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The full-name row starts the same DeviceRenameActivity with comeFrom 0, and that screen
        // then edits the user's full name.
        assertEquals(0, request.getIntExtra("comeFrom", -1));
        DeviceRenameActivity edit = Robolectric.buildActivity(DeviceRenameActivity.class, request).setup().get();
        EditText name = edit.findViewById(R.id.edtDeviceName);
        assertEquals("Ann Lee", name.getText().toString());
        // The padded input must be stored trimmed, both on the server and in the session.
        name.setText(" Ann Smith ");
        edit.findViewById(R.id.btnSave).performClick();
        waitUntil("the new name", edit::isFinishing);
        assertEquals("Ann Smith", server.userFullName(session.getUserId()));
        assertEquals("Ann Smith", session.getUserFullName());
        // Passing the edit screen's result back must refresh the full-name summary.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Ann Smith", settings.findPreference("prFullName").getSummary().toString());

        // The process is brought back with the screen's saved state and no static fields.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        ReflectionHelpers.setStaticField(SettingsActivity.class, "context", null);
        // The restored screen gets only the saved bundle, so its full-name summary must come from
        // stored data and not from the cleared static field.
        SettingsActivity restored = Robolectric.buildActivity(SettingsActivity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Smith", ((PreferenceFragment) restored.getFragmentManager().findFragmentById(R.id.fmlSettingsPreference))
                .findPreference("prFullName").getSummary().toString());
    }

    @Test
    public void paymentPageLoadsTheLinkedUrl() {
        // The page URL is the stub server's base with "v1/" replaced by "pay".
        String url = server.url().replace("v1/", "pay");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(app, PaymentActivity.class).putExtra("paymentUrl", "Please pay: link " + url)).setup().get();
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.wbvPayment)).getLastLoadedUrl());
    }
}
