/*
 * Downloads a clip's file from its URL to external storage while a progress dialog shows, then
 * reports the clip or the failure through IResultDownloadClipFile. doInBackground does the network
 * and file work and records any exception in error. onPostExecute rethrows that exception, so
 * success and failure each reach a single callback method.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import com.selmerex.android.R;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.utils.StaticMethods;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This downloads the clip's URL into SelmeRex/Image on external storage, named by
 * StaticMethods.getFileName of the URL.
 */
public class DownloadClipFile extends AsyncTask<String, Integer, Boolean> {
    private ProgressDialog pDialog;
    private URLConnection conectionImage;
    private String imageURL;
    private String itemId;
    private int device_id;
    private int lenghtOfFile = 0;
    private long total = 0;
    /**
     * Set whenever doInBackground returns false, so onPostExecute always has a cause to rethrow.
     */
    private Exception error = null;

    /**
     * Set this before execute; when it is null, the outcome is dropped.
     */
    public IResultDownloadClipFile resultDownloadClipFile = null;
    private Activity activity;
    private ClipItem clipItem;

    public DownloadClipFile(Activity _activity, ClipItem _clipItem) {
        activity = _activity;
        clipItem = _clipItem;
    }

    @Override
    protected void onPreExecute() {
        // A failure to show the dialog is ignored, and the download still runs.
        try {
            pDialog = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            pDialog.setMessage(activity.getApplicationContext().getString(R.string.strDownloadingImage));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        } catch (Exception ex) {
        }
    }

    @Override
    protected Boolean doInBackground(String... args) {
        InputStream input = null;
        OutputStream output = null;
        File target = null;
        try {
            imageURL = clipItem.getUrl();
            itemId = clipItem.getItemId();
            device_id = clipItem.get_device_id();

            // A malformed URL throws here and ends the task as a failure.
            URL url = new URL(imageURL);
            conectionImage = url.openConnection();
            conectionImage.connect();

            lenghtOfFile = conectionImage.getContentLength();

            // The bytes come from a stream opened by url.openStream, buffered in 8 KB.
            input = new BufferedInputStream(url.openStream(), 8192);

            File folder = new File(Environment.getExternalStorageDirectory() + "/SelmeRex/Image/");
            // Creates SelmeRex/Image and any missing parent folders on first use.
            if (!folder.exists())
                folder.mkdirs();

            // An existing file with the same name is overwritten.
            target = new File(folder.getPath() + "/" + StaticMethods.getFileName(imageURL));
            output = new FileOutputStream(target);

            byte data[] = new byte[1024];

            int count;
            // Copies up to 1024 bytes at a time until read returns -1 at end of stream, and total
            // counts the bytes written; a 2500-byte file takes reads of 1024, 1024 and 452.
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            // Any failure, including a partial write, returns false. The streams are closed and
            // a partial file is removed, so the next attempt downloads it again.
            error = e;
            try {
                if (output != null) output.close();
            } catch (Exception ex) {
            }
            try {
                if (input != null) input.close();
            } catch (Exception ex) {
            }
            // output is non-null only once the target file has been opened, so a file is deleted
            // only if this run created or truncated it.
            if (output != null) target.delete();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            pDialog.dismiss();

            // A failed download goes to the exception branch below with its cause; only a
            // finished download hands the clip on.
            if (!result) throw error;
            if (resultDownloadClipFile != null)
                resultDownloadClipFile.processFinish(clipItem);
        } catch (final Exception ex) {
            if (pDialog.isShowing())
                pDialog.dismiss();

            if (resultDownloadClipFile != null)
                resultDownloadClipFile.processFinish(ex);
        }
    }

    public interface IResultDownloadClipFile {
        void processFinish(ClipItem clipItem);

        void processFinish(Exception ex);
    }
}
