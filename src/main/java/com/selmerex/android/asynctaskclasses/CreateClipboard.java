/*
 * Saves a new text clip locally, posts it to the server's text_clipboards endpoint, then updates
 * the local row with the id and device id the server returns. doInBackground stores the clip and
 * sends the request off the UI thread. onPostExecute parses the reply and reports either the clip
 * or the exception through IResultCreateClipboard. A progress dialog appears only when the task is
 * built with an activity and the flag is set.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CreateClipboard extends AsyncTask<String, String, String> {
    private ProgressDialog pDialog;
    private boolean isShowingDialog = false;
    /**
     * Local row id returned by addClipItem, so onPostExecute can update that same row.
     */
    private String clipID = "-1";
    private String receivedText = "";
    private String defaultDeviceId = "-1";
    private Context context = null;
    private DatabaseHandler databaseHandler = null;
    private ClipItem clipItem = null;
    private SessionManager sessionManager = null;
    /**
     * Set this before execute; when it is null, results and errors are dropped.
     */
    public IResultCreateClipboard resultCreateClipboard = null;
    private Activity activity;
    private Exception error = null;

    /**
     * Builds a task with no dialog: activity stays null, so neither onPreExecute nor onPostExecute
     * touches pDialog.
     */
    public CreateClipboard(Context _context) {
        super();
        isShowingDialog = false;
        databaseHandler = new DatabaseHandler(_context);
        sessionManager = new SessionManager(_context);
    }

    public CreateClipboard(boolean _isShowingDialog, Activity _activity) {
        super();
        isShowingDialog = _isShowingDialog;
        activity = _activity;
        databaseHandler = new DatabaseHandler(_activity);
        sessionManager = new SessionManager(_activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (isShowingDialog && activity != null) {
            pDialog = new ProgressDialog(activity);
            pDialog.setMessage("Creating clipboard...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... args) {
        String content = "";
        try {
            // args[0] is the clip text. Any failure in this block leaves content as "" and is kept
            // for onPostExecute.
            receivedText = args[0];

            // The stored device id must be numeric, because Integer.parseInt reads it below;
            // otherwise the task ends with that exception.
            defaultDeviceId = sessionManager.getDeviceId();

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The server id stays "-1" until the reply arrives, and the creation time is local
            // time to the minute.
            clipItem = new ClipItem("-1", Integer.parseInt(defaultDeviceId), "TextClipboard", "", df.format(new Date()), "", receivedText, "", 1, 0);
            clipID = String.valueOf(databaseHandler.addClipItem(clipItem, defaultDeviceId));

            JSONObject object = new JSONObject();
            JSONObject textClipboardObject = new JSONObject();

            textClipboardObject.put("text", receivedText);
            // Body sent: {"text_clipboard":{"text":<clip text>}}, encoded as UTF-8.
            object.put("text_clipboard", textClipboardObject);

            StringEntity entity = new StringEntity(object.toString(), "UTF-8");

            UserFunctions userFunction = new UserFunctions();

            // Sent with the session token; the reply body becomes this method's result.
            content = userFunction.postToUrl(ApiParams.getUrl() + "text_clipboards", sessionManager.getToken(), entity);
        } catch (Exception e) {
            error = e;
        }

        return content;
    }

    @Override
    protected void onPostExecute(String content) {
        try {
            // A failure before the reply goes to the exception branch with its own cause. An
            // empty response fails JSON parsing and goes there too, instead of the clip.
            if (error != null) throw error;
            // A null reply skips the update, but the clip is still reported as created.
            if (content != null) {
                JSONObject jsonObject = new JSONObject(content);
                String device_id = jsonObject.getString("device_id");
                String ItemId = jsonObject.getString("id");
                clipItem.setItemId(ItemId);
                clipItem.set_device_id(Integer.parseInt(device_id));
                clipItem.setIsReceived(1);
                clipItem.setIsSent(1);
                // Writes the server id and device id back onto the row saved in doInBackground and
                // marks it received and sent.
                databaseHandler.updateClipItem(clipItem, clipID);
            }

            if (resultCreateClipboard != null)
                resultCreateClipboard.processFinish(clipItem);

            if (isShowingDialog && activity != null) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        } catch (final Exception ex) {
            // If the post failed, the row saved in doInBackground is not updated, and only the
            // exception reaches the caller.
            if (isShowingDialog && activity != null) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
            if (resultCreateClipboard != null)
                resultCreateClipboard.processFinish(ex);
        }
    }

    public interface IResultCreateClipboard {
        void processFinish(ClipItem clipItem);

        void processFinish(Exception ex);
    }
}
