/*
 * Tests the push path and the clipboard monitor end to end. Each push test signs in beside a
 * second registered device and builds a GCM receive broadcast from a JSON object. It checks that
 * the broadcast receiver hands the broadcast on to GcmIntentService, runs that service, and
 * asserts on notifications, the local clip database, the system clipboard and the session's
 * storage counters. The monitor tests start ClipboardMonitorService, change the primary clip and
 * wait for the test server to record the text. The fields me and pc are set by signInBesideAPc and
 * must be filled before anything reads their auth keys or ids; signIn, addDevice, postClip,
 * waitUntil, app and server are inherited from AppTestBase.
 */
package com.selmerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.selmerex.android.activities.ClipItemActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.backgroundservices.ClipboardMonitorService;
import com.selmerex.android.backgroundservices.GcmIntentService;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.manager.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;

public class PushAndMonitorTest extends AppTestBase {

    /**
     * Server reply for the phone's own sign-in; its auth_key posts a clip as this device, and the
     * push for that clip must then be ignored.
     */
    private JSONObject me;
    /**
     * Server record of the second device; its id goes into the local device list and its auth_key
     * posts clips that arrive as pushes from elsewhere.
     */
    private JSONObject pc;

    /** Signs in on this phone and registers another device of the user, known to the local DB. */
    private void signInBesideAPc() throws Exception {
        me = signIn("ann@example.com");
        pc = addDevice("ann@example.com", "Office PC");
        // Uses the id from the server reply, so the local device row and the server's device share
        // one id.
        new DatabaseHandler(app).StoreDevicesList(pc.getString("id"), "Office PC", "windows", "pc");
        // Sets this static flag to false before each push test rather than relying on whatever
        // value it held before.
        MainActivityMaterial.isPausing = false;
    }

    /** Sends the push broadcast and returns the intent GcmBroadcastReceiver hands to GcmIntentService. */
    private Intent push(JSONObject extras) throws Exception {
        // The action of a GCM receive broadcast; JSONObject.getString coerces every value to text,
        // so numbers such as usedStorage travel as string extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            push.putExtra(key, extras.getString(key));
        }
        app.sendBroadcast(push);
        // Runs the main looper so the receiver's onReceive executes before the started-service
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The test builds the service itself from the intent the receiver started, so the same
        // extras reach onStartCommand.
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handedOn.getComponent().getClassName());
        return handedOn;
    }

    private static JSONObject added(JSONObject clip) throws Exception {
        // Copies the reply through toString so the caller's object is left unchanged, then adds
        // the two fields of an add push: action add and success true.
        return new JSONObject(clip.toString()).put("action", "add").put("success", "true");
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private Notification waitForNotification(String title) {
        NotificationManager manager = notifications();
        // Polls for a notification with the given title, because the service may post it after
        // startCommand has returned.
        waitUntil(title, () -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> title.equals(title(n))));
        // Returns the first notification, not necessarily the matching one; callers rely on only
        // one being posted.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text null instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushedTextIsStoredCopiedAndNotified() throws Exception {
        signInBesideAPc();
        JSONObject clip = postClip(pc.getString("auth_key"), "hello from the pc");
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(GcmIntentService.class, push(added(clip))).create().startCommand(0, 1);

        Notification notification = waitForNotification("Incoming text: hello from the pc");
        assertEquals("Office PC", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The first action opens ClipItemActivity and the second shares the clip text through
        // EXTRA_TEXT.
        assertEquals(app.getString(R.string.strView), notification.actions[0].title.toString());
        assertEquals(ClipItemActivity.class.getName(),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.strShare), notification.actions[1].title.toString());
        assertEquals("hello from the pc", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getStringExtra(Intent.EXTRA_TEXT));

        // An empty filter returns every row; the pushed clip must keep the server's id as its item
        // id.
        ClipItem stored = new DatabaseHandler(app).getClipHistory("").get(0);
        assertEquals(clip.getString("id"), stored.getItemId());
        assertEquals("hello from the pc", stored.getText());
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("hello from the pc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void ownPushIsIgnoredWhileDeleteAndPaymentApply() throws Exception {
        signInBesideAPc();
        SessionManager session = new SessionManager(app);
        // Marks the device as unpaid, so the later payment push can be seen turning it active
        // again.
        session.setDeviceIsActive(false);
        DatabaseHandler db = new DatabaseHandler(app);
        JSONObject theirs = postClip(pc.getString("auth_key"), "typed there");
        // Stores the PC's clip locally under its server id so the delete push has a row to remove;
        // the last argument is the sent flag, as RulesTest's clip helper shows.
        db.addClipItem(new ClipItem(theirs.getString("id"), pc.getInt("id"), "TextClipboard", "", "2026-01-01 10:00", "", "typed there", "", 1, 1), null);

        // One service handles the pushes in order, as the system would queue them.
        Intent own = push(added(postClip(me.getString("auth_key"), "typed here")));
        // The latest wake lock right after the own push was broadcast; it is checked at the end to
        // have been released although the push was ignored.
        PowerManager.WakeLock ownWakeLock = ShadowPowerManager.getLatestWakeLock();
        // The same service instance then receives the delete and payment pushes with start ids 2
        // and 3.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, own).create().startCommand(0, 1).get();
        // The delete push also carries storage totals as text; usedStorage 10 is expected to land
        // in the session.
        service.onStartCommand(push(new JSONObject().put("action", "delete").put("deleted_id", theirs.getString("id"))
                .put("totalStorage", "1000").put("usedStorage", "10")), 0, 2);
        service.onStartCommand(push(new JSONObject().put("action", "payment")), 0, 3);

        // The payment broadcast is the last effect awaited; the checks below assume the two
        // earlier pushes, handled in order, are finished by then.
        waitUntil("the payment broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> SelmeRexConstant.paymentFromPush.equals(i.getAction())));
        assertTrue(session.getDeviceIsActive());
        assertFalse("the ignored push released its wake lock", ownWakeLock.isHeld());
        // An empty history shows both that the own clip was not inserted and that the PC's clip
        // was deleted.
        assertTrue("own push not stored, theirs deleted", db.getClipHistory("").isEmpty());
        assertEquals(10, session.getUsedStorage());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void pushedFileIsDownloadedThenNotified() throws Exception {
        signInBesideAPc();
        // Granted so the downloaded file can be written under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSONObject file = upload(pc.getString("auth_key"), "notes.txt", "file body");
        // Turns the upload reply into a file push; usedStorage 9 is expected in the session
        // afterwards.
        JSONObject extras = added(file).put("type", "ImageClipboard").put("created_at", "2026-01-01 10:00:00")
                .put("url", "").put("totalStorage", "1000").put("usedStorage", "9");
        Robolectric.buildService(GcmIntentService.class, push(extras)).create().startCommand(0, 1);

        waitForNotification("Incoming text file: notes.txt");
        // The download is expected under external storage in SelmeRex/Image, keeping the uploaded
        // name.
        File saved = new File(Environment.getExternalStorageDirectory(), "SelmeRex/Image/notes.txt");
        assertEquals("file body", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals(9, new SessionManager(app).getUsedStorage());
    }

    @Test
    public void textCopiedOnThePhoneBecomesAClip() throws Exception {
        signIn("ann@example.com");
        // Only create is called, so the clipboard listener must be active after onCreate alone.
        Robolectric.buildService(ClipboardMonitorService.class).create();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("x", "hello"));
        // server.clipTexts lists the clip texts the test server has received.
        waitUntil("the clip on the server", () -> server.clipTexts().contains("hello"));
    }

    @Test
    public void appOwnCopiesAndAutoSendOffAreNotSent() throws Exception {
        signIn("ann@example.com");
        SessionManager session = new SessionManager(app);
        Robolectric.buildService(ClipboardMonitorService.class).create();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // A clip labelled with the app's own description label counts as the app's copy and must
        // not be sent.
        clipboard.setPrimaryClip(ClipData.newPlainText(SelmeRexConstant.clipDataDescriptionLabel, "copied by the app"));
        session.setAutoSend(false);
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "auto-send off"));
        session.setAutoSend(true);
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "sent"));
        // Clips are sent one after another, so any earlier one would be on the server first.
        waitUntil("the last copy", () -> server.clipTexts().contains("sent"));
        // Exactly one text on the server shows both earlier copies were skipped.
        assertEquals(Collections.singletonList("sent"), server.clipTexts());
    }

    /** Uploads a file from another device as its own client would; returns the server's reply. */
    private JSONObject upload(String token, String name, String content) throws Exception {
        // Posts to the test server's upload endpoint directly, as another device's client would,
        // without going through the app.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "image_clipboards/upload").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Token token=" + token);
        // This boundary must match the markers written in the body below, or the server cannot
        // split out the file part.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--b0undary--\r\n").getBytes("UTF-8"));
        }
        // The reply is a JSON array; its first element describes the uploaded file.
        return new JSONArray(new String(connection.getInputStream().readAllBytes(), "UTF-8")).getJSONObject(0);
    }
}
