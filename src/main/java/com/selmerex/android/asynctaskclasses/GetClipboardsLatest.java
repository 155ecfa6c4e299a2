/*
 * Asks the service for the newest clipboard entry after the last id stored locally, saves it and
 * passes it to a listener. No dialog is shown, so a plain Context is enough. doInBackground
 * creates the database handler, session manager and request helper as fields. onPostExecute reuses
 * that database handler to store the entry. If doInBackground fails before the request, content
 * stays empty and onPostExecute does nothing, so the handler is never touched while unset.
 */
package com.selmerex.android.asynctaskclasses;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;
import com.selmerex.android.utils.StaticMethods;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetClipboardsLatest extends AsyncTask<String, String, String> {
    public interface IResultGetClipboardsLatest {
        void processFinish(Exception ex);

        void processFinish(ClipItem newClipItem);
    }

    private Context context;

    public IResultGetClipboardsLatest resultGetClipboardsLatest = null;

    private String storage = "";

    UserFunctions userFunction = null;
    DatabaseHandler databaseHandler;
    SessionManager sessionManager;

    public GetClipboardsLatest(Context _context) {
        context = _context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... args) {
        String content = "";
        try {
            databaseHandler = new DatabaseHandler(context);
            sessionManager = new SessionManager(context);
            userFunction = new UserFunctions();
            // limit=1 asks for at most one entry after getLastClipItemId's value. Any failure here
            // leaves content empty, which onPostExecute treats as nothing new.
            content = userFunction.getLatest(ApiParams.getUrl() + "clipboards?limit=1&latest_id=" + databaseHandler.getLastClipItemId(), sessionManager.getToken(), context);
        } catch (Exception ex) {
            content = "";
        }

        return content;
    }

    @Override
    protected void onPostExecute(String content) {
        try {
            // An empty response calls neither callback. Only the first array element is read, and
            // it must carry a boolean "success" field, otherwise an exception is raised.
            if (content != null && !content.isEmpty()) {
                JSONArray jsonArray = new JSONArray(content);
                // An empty array makes this call throw, and the exception callback runs.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                boolean success = jsonObject.getBoolean("success");
                // When success is false, the method returns without storing anything and without
                // calling the listener.
                if (success == false) return;
                String id = jsonObject.getString("id");
                String device_id = jsonObject.getString("device_id");
                String type = jsonObject.getString("type");
                String content_type = jsonObject.getString("content_type");
                String created_at = jsonObject.getString("created_at");
                String url = jsonObject.getString("url");
                ClipItem clipItem;
                // An image entry keeps file_url, the derived file name and a path under
                // SelmeRex/Image. Any other type keeps url, text and an empty path, the same way
                // GetAllClipBoards stores entries.
                if (type.equals("ImageClipboard")) {
                    String file_url = jsonObject.getString("file_url");
                    String fileName = StaticMethods.getFileName(file_url);
                    File folder = new File(Environment.getExternalStorageDirectory() + "/SelmeRex/Image");
                    String imagePath = folder.getPath() + "/" + fileName;
                    clipItem = new ClipItem(id, Integer.parseInt(device_id), type, content_type, created_at, file_url, fileName, imagePath, 1, 1);
                    databaseHandler.addClipItem(clipItem, null);
                } else {
                    String text = jsonObject.getString("text");
                    clipItem = new ClipItem(id, Integer.parseInt(device_id), type, content_type, created_at, url, text, "", 1, 1);
                    databaseHandler.addClipItem(clipItem, null);
                }
                // The listener gets the stored item only after addClipItem has returned.
                if (resultGetClipboardsLatest != null)
                    resultGetClipboardsLatest.processFinish(clipItem);
            }
        } catch (Exception ex) {
            if (resultGetClipboardsLatest != null)
                resultGetClipboardsLatest.processFinish(ex);
        }
    }
}
