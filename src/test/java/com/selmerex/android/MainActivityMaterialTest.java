/*
 * Robolectric tests of the main clip list screen: the server fetch on a fresh sign-in, local reads
 * on later starts, device and search filters, the overflow bottom sheet's actions, adding a text
 * clip, sign-out, and fetching after a push. The rows helper reads the list by creating and
 * binding each row through the adapter. It returns clip names, with date dividers prefixed by "--
 * ", so whole lists can be compared to expected lists. assertRows polls until the rows match and
 * reports the actual rows if they never do. Static flags on the activity persist between tests in
 * one JVM, so they are reset before each test.
 */
package com.selmerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selmerex.android.activities.ClipItemActivity;
import com.selmerex.android.activities.LoginActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.activities.UploadTextClipActivity;
import com.selmerex.android.backgroundservices.ClipboardMonitorService;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivityMaterialTest extends AppTestBase {
    /**
     * These are the divider texts for the two days that storeLocalClips uses, formatted as
     * divider() formats them; for example "2024-03-06" gives "06   March   2024".
     */
    private static final String MAR6 = "-- 06   March   2024", MAR5 = "-- 05   March   2024";

    @Before
    public void resetStatics() {
        // These static flags would otherwise carry state from an earlier test into this one.
        MainActivityMaterial.isPausing = false;
        MainActivityMaterial.isRecievedNewClipFromGCM = false;
        MainActivityMaterial.isSharedToSelmerex = false;
    }

    private ActivityController<MainActivityMaterial> start(boolean freshSignIn) {
        // A true isLogin makes the screen fetch devices and clips from the server; false makes it
        // read the local database, as the tests below show.
        Intent intent = new Intent(app, MainActivityMaterial.class).putExtra(SelmeRexConstant.isLogin, freshSignIn);
        return Robolectric.buildActivity(MainActivityMaterial.class, intent).setup();
    }

    /** Creates and binds the row itself, as the list would when laid out. */
    private static View row(RecyclerView list, int position) {
        // Binding the row directly works even when Robolectric has not laid out that position, so
        // rows off screen are read too.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The shown clip rows: clip names, and date dividers as "-- " + their text. */
    private static List<String> rows(Activity main) {
        // Idling the main looper first lets adapter updates that were posted to it land before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.rsvRecyclerView);
        // The null checks make a screen without a list or adapter give an empty list rather than
        // throw.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Displayed child 1 of a row's switcher marks a date divider; child 0 is a clip.
            rows.add(((ViewSwitcher) row.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1
                    ? "-- " + ((TextView) row.findViewById(R.id.txtContentDateDivider)).getText()
                    : ((TextView) row.findViewById(R.id.txtContentName)).getText().toString());
        }
        return rows;
    }

    private static void assertRows(Activity main, String... expected) {
        List<String> want = Arrays.asList(expected);
        // waitUntil signals a timeout with AssertionError; the catch reruns the comparison with
        // assertEquals so the failure shows the expected and actual rows.
        try {
            waitUntil("the rows " + want, () -> rows(main).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, rows(main));
        }
    }

    private static String divider(JSONObject clip) throws Exception {
        // Takes the date part of created_at; for example "2024-03-06 09:00" becomes "2024-03-06",
        // which formats to MAR6.
        return "-- " + LocalDate.parse(clip.getString("created_at").substring(0, 10))
                .format(DateTimeFormatter.ofPattern("dd   MMMM   yyyy", Locale.ENGLISH));
    }

    /**
     * The action is a position in the bottom sheet list; the tests use 0 to open, 1 to copy, 2 to
     * share and 3 to delete.
     */
    private static void tapOverflowThenAction(MainActivityMaterial main, String clipText, int action) {
        RecyclerView list = main.findViewById(R.id.rsvRecyclerView);
        // The row is found by its text, so the text must be shown at the time; a missing text
        // gives -1.
        int position = rows(main).indexOf(clipText);
        row(list, position).findViewById(R.id.imgContentOverflow).performClick();
        // The one-second idle lets the sheet reach the expanded state before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.sheetBehavior.getState());
        // The dimming overlay shows while the sheet is open and must be gone after an action is
        // picked.
        assertEquals(View.VISIBLE, main.fmlClipItemsBlack.getVisibility());
        row(main.findViewById(R.id.rcvBottomSheet), action).performClick();
        assertEquals(View.GONE, main.fmlClipItemsBlack.getVisibility());
    }

    /**
     * The spinner is set by the enum's ordinal, so its entries must follow ClipType's declaration
     * order.
     */
    private void search(MainActivityMaterial main, String query, ClipItem.ClipType type) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        ((Spinner) main.findViewById(R.id.spnClipType)).setSelection(type.ordinal());
    }

    /** Stores two devices and clips on two days in the local database, as an earlier session left them. */
    private void storeLocalClips(String phoneId, String laptopId) {
        DatabaseHandler db = new DatabaseHandler(app);
        db.StoreDevicesList(phoneId, "Phone", "android", "mobile");
        db.StoreDevicesList(laptopId, "Laptop", "android", "pc");
        // There are four clips, two on each day, newest first within each day, so the expected
        // order matches the insertion order.
        String[][] clips = {{phoneId, "2024-03-06 09:00", "Hello world"}, {laptopId, "2024-03-06 08:00", "www.example.com"},
                {laptopId, "2024-03-05 11:00", "say hello"}, {phoneId, "2024-03-05 10:00", "ann@example.com"}};
        for (int i = 0; i < clips.length; i++) {
            // The ids are "90" to "93", and the device id is parsed as an integer, so device ids
            // must be numeric; the tests pass "77" when no laptop exists on the server.
            db.addClipItem(new ClipItem(String.valueOf(90 + i), Integer.parseInt(clips[i][0]), "TextClipboard", "text/plain",
                    clips[i][1], "", clips[i][2], "", 1, 1), null);
        }
    }

    // Job 6: a fresh sign-in fetches the devices and the clips from the server.
    @Test
    public void freshSignInShowsTheServersDevicesAndClips() throws Exception {
        JSONObject phone = signIn("ann@example.com");
        JSONObject laptop = addDevice("ann@example.com", "Laptop");
        postClip(laptop.getString("auth_key"), "from the laptop");
        JSONObject newest = postClip(phone.getString("auth_key"), "from the phone");

        MainActivityMaterial main = start(true).get();
        // Three entries: the "All devices" entry plus the server's two devices.
        waitUntil("the server's devices", () -> main.drawerAdapter.getItemCount() == 3);
        // The all-devices entry carries device id "0".
        assertEquals("0", main.drawerAdapter.lstDeviceItems.get(0).get_deviceId());
        assertEquals(app.getString(R.string.strAllDevices), main.drawerAdapter.lstDeviceItems.get(0).getDeviceName());
        assertEquals(phone.getString("id"), main.drawerAdapter.lstDeviceItems.get(1).get_deviceId());
        assertEquals("Laptop", main.drawerAdapter.lstDeviceItems.get(2).getDeviceName());
        waitUntil("the server's clips", () -> rows(main).containsAll(Arrays.asList("from the phone", "from the laptop")));
        // The newest clip's day heads the list.
        assertEquals(divider(newest), rows(main).get(0));
    }

    // Job 6: a later start shows the local database only; a drawer row shows that device's clips.
    @Test
    public void laterStartReadsTheLocalDatabaseAndTheDrawerFiltersByDevice() throws Exception {
        JSONObject phone = signIn("ann@example.com");
        JSONObject laptop = addDevice("ann@example.com", "Laptop");
        // This clip exists only on the server; a later start must not show it, and the exact row
        // list below proves that.
        postClip(phone.getString("auth_key"), "only on the server");
        storeLocalClips(phone.getString("id"), laptop.getString("id"));

        ActivityController<MainActivityMaterial> controller = start(false);
        MainActivityMaterial main = controller.get();
        assertRows(main, MAR6, "Hello world", "www.example.com", MAR5, "say hello", "ann@example.com");
        assertEquals(3, main.drawerAdapter.getItemCount());

        RecyclerView drawer = main.findViewById(R.id.rcvDevices);
        // Drawer position 2 is the laptop, so only the laptop's clips remain.
        drawer.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.navigation_view).performClick();
        assertRows(main, MAR6, "www.example.com", MAR5, "say hello");
        // Setting the index directly selects the phone without a click and filters the list in the
        // same way.
        main.drawerAdapter.setSelectedIndex(1);
        assertRows(main, MAR6, "Hello world", MAR5, "ann@example.com");

        // A rotation recreates the screen, restoring its clip fragment first.
        controller.recreate();
        // After recreation the list shows every device's clips again rather than the phone filter.
        assertRows(controller.get(), MAR6, "Hello world", "www.example.com", MAR5, "say hello", "ann@example.com");
    }

    // Job 6 search, and its rules: the search box matches text ignoring case, the type spinner
    // narrows further, NONE means any type, and only days with a match keep a divider.
    @Test
    public void filterIgnoresCaseCombinesTypeAndKeepsDividersOfMatchingDaysOnly() throws Exception {
        JSONObject phone = signIn("ann@example.com");
        storeLocalClips(phone.getString("id"), "77");
        MainActivityMaterial main = start(false).get();

        // "HELLO" matches "Hello world" and "say hello" without regard to case; each day keeps its
        // divider because it has one match.
        search(main, "HELLO", ClipItem.ClipType.NONE);
        assertRows(main, MAR6, "Hello world", MAR5, "say hello");
        // No email clip contains "hello", so the list is empty and shows no dividers at all.
        search(main, "hello", ClipItem.ClipType.EMAIL);
        assertRows(main);
        search(main, "", ClipItem.ClipType.EMAIL);
        // Every clip was stored as TextClipboard, so the EMAIL match comes from the clip's text.
        assertRows(main, MAR5, "ann@example.com");
        search(main, "", ClipItem.ClipType.NONE);
        assertRows(main, MAR6, "Hello world", "www.example.com", MAR5, "say hello", "ann@example.com");
    }

    // Job 8: the overflow's bottom sheet copies, shares and deletes the clip.
    @Test
    public void overflowSheetCopiesSharesAndDeletesTheClip() throws Exception {
        JSONObject phone = signIn("ann@example.com");
        postClip(phone.getString("auth_key"), "meet at noon");
        // A fresh sign-in is needed so the server clip is fetched into the list.
        MainActivityMaterial main = start(true).get();
        waitUntil("the clip", () -> rows(main).contains("meet at noon"));

        tapOverflowThenAction(main, "meet at noon", 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("meet at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.strSuccessfulyCopied), ShadowToast.getTextOfLatestToast());

        tapOverflowThenAction(main, "meet at noon", 2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("meet at noon", send.getStringExtra(Intent.EXTRA_TEXT));

        tapOverflowThenAction(main, "meet at noon", 3);
        // The delete must clear both the server and the list.
        waitUntil("the delete", () -> server.clipCount() == 0 && rows(main).isEmpty());
        assertEquals(app.getString(R.string.strDeleteSuccessfuly), ShadowToast.getTextOfLatestToast());
        // getClipHistory("") returns every stored clip, so the local database is empty too.
        assertTrue(new DatabaseHandler(app).getClipHistory("").isEmpty());
    }

    // Rule: "open" picks the viewer by clip type; a clip the server refuses to delete stays.
    @Test
    public void openPicksTheViewerByTypeAndARefusedDeleteKeepsTheClip() throws Exception {
        JSONObject phone = signIn("ann@example.com");
        storeLocalClips(phone.getString("id"), "77");
        new DatabaseHandler(app).addClipItem(new ClipItem("95", phone.getInt("id"), "TextClipboard", "text/plain",
                "2024-03-04 10:00", "", "+994 50 123 45 67", "", 1, 1), null);
        // The file's URL points the test server's files path at a file it does not serve, so
        // downloading it fails.
        new DatabaseHandler(app).addClipItem(new ClipItem("96", phone.getInt("id"), "ImageClipboard", "text/plain", "2024-03-04 09:00",
                server.url().replace("v1/", "files/96/gone.txt"), "gone.txt",
                new File(Environment.getExternalStorageDirectory(), "SelmeRex/Image/gone.txt").getPath(), 1, 1), null);
        // Storage permission is granted so the open action reaches the download rather than
        // stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivityMaterial main = start(false).get();
        ShadowActivity shadow = shadowOf(main);

        tapOverflowThenAction(main, "www.example.com", 0);
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com", view.getDataString());

        tapOverflowThenAction(main, "+994 50 123 45 67", 0);
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // With auto call on, opening the same phone clip places the call instead of opening the
        // dialer.
        new SessionManager(app).setAutoCall(true);
        tapOverflowThenAction(main, "+994 50 123 45 67", 0);
        assertEquals(Intent.ACTION_CALL, shadow.getNextStartedActivity().getAction());

        tapOverflowThenAction(main, "ann@example.com", 0);
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("ann@example.com", mail.getData().getSchemeSpecificPart());

        // Plain text opens the clip detail screen for a result, passing the clip as a serializable
        // extra.
        tapOverflowThenAction(main, "say hello", 0);
        ShadowActivity.IntentForResult detail = shadow.getNextStartedActivityForResult();
        assertEquals(ClipItemActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals("say hello", ((ClipItem) detail.intent.getSerializableExtra("ClipItem")).getText());

        // A file whose download fails opens no viewer.
        shadow.clearNextStartedActivities();
        tapOverflowThenAction(main, "gone.txt", 0);
        // The progress dialog closing marks the end of the failed download.
        waitUntil("the failed download", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadow.getNextStartedActivity());

        // The server has no such clip, so it refuses; the row stays.
        tapOverflowThenAction(main, "say hello", 3);
        waitUntil("the refusal", () -> app.getString(R.string.strDeleteNotSuccessfuly).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rows(main).contains("say hello"));
        // Six rows: the four stored by storeLocalClips plus clips 95 and 96, with none removed.
        assertEquals(6, new DatabaseHandler(app).getClipHistory("").size());
    }

    // Job 9: the fab opens the text form; its clip reaches the server and the list.
    @Test
    public void fabAddsATextClipThatTheListThenShows() throws Exception {
        signIn("ann@example.com");
        MainActivityMaterial main = start(false).get();
        main.fab.performClick();
        ShadowActivity.IntentForResult form = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UploadTextClipActivity.class.getName(), form.intent.getComponent().getClassName());
        assertEquals(SelmeRexConstant.requestCodeAddText, form.requestCode);

        UploadTextClipActivity upload = Robolectric.buildActivity(UploadTextClipActivity.class, form.intent).setup().get();
        upload.findViewById(R.id.btnAddClipText).performClick();
        // The form stays open when its text is empty.
        assertFalse("an empty text is not sent", upload.isFinishing());
        ((EditText) upload.findViewById(R.id.txtAddClipText)).setText("buy milk");
        upload.findViewById(R.id.btnAddClipText).performClick();
        waitUntil("the form to close", upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertEquals(Arrays.asList("buy milk"), server.clipTexts());
        ClipItem stored = new DatabaseHandler(app).getClipHistory("").get(0);
        // The database was empty before, so the first stored row is the uploaded clip, whose id is
        // 1.
        assertEquals("1", stored.getItemId());

        // The form's result is handed back to the main screen as onActivityResult would receive
        // it.
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
        assertTrue(rows(main).contains("buy milk"));
    }

    // Job 17: signing out ends the session on the server and on the phone.
    @Test
    public void signOutEndsTheSessionEverywhere() throws Exception {
        JSONObject phone = signIn("ann@example.com");
        String token = phone.getString("auth_key");
        storeLocalClips(phone.getString("id"), "77");
        MainActivityMaterial main = start(false).get();

        shadowOf(main).clickMenuItem(R.id.action_sign_out);
        // Once sign-out has reached the server, the old token gets a 401 from the devices
        // endpoint.
        waitUntil("the server to forget the token", () -> new UserFunctions().getDevicesFromUrl(server.url() + "devices", token, app).contains("401"));
        DatabaseHandler db = new DatabaseHandler(app);
        assertTrue(db.getClipHistory("").isEmpty());
        assertTrue(db.getDeviceItems().isEmpty());
        SessionManager session = new SessionManager(app);
        assertFalse(session.isLoggedIn());
        assertNull(session.getToken());
        // Sign-out also stops the clipboard monitor service.
        assertEquals(ClipboardMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // Job 19: a push that came while paused is fetched on resume.
    @Test
    public void resumeAfterAPushFetchesTheNewClip() throws Exception {
        JSONObject phone = signIn("ann@example.com");
        JSONObject laptop = addDevice("ann@example.com", "Laptop");
        postClip(phone.getString("auth_key"), "first");
        ActivityController<MainActivityMaterial> controller = start(true);
        MainActivityMaterial main = controller.get();
        waitUntil("the first clip", () -> rows(main).contains("first"));

        // Pausing sets the static isPausing flag.
        controller.pause();
        assertTrue(MainActivityMaterial.isPausing);
        postClip(laptop.getString("auth_key"), "second");
        // Setting this flag stands for a push that arrived while the screen was paused.
        MainActivityMaterial.isRecievedNewClipFromGCM = true;
        controller.resume();
        assertFalse(MainActivityMaterial.isPausing);
        // On resume the screen fetches the pushed clip from the server.
        waitUntil("the pushed clip", () -> rows(main).contains("second"));
        assertEquals(2, new DatabaseHandler(app).getClipHistory("").size());
    }
}
