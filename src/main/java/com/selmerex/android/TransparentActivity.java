/*
 * Receives text and files shared from other apps and hands them on to the rest of the app.
 * onCreate sends users who are not logged in to LoginActivity, and sends inactive devices to
 * MainActivityMaterial with a payment toast. Plain text goes to MainActivityMaterial as an extra.
 * Other single or multiple shares first need storage permission; then handleSendImage turns the
 * first shared URI into a file path and starts LoadingService with it. The launching intent and
 * action are kept in fields so the permission callback can resume the same share. Shares whose
 * path lies inside the app's own data directory are dropped.
 */
package com.selmerex.android;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.selmerex.android.activities.LoginActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.backgroundservices.LoadingService;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.StaticMethods;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TransparentActivity extends BlankActivity {

    /**
     * Read from the launching intent in onCreate and reused by onRequestPermissionsResult, which
     * has no intent of its own.
     */
    String action = "";
    private String defaultDeviceId;
    /**
     * Set only for non-text shares, just before the permission check, so the permission callback
     * can process the same share.
     */
    private Intent intentShare = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // A separate instance from the static sessionManager that BlankActivity already set;
            // both are built from this activity's context.
            SessionManager sessionManager = new SessionManager(getApplicationContext());
            if (!sessionManager.isLoggedIn()) {
                Intent intentMain = new Intent(this, LoginActivity.class);
                startActivity(intentMain);
                finish();
                return;
            }

            // An inactive device gets no forwarding of the shared content. Only the main screen
            // opens, flagged as a share.
            if (!sessionManager.getDeviceIsActive()) {
                Intent intentMain = new Intent(this, MainActivityMaterial.class);
                intentMain.putExtra(SelmeRexConstant.isSharingToSelmerex, true);
                startActivity(intentMain);
                finish();
                Toast.makeText(getApplicationContext(), "Please do payment", Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = getIntent();
            action = intent.getAction();
            String type = intent.getType();

            defaultDeviceId = sessionManager.getDeviceId();

            // A null MIME type matches neither branch, so the share is ignored.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    handleSendText(intent); // Handle text being sent

                } else {
                    intentShare = intent;
                    // When permission is already held the share is handled at once. Otherwise
                    // nothing finishes here, and the activity waits for
                    // onRequestPermissionsResult.
                    boolean isWriteGranted = StaticMethods.isStoragePermissionGranted(this, SelmeRexConstant.requestCodeGrantPermissionToDownloadFile);
                    if (isWriteGranted) {
                        handleSendImage(intent, action); // Handle single image being sent
                    }
                }

            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                intentShare = intent;
                boolean isWriteGranted = StaticMethods.isStoragePermissionGranted(this, SelmeRexConstant.requestCodeGrantPermissionToDownloadFile);
                if (isWriteGranted) {
                    handleSendImage(intent, action); // Handle multiple files being sent
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked and requestCode is not compared. A denial or an empty
        // result closes the activity without handling the share.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            handleSendImage(intentShare, action);
        } else {
            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Forwards EXTRA_TEXT to MainActivityMaterial under "sharedText", sets the static share flag,
     * then closes. A missing text extra is forwarded as null.
     */
    private void handleSendText(Intent intent) {
        try {
            MainActivityMaterial.isSharedToSelmerex = true;
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            Intent intentMain = new Intent(this, MainActivityMaterial.class);
            intentMain.putExtra(SelmeRexConstant.isSharingToSelmerex, true);
            intentMain.putExtra("sharedText", sharedText);
            startActivity(intentMain);
            finish();
        } catch (Exception e) {

        }
    }

    /**
     * Builds a one-element path array from either EXTRA_STREAM form, drops shares that point into
     * the app's data directory, and hands the path to LoadingService.
     */
    private void handleSendImage(Intent intent, String action) {
        try {
            String[] fileLocations = null;
            if (Intent.ACTION_SEND.equals(action)) {
                Uri selectedFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // Get the url
                String location = getFilePathFromContentUri(selectedFile, getContentResolver());
                // A shared file inside the app's own data directory is refused, and the activity
                // closes without starting the service.
                if (isInAppDataDir(location)) {
                    finish();
                    return;
                }

                fileLocations = new String[]{location};
            } else {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                // Only the first shared file is taken
                fileLocations = new String[1];
                // An empty or absent list throws here, and the outer catch finishes the activity.
                for (int i = 0; i < 1; i++) {
                    String location = getFilePathFromContentUri(imageUris.get(i), getContentResolver());
                    if (isInAppDataDir(location)) {
                        finish();
                        return;
                    }
                    fileLocations[i] = location;
                }
            }

            MainActivityMaterial.isSharedToSelmerex = true;
            Intent intentLoading = new Intent(this, LoadingService.class);
            // The service receives a String array under "location", which holds one path in both
            // branches.
            intentLoading.putExtra("location", fileLocations);
            startService(intentLoading);

            finish();
            return;
        } catch (Exception e) {
            // Nothing could be read from the share, so the invisible activity closes.
            finish();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the check. For
     * example, with dataDir "/d/app", the path "/d/app/files/x" is inside, while
     * "/d/application/x" is not, because the prefix must end with a separator.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            // Equality covers sharing the data directory itself; startsWith with the separator
            // covers anything below it.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // When a path cannot be resolved it counts as inside, so handleSendImage drops the
            // share.
            return true;
        }
    }

    /**
     * Reads the MediaStore DATA column for the URI. Any failure, including a null cursor or no
     * rows, closes the cursor and falls back to the URI's path component. A null URI then throws
     * out of the catch.
     */
    private String getFilePathFromContentUri(Uri selectedFile, ContentResolver content) {
        String filePath;
        Cursor cursor = null;
        try {
            String[] filePathColumn = {MediaStore.MediaColumns.DATA};
            cursor = content.query(selectedFile, filePathColumn, null, null, null);

            // The boolean result is ignored. With no rows, getString throws and control falls to
            // the catch.
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            filePath = cursor.getString(columnIndex);
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            filePath = selectedFile.getPath();
        }
        return filePath;
    }
}
