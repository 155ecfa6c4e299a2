/*
 * Deletes one or more clips on the server. When the server confirms, it also removes them from the
 * local database and deletes their image files. One clip is deleted by its own URL under
 * text_clipboards or image_clipboards; several clips go in one request that lists their ids. The
 * boolean outcome reaches delegate, which must be set before execute.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import com.selmerex.android.R;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;

import java.io.File;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class DeleteClipItems extends AsyncTask<ClipItem, String, Boolean> {
    private String id = null;
    private Activity activity = null;
    private ProgressDialog pDialog = null;
    private DatabaseHandler databaseHandler = null;
    private SessionManager sessionManager = null;
    /**
     * The clips passed to execute, kept so onPostExecute can delete their local rows.
     */
    private ClipItem[] clipItem = null;

    public AsyncResponse delegate = null;

    public DeleteClipItems(Activity _activity) {
        super();
        activity = _activity;
        databaseHandler = new DatabaseHandler(_activity.getApplicationContext());
        sessionManager = new SessionManager(_activity.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage(activity.getApplicationContext().getString(R.string.strDeleteSelectedItem));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected Boolean doInBackground(ClipItem... args) {
        boolean content = false;
        try {
            clipItem = args;
            // With no clips, nothing is sent and false is reported.
            if (args == null || args.length == 0)
                return false;

            String autoKey = sessionManager.getToken();

            UserFunctions userFunction = new UserFunctions();
            if (args != null && args.length == 1) {
                id = String.valueOf(args[0].getID());
                String ItemId = args[0].getItemId();
                String type = "";

                // Any type other than "TextClipboard" goes to the image endpoint.
                if (args[0].getType().equals("TextClipboard"))
                    type = "text_clipboards";
                else
                    type = "image_clipboards";

                // Example: an image clip whose item id is 42 is deleted at the base URL plus
                // image_clipboards/42.
                content = userFunction.deleteFromUrl(ApiParams.getUrl() + type + "/" + ItemId, autoKey, activity.getApplicationContext());
            } else if (args != null && args.length > 1) {
                // Server ids are joined with commas: ids 7 and 9 become "7,9", sent as one JSON
                // string field.
                StringBuilder sbStr = new StringBuilder();
                for (int i = 0; i < clipItem.length; i++) {
                    if (i > 0)
                        sbStr.append(",");
                    sbStr.append(clipItem[i].getItemId());
                }

                JSONObject object = new JSONObject();
                object.put("clipboard_ids", sbStr.toString());
                content = userFunction.deleteFromUrl(ApiParams.getUrl() + "clipboards/", autoKey, new StringEntity(object.toString()), activity.getApplicationContext());
            }

        } catch (Exception e) {
            // Any failure, including one while building the request, reports false, so no local
            // data is changed.
            return false;
        }
        return content;
    }

    @Override
    protected void onPostExecute(Boolean content) {
        try {
            pDialog.dismiss();
            // Local rows and files are removed only after the server confirms; on false, nothing
            // local changes.
            if (content == true) {
                for (int i = 0; i < clipItem.length; i++) {
                    // Rows are removed by local id, not by server id.
                    databaseHandler.deleteClipItemByLocalId(String.valueOf(clipItem[i].getID()));

                    if (clipItem[i].getType().equals("ImageClipboard")) {
                        // The image file name is taken from the clip text, under SelmeRex/Image on
                        // external storage.
                        File file = new File(Environment.getExternalStorageDirectory() + "/SelmeRex/Image/" + clipItem[i].getText());
                        if (file.exists())
                            file.delete();
                    }
                }
            }

            delegate.processFinish(content);
        } catch (Exception ex) {
            delegate.processFinish(false);
        }
    }
}
