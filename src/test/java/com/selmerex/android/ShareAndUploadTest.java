/*
 * Tests sharing into the app and uploading files. TransparentActivity receives a share intent and,
 * depending on sign-in, payment state and where a file lives, opens the login screen, forwards
 * text to MainActivityMaterial, or starts LoadingService with file paths in a location extra.
 * LoadingService, started directly with such paths, shows a foreground progress notification with
 * cancel and hide actions, uploads to the test server, writes a local clip row and broadcasts a
 * refresh. The helpers build these intents and services so each test can chain share, upload and
 * cancel steps.
 */
package com.selmerex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.selmerex.android.activities.LoginActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.backgroundservices.LoadingService;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.manager.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

public class ShareAndUploadTest extends AppTestBase {

    /** A file another app would share, on external storage (not in the app's data dir). */
    private File file(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        // Written as UTF-8 so the bytes on the server can be compared as text.
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private LoadingService startUpload(File... files) {
        // Paths go in a String array extra named location, the same form the share test expects
        // TransparentActivity to send.
        Intent intent = new Intent(app, LoadingService.class).putExtra("location",
                Arrays.stream(files).map(File::getPath).toArray(String[]::new));
        // Runs create and onStartCommand with start id 1, then returns the live service so its
        // shadow can be inspected.
        return Robolectric.buildService(LoadingService.class, intent).create().startCommand(0, 1).get();
    }

    private TransparentActivity share(Intent intent) {
        // setup drives the activity through create, start and resume, so any routing done in those
        // steps has happened on return.
        return Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
    }

    private static Intent sharedText(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static Intent sharedFile(File file) {
        // A file share carries a file Uri in EXTRA_STREAM; the image/png type is fixed whatever
        // the file holds.
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    @Test
    public void uploadingAFileSendsItUnderAProgressNotification() throws Exception {
        signIn("ann@example.com");
        // getExternalFilesDir lies outside the app's data directory, so this file passes the
        // location rule checked at the end of the share test.
        LoadingService service = startUpload(file(app.getExternalFilesDir(null), "note.txt", "hello file"));
        // The service uploads in the foreground, so its notification can be read straight after
        // start.
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.ntfUploadTitle), String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(app.getString(R.string.ntfUploadCancel), progress.actions[0].title.toString());
        assertEquals(app.getString(R.string.ntfUploadHide), progress.actions[1].title.toString());

        // The refresh broadcast marks the end of the upload; the server, database and toast are
        // checked after it.
        waitUntil("the refresh broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> SelmeRexConstant.mainActivityClipItemRefresh.equals(i.getAction())));
        assertEquals(Collections.singletonList("note.txt"), server.fileNames());
        ClipItem row = new DatabaseHandler(app).getClipHistory("").get(0);
        // The row must carry a server-given id, not -1.
        assertNotEquals("-1", row.getItemId());
        // Downloads from the row's url to prove the server holds the uploaded bytes.
        assertEquals("hello file", new String(new URL(row.getUrl()).openStream().readAllBytes(), "UTF-8"));
        assertEquals(app.getString(R.string.strUploadedSuccessfuly), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Of several files only the first is uploaded, and only it gets a local row.
        startUpload(file(app.getExternalFilesDir(null), "a.txt", "a"), file(app.getExternalFilesDir(null), "b.txt", "b"));
        // Waits until a.txt is on the server; b.txt is never expected there.
        waitUntil("the upload", () -> server.fileNames().contains("a.txt"));
        DatabaseHandler db = new DatabaseHandler(app);
        // Rows can exist before they are sent, so the wait lasts until every row has its sent flag
        // set.
        waitUntil("the sent rows", () -> db.getClipHistory("").stream().allMatch(c -> c.getIsSent() == 1));
        // Sorted texts: the earlier note.txt plus a.txt, and no row for b.txt.
        assertEquals(Arrays.asList("a.txt", "note.txt"),
                db.getClipHistory("").stream().map(ClipItem::getText).sorted().collect(Collectors.toList()));
    }

    @Test
    public void cancelActionDropsThePendingUpload() throws Exception {
        signIn("ann@example.com");
        LoadingService service = startUpload(file(app.getExternalFilesDir(null), "note.txt", "hello file"));
        DatabaseHandler db = new DatabaseHandler(app);
        // The pending row appears before the upload finishes, so cancelling at this point
        // exercises dropping an unsent row.
        waitUntil("the pending row", () -> db.getClipHistory("").size() == 1);

        // Sends the first notification action, the cancel action, as a tap on it would.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        waitUntil("the cancel toast", () -> ShadowToast.showedToast(app.getString(R.string.strUplaodCancled)));
        // Cancelling removes the pending row and stops the service.
        assertTrue(db.getClipHistory("").isEmpty());
        assertEquals(LoadingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sharedTextBecomesAClipThroughTheMainScreen() throws Exception {
        signIn("ann@example.com");
        // This activity does not send text itself; it hands the text to the main screen as
        // sharedText and finishes.
        TransparentActivity activity = share(sharedText("shared words"));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityMaterial.class.getName(), main.getComponent().getClassName());
        assertEquals("shared words", main.getStringExtra("sharedText"));
        assertTrue(activity.isFinishing());

        // Building the main screen with the forwarded intent is what sends the text to the server.
        Robolectric.buildActivity(MainActivityMaterial.class, main).setup();
        waitUntil("the clip on the server", () -> server.clipTexts().contains("shared words"));
    }

    @Test
    public void shareIsRoutedBySessionPaymentAndFileLocation() throws Exception {
        // With no session, a share opens the login screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(share(sharedText("x"))).getNextStartedActivity().getComponent().getClassName());

        signIn("ann@example.com");
        SessionManager session = new SessionManager(app);
        // An inactive device gets the main screen without the shared text, plus a payment toast.
        session.setDeviceIsActive(false);
        Intent main = shadowOf(share(sharedText("x"))).getNextStartedActivity();
        assertEquals(MainActivityMaterial.class.getName(), main.getComponent().getClassName());
        assertNull(main.getStringExtra("sharedText"));
        assertEquals("Please do payment", ShadowToast.getTextOfLatestToast());

        session.setDeviceIsActive(true);
        // Granted before the file share so the activity may start the upload.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = file(app.getExternalFilesDir(null), "photo.png", "png bytes");
        TransparentActivity activity = share(sharedFile(photo));
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(LoadingService.class.getName(), upload.getComponent().getClassName());
        // The service receives the file's path, not its Uri.
        assertArrayEquals(new String[]{photo.getPath()}, upload.getStringArrayExtra("location"));
        assertTrue(activity.isFinishing());

        // A file of the app's own data directory is refused.
        activity = share(sharedFile(file(new File(app.getApplicationInfo().dataDir), "private.png", "secret")));
        // No service starts for a file in the app's data directory, yet the activity still
        // finishes.
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
