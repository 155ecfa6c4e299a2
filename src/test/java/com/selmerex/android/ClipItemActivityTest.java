/*
 * Drives ClipItemActivity under Robolectric against the stub server that AppTestBase starts for
 * each test. Each test signs in and makes a clip in one of two ways: it posts text and stores the
 * row in the local database, or it uploads a file through LoadingService and rebuilds the clip
 * from the server's newest entry the way a push bundle would. It then opens the screen with that
 * clip as the "ClipItem" extra. The tests cover search highlighting, copying, deleting (both
 * accepted and refused), and downloading and previewing image, plain-text and video files, waiting
 * on background work with waitUntil.
 */
package com.selmerex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.VideoView;

import com.selmerex.android.activities.ClipItemActivity;
import com.selmerex.android.asynctaskclasses.SignOutUser;
import com.selmerex.android.backgroundservices.LoadingService;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.touchimageview.TouchImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;

public class ClipItemActivityTest extends AppTestBase {

    /**
     * setup takes the activity through create, start and resume, so the returned screen has
     * already read the clip extra and laid out its views.
     */
    private ClipItemActivity open(ClipItem clip) {
        return Robolectric.buildActivity(ClipItemActivity.class, new Intent(app, ClipItemActivity.class).putExtra("ClipItem", clip))
                .setup().get();
    }

    /** Stores the server's text clip locally as the fresh sign-in does and returns the stored row. */
    private ClipItem storedTextClip(String token, String text) throws Exception {
        JSONObject c = postClip(token, text);
        DatabaseHandler db = new DatabaseHandler(app);
        // The row is filled from the fields of the server's reply, so the local clip carries the
        // server's id and can be deleted there later.
        db.addClipItem(new ClipItem(c.getString("id"), c.getInt("device_id"), c.getString("type"), c.getString("content_type"),
                c.getString("created_at"), c.getString("url"), c.getString("text"), "", 1, 1), null);
        // The row is read back from the database with an empty filter, so the screen receives what
        // was actually stored; in these tests it is the only stored clip.
        return db.getClipHistory("").get(0);
    }

    /** Uploads the file with the app's LoadingService, then builds the clip from the server's list as a push does. */
    private ClipItem uploadedClip(String token, File file) throws Exception {
        // The service receives the file's path in the "location" array and uploads in the
        // background, so the next line polls the server until a file with that name arrives.
        Robolectric.buildService(LoadingService.class, new Intent().putExtra("location", new String[]{file.getPath()}))
                .create().startCommand(0, 1);
        waitUntil("the upload", () -> server.fileNames().contains(file.getName()));
        // limit=1 fetches only the newest clip for this token, which is the upload just made
        // because nothing else is posted in between.
        JSONObject json = new JSONArray(new UserFunctions().getFromUrl(server.url() + "clipboards?limit=1", token, app)).getJSONObject(0);
        Bundle push = new Bundle();
        push.putString("success", "true");
        // Every JSON field is copied as a string next to success "true", so getClipItemFromBundle
        // parses it the same way it parses a pushed message.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            push.putString(key, json.getString(key));
        }
        return ClipItem.getClipItemFromBundle(push);
    }

    @Test
    public void textClipIsShownSearchedCopiedAndDeleted() throws Exception {
        String token = signIn("ann@example.com").getString("auth_key");
        ClipItemActivity activity = open(storedTextClip(token, "Hello World"));
        TextView text = activity.findViewById(R.id.txtClipItemLongText);
        assertEquals("Hello World", text.getText().toString());

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("wor", false);
        Spanned shown = (Spanned) text.getText();
        BackgroundColorSpan[] spans = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        BackgroundColorSpan mark = spans[spans.length - 1]; // the last one laid is the one drawn
        assertEquals(app.getResources().getColor(R.color.SelmeRexBarColor), mark.getBackgroundColor());
        // The mark keeps the text's own case: the query "wor" highlights "Wor" in "Hello World".
        assertEquals("Wor", shown.subSequence(shown.getSpanStart(mark), shown.getSpanEnd(mark)).toString());
        // A new query replaces the earlier mark instead of adding to it.
        ((SearchView) search.getActionView()).setQuery("hel", false);
        Spanned again = (Spanned) text.getText();
        // Only spans with the mark's colour are counted, so other background spans on the text do
        // not matter; exactly one shows that the "wor" mark was removed.
        assertEquals(1, Arrays.stream(again.getSpans(0, again.length(), BackgroundColorSpan.class))
                .filter(s -> s.getBackgroundColor() == mark.getBackgroundColor()).count());

        activity.findViewById(R.id.btnCopyClipItem).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello World", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.strSuccessfulyCopied), ShadowToast.getTextOfLatestToast());

        // The delete request runs in the background and the screen finishes only after it
        // succeeds; then the server, the database and the result intent all reflect the deletion.
        activity.findViewById(R.id.btnDeleteClipItem).performClick();
        waitUntil("the screen to close", activity::isFinishing);
        assertEquals(0, server.clipCount());
        assertTrue(new DatabaseHandler(app).getClipHistory("").isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isDeletingClipItem", false));
    }

    @Test
    public void missingFilesAreDownloadedAndPreviewed() throws Exception {
        String token = signIn("ann@example.com").getString("auth_key");
        File dir = Files.createTempDirectory("upload").toFile();
        File png = new File(dir, "pic.png");
        // A real 3×2 PNG is written so that the decoded preview's size can be checked against
        // known numbers.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        ClipItem image = uploadedClip(token, png);
        File target = new File(Environment.getExternalStorageDirectory(), "SelmeRex/Image/pic.png");
        // The clip's storage path is the uploaded file's name under the "SelmeRex/Image" folder of
        // external storage, and nothing has been written there yet.
        assertEquals(target.getAbsolutePath(), new File(image.getFileStorage()).getAbsolutePath());

        // Without storage permission the screen asks first and downloads once it is granted
        ClipItemActivity activity = open(image);
        // With no storage permission, opening the screen must request WRITE_EXTERNAL_STORAGE and
        // must not download the file.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(target.exists());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission to the shadow does not resume the download by itself, so the
        // test calls onRequestPermissionsResult with the screen's request code, as the system
        // would.
        activity.onRequestPermissionsResult(SelmeRexConstant.requestCodeGrantPermissionToDownloadFile,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        TouchImageView view = activity.findViewById(R.id.imgClipItemImage);
        // The preview counts as loaded once the TouchImageView holds a BitmapDrawable; the saved
        // file must match the uploaded bytes, and the bitmap must keep the 3×2 size.
        waitUntil("the image", () -> view.getDrawable() instanceof BitmapDrawable);
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(target.toPath()));
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertTrue(view.isShown());

        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "line one\nline two".getBytes(StandardCharsets.UTF_8));
        ClipItem textFile = uploadedClip(token, notes);
        // A ".txt" upload comes back from the server list as a TEXT_PLAIN clip, which the screen
        // shows as text.
        assertEquals(ClipItem.ClipType.TEXT_PLAIN, textFile.getClipType());
        TextView text = open(textFile).findViewById(R.id.txtClipItemLongText);
        // The expected text ends with a newline after every line, including "line two", even
        // though the file has none.
        waitUntil("the file's text", () -> text.getText().toString().equals("line one\nline two\n"));
        assertTrue(text.isShown());

        // A video that cannot be played never prepares; its error closes the loading dialog.
        ClipItem video = new ClipItem("9", 7, "ImageClipboard", "video/mp4", "2026-12-17 10:00", "", "clip.mp4",
                new File(dir, "clip.mp4").getPath(), 1, 1);
        // The clip points at a file that was never written, and the loading dialog must already be
        // showing when the screen opens.
        VideoView player = open(video).findViewById(R.id.vvwClipItemVideo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The error listener that the screen registered is called the way the player would call
        // it, and it must dismiss the dialog.
        shadowOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteRefusedByTheServerKeepsTheClip() throws Exception {
        String token = signIn("ann@example.com").getString("auth_key");
        ClipItem clip = storedTextClip(token, "Hello World");
        // Signing the device out on the server and waiting for the task with get makes the token
        // invalid before the screen opens, so the delete request is refused.
        new SignOutUser(app).execute(token).get();
        ClipItemActivity activity = open(clip);
        activity.findViewById(R.id.btnDeleteClipItem).performClick();
        waitUntil("the refusal", () -> app.getString(R.string.strDeleteNotSuccessfuly).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the screen stays open and both the server's copy and the local copy
        // remain.
        assertFalse(activity.isFinishing());
        assertEquals(1, server.clipCount());
        assertEquals(1, new DatabaseHandler(app).getClipHistory("").size());
    }
}
