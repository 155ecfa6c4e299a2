/*
 * Checks three rules without the test server: how ClipItem derives its ClipType from text and
 * content type, when DatabaseHandler.addClipItem updates an existing row instead of inserting, and
 * that createLoginSession stores the flags and interval it is passed. It runs under Robolectric
 * directly, not through AppTestBase, and takes the application from RuntimeEnvironment for the
 * database and the session.
 */
package com.selmerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.ClipItem.ClipType;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.manager.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a clip for device 7 with a fixed date; only the item id, type, content type, text and
     * sent flag vary.
     */
    private static ClipItem clip(String itemId, String type, String contentType, String text, int isSent) {
        return new ClipItem(itemId, 7, type, contentType, "2026-12-17 10:00", "", text, "", 1, isSent);
    }

    /**
     * Each type check uses a fresh, unstored clip, so no database state affects the result.
     */
    private static ClipType typeOf(String type, String contentType, String text) {
        return clip("1", type, contentType, text, 1).getClipType();
    }

    @Test
    public void clipTypeComesFromTheTextFirstThenTheContentType() {
        // Text clips are typed by what the text looks like: web address, phone number, email, or
        // plain TEXT otherwise.
        assertEquals(ClipType.URL, typeOf("TextClipboard", "text/plain", "www.example.com"));
        assertEquals(ClipType.URL, typeOf("TextClipboard", "text/plain", "https://a.example/b"));
        assertEquals(ClipType.MOBPHONE, typeOf("TextClipboard", "text/plain", "+994 50 123 45 67"));
        assertEquals(ClipType.EMAIL, typeOf("TextClipboard", "text/plain", "ann@example.com"));
        assertEquals(ClipType.TEXT, typeOf("TextClipboard", "text/plain", "hello world"));
        // File clips are typed by content type instead; an empty content type gives NONE.
        assertEquals(ClipType.IMAGE, typeOf("ImageClipboard", "image/png", "photo.png"));
        assertEquals(ClipType.VIDEO, typeOf("ImageClipboard", "video/mp4", "clip.mp4"));
        assertEquals(ClipType.TEXT_PLAIN, typeOf("ImageClipboard", "text/plain", "notes.txt"));
        assertEquals(ClipType.OTHER_FILE_FORMAT, typeOf("ImageClipboard", "application/pdf", "report.pdf"));
        assertEquals(ClipType.NONE, typeOf("ImageClipboard", "", "unknown"));
    }

    @Test
    public void aSentClipIsUpdatedInPlaceOnlyWhenADeviceIsGiven() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        ClipItem sent = clip("42", "TextClipboard", "text/plain", "first", 1);
        // Inserts the clip and returns the new local row id; device 7 matches the clip's device.
        long localId = db.addClipItem(sent, "7");

        sent.setText("second");
        // Adding the same sent clip again with a device returns -1 and updates the existing row in
        // place, so the local row now reads second.
        assertEquals(-1, db.addClipItem(sent, "7"));
        assertEquals("second", db.getClipItem((int) localId, true).getText());

        sent.setText("third");
        // Without a device the add also returns -1 but changes nothing: the row read by server id
        // 42 still says second.
        assertEquals(-1, db.addClipItem(sent, null));
        assertEquals("second", db.getClipItem(42, false).getText());

        // A clip not yet sent is always inserted
        db.addClipItem(clip("42", "TextClipboard", "text/plain", "draft", 0), "7");
        // Two rows remain: the updated sent clip and the unsent draft that shares its server id.
        assertEquals(2, db.getClipHistory("").size());
    }

    @Test
    public void aNewSessionKeepsTheSettingsItIsGiven() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The last four booleans and 5000 are the values expected back from the getters below.
        session.createLoginSession("key", false, "", "7", "Phone", "android", "imei", "mobile", true, "ann@example.com",
                "Ann Lee", "1", false, false, false, true, 5000);
        assertFalse(session.getAutoStart());
        assertFalse(session.getAutoReplace());
        assertFalse(session.getAutoSend());
        assertTrue(session.getAutoCall());
        assertEquals(5000, session.getAutoReplaceInterval());
    }
}
