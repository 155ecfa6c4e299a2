/*
 * Fetches up to 25 clipboard entries from the service, replaces the local clipboard table with
 * them and reports the parsed list to a listener. onPreExecute shows a progress dialog that the
 * user cannot cancel. doInBackground makes the authenticated request with the session token.
 * onPostExecute runs on the UI thread, parses the JSON array, clears the stored entries, saves
 * each entry, closes the dialog and calls the list callback. An empty or null response only shows
 * a connection toast and does not call the listener. A parse or storage failure goes to the
 * exception callback instead.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.selmerex.android.R;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;
import com.selmerex.android.utils.StaticMethods;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllClipBoards extends AsyncTask<String, String, String> {
    private Activity activity;
    private ProgressDialog pDialog;
    private SessionManager sessionManager;

    /**
     * Only one callback runs per run: the list on success, or the exception when parsing or
     * storing fails.
     */
    public interface IResultGetClipBoards {
        void processFinish(Exception ex);

        void processFinish(ArrayList<ClipItem> ClipItems);
    }

    public IResultGetClipBoards resultGetClipBoards = null;

    public GetAllClipBoards(Activity _activity) {
        activity = _activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage(activity.getApplicationContext().getString(R.string.strHistoryListProgress));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... args) {
        // The token is read here on the background thread. There is no try block, so a failure in
        // this method does not reach onPostExecute's handler.
        sessionManager = new SessionManager(activity.getApplicationContext());
        UserFunctions userFunction = new UserFunctions();
        return userFunction.getFromUrl(ApiParams.getUrl() + "clipboards?limit=25", sessionManager.getToken(), activity);
    }

    @Override
    protected void onPostExecute(String content) {
        try {
            // In this branch the listener is not called at all; the user only sees the toast.
            if (content != null && !content.equals("")) {
                ArrayList<ClipItem> lstClipItem = new ArrayList<ClipItem>();
                ArrayList<ClipItem> lstClipItemImages = new ArrayList<ClipItem>();
                JSONArray jsonArray = new JSONArray(content);
                DatabaseHandler databaseHandler = new DatabaseHandler(activity);
                // The table is cleared before any entry is parsed. If the third entry lacks a key
                // or has a non-numeric device_id, only the first two stay stored, and the listener
                // gets the exception.
                databaseHandler.clearClipBoard();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String device_id = jsonObject.getString("device_id");
                    String type = jsonObject.getString("type");
                    String content_type = jsonObject.getString("content_type");
                    String created_at = jsonObject.getString("created_at");
                    String url = jsonObject.getString("url");
                    ClipItem clipItem;
                    // Image entries store file_url plus a local path under SelmeRex/Image on
                    // external storage. Other entries store url and text with an empty path.
                    if (type.equals("ImageClipboard")) {
                        String file_url = jsonObject.getString("file_url");
                        String fileName = StaticMethods.getFileName(file_url);
                        // The folder is only used to build a path string; nothing is created or
                        // downloaded here. If getFileName returns "a.png", imagePath becomes the
                        // external storage root followed by /SelmeRex/Image/a.png.
                        File folder = new File(Environment.getExternalStorageDirectory() + "/SelmeRex/Image");
                        String imagePath = folder.getPath() + "/" + fileName;
                        clipItem = new ClipItem(id, Integer.parseInt(device_id), type, content_type, created_at, file_url, fileName, imagePath, 1, 1);
                        databaseHandler.addClipItem(clipItem, null);
                        lstClipItemImages.add(clipItem);
                    } else {
                        String text = jsonObject.getString("text");
                        clipItem = new ClipItem(id, Integer.parseInt(device_id), type, content_type, created_at, url, text, "", 1, 1);
                        databaseHandler.addClipItem(clipItem, null);
                    }
                    lstClipItem.add(clipItem);
                }
                // The dialog is closed before the listener runs, on both the success path and the
                // failure path.
                if (pDialog.isShowing()) pDialog.dismiss();
                if (resultGetClipBoards != null) resultGetClipBoards.processFinish(lstClipItem);
            } else {
                if (pDialog.isShowing()) pDialog.dismiss();
                Toast.makeText(activity, activity.getApplicationContext().getString(R.string.tstConnectionProblem), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            if (pDialog.isShowing()) pDialog.dismiss();
            if (resultGetClipBoards != null) resultGetClipBoards.processFinish(ex);
        }
    }
}
