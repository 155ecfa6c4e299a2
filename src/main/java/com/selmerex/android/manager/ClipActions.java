/*
 * Turns a stored clip item into a user action: opening it, copying it to the system clipboard,
 * sharing it or deleting it. Each public static method keeps no state of its own, takes the
 * calling Activity or Context, and picks its path from the item's ClipType or its type string.
 * Links, phone numbers and email addresses are handed to other apps through implicit intents,
 * while text, image and video items open ClipItemActivity under request code 1. Downloading and
 * deleting run as asynchronous tasks whose callbacks finish the work on the caller's Activity.
 * Most failures are caught and either shown as a toast with the exception text or ignored.
 */
package com.selmerex.android.manager;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.selmerex.android.SelmeRexConstant;
import com.selmerex.android.R;
import com.selmerex.android.activities.ClipItemActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.asynctaskclasses.AsyncResponse;
import com.selmerex.android.asynctaskclasses.DeleteClipItems;
import com.selmerex.android.asynctaskclasses.DownloadClipFile;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.utils.StaticMethods;

import java.io.File;

public class ClipActions {

    /**
     * Public entry point that delegates to ViewClipItem and discards any exception that escapes
     * it, such as one thrown while the error toast is shown, so callers never receive a failure.
     */
    public static void viewClipItem(Activity _activity, ClipItem _clipItem) {
        try {
            ViewClipItem(_activity, _clipItem);
        } catch (Exception ex) {
        }
    }

    private static void ViewClipItem(Activity _activity, ClipItem clipItem) {
        try {
            // The item's ClipType is compared branch by branch. A type that matches none of them
            // starts nothing, and any exception inside is shown as a toast with its text.
            if (clipItem.getClipType() == ClipItem.ClipType.URL) {
                String url_string = clipItem.getText();
                if (!(url_string.startsWith("http://") || url_string.startsWith("https://"))) {
                    url_string = "http://" + url_string;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_string));
                _activity.startActivity(browserIntent);
            } else if (clipItem.getClipType() == ClipItem.ClipType.MOBPHONE) {
                SessionManager sessionManager = new SessionManager(_activity);
                Intent intent;
                // The auto-call setting, false when it was never stored, chooses between placing
                // the call at once (ACTION_CALL) and only opening the dialer with the number
                // filled in (ACTION_DIAL).
                if (sessionManager.getAutoCall()) {
                    intent = new Intent(Intent.ACTION_CALL);
                } else {
                    intent = new Intent(Intent.ACTION_DIAL);
                }
                intent.setData(Uri.parse("tel:" + clipItem.getText()));
                _activity.startActivity(intent);
            } else if (clipItem.getClipType() == ClipItem.ClipType.EMAIL) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The whole address is percent-encoded before it is appended to the mailto:
                // scheme, so characters such as spaces cannot break the URI parse.
                intent.setData(Uri.parse("mailto:" + Uri.encode(clipItem.getText())));
                _activity.startActivity(intent);
            } else if (clipItem.getClipType() == ClipItem.ClipType.TEXT) {
                // Text, image and video items all open ClipItemActivity with the same extras. The
                // item travels in the extra named ClipItem, and the result comes back to the
                // caller under request code 1.
                Intent intent = new Intent(_activity, ClipItemActivity.class);
                intent.putExtra("isNotification", false);
                intent.putExtra("ClipItem", clipItem);
                _activity.startActivityForResult(intent, 1);
            } else if (clipItem.getClipType() == ClipItem.ClipType.IMAGE) {
                Intent intent = new Intent(_activity, ClipItemActivity.class);
                intent.putExtra("isNotification", false);
                intent.putExtra("ClipItem", clipItem);
                _activity.startActivityForResult(intent, 1);
            } else if (clipItem.getClipType() == ClipItem.ClipType.VIDEO) {
                Intent intent = new Intent(_activity, ClipItemActivity.class);
                intent.putExtra("isNotification", false);
                intent.putExtra("ClipItem", clipItem);
                _activity.startActivityForResult(intent, 1);
            } else if (clipItem.getClipType() == ClipItem.ClipType.TEXT_PLAIN || clipItem.getClipType() == ClipItem.ClipType.OTHER_FILE_FORMAT) {
                File file = new File(clipItem.getFileStorage());
                // A missing file is downloaded first only when its path lies under
                // /SelmeRex/Image/. A missing file anywhere else goes to the viewer as it is. If
                // storage permission is not granted yet, nothing opens now. The request code is
                // passed on so the permission result can be matched to a preview.
                if (!file.exists() && file.getAbsolutePath().contains("/SelmeRex/Image/")) {
                    boolean isWriteGranted = StaticMethods.isStoragePermissionGranted(_activity, SelmeRexConstant.requestCodeGrantPermissionToPreviewFile);
                    if (isWriteGranted) {
                        DownloadClipFile downloadClipFile = new DownloadClipFile(_activity, clipItem);
                        downloadClipFile.resultDownloadClipFile = new DownloadClipFile.IResultDownloadClipFile() {
                            @Override
                            public void processFinish(ClipItem clipItem) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(clipItem.getFileStorage())), clipItem.getContetnType());
                                    _activity.startActivityForResult(intent, 1);
                                } catch (Exception ex) {
                                    android.widget.Toast.makeText(_activity.getApplicationContext(), ex.toString(), android.widget.Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void processFinish(Exception ex) {

                            }
                        };
                        // execute() starts the download asynchronously, so this method returns
                        // before the file exists and the viewer opens from the callback above.
                        downloadClipFile.execute();
                    }
                } else {
                    // Reached when the file exists or lies outside that folder. The viewer gets a
                    // file URI typed with the item's stored content type, and its result returns
                    // under request code 1.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(clipItem.getFileStorage())), clipItem.getContetnType());
                    _activity.startActivityForResult(intent, 1);
                }
            }
        } catch (Exception ex) {
            android.widget.Toast.makeText(_activity.getApplicationContext(), ex.toString(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the item on the system clipboard under the app's description label. When showToast is
     * true, a toast confirms only after a clip was actually set. Any other exception, such as one
     * from a null type string, is swallowed without a toast.
     */
    public static void copyItem(Context _context, ClipItem _clipItem, boolean showToast) {
        try {
            ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(_context.CLIPBOARD_SERVICE);
            ClipData clipData;
            // Only type "TextClipboard" copies text. Any other type copies a file URI, and only if
            // the file exists. A missing file, or a failure while building the URI, leaves the
            // clipboard unchanged and returns with no toast.
            if (_clipItem.getType().equals("TextClipboard")) {
                clipData = ClipData.newPlainText(SelmeRexConstant.clipDataDescriptionLabel, _clipItem.getText());
                clipboard.setPrimaryClip(clipData);
            } else {
                File file = new File(_clipItem.getFileStorage());
                try {
                    if (file.exists()) {
                        clipData = ClipData.newUri(_context.getContentResolver(), SelmeRexConstant.clipDataDescriptionLabel, Uri.fromFile(file));
                        clipboard.setPrimaryClip(clipData);
                    } else {
                        return;
                    }
                } catch (Exception exfc) {
                    return;
                }
            }
            if (showToast) {
                android.widget.Toast.makeText(_context, _context.getString(R.string.strSuccessfulyCopied), android.widget.Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Opens the system chooser with an ACTION_SEND intent. Items of type ImageClipboard are sent
     * as a stream with their stored content type. Every other type, file items included, sends its
     * text as text/plain. Failures show the exception text in a toast.
     */
    public static void shareClipItem(Activity _activity, ClipItem _clipItem) {
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            // For images, the item text is used as a file name under external storage
            // /SelmeRex/Image/, not getFileStorage().
            if (_clipItem.getType().equals("ImageClipboard")) {
                sharingIntent.setType(_clipItem.getContetnType());
                sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/SelmeRex/Image/" + _clipItem.getText())));
            } else {
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, _clipItem.getText());
            }
            _activity.startActivity(Intent.createChooser(sharingIntent, _activity.getString(R.string.strShare)));
        } catch (Exception ex) {
            android.widget.Toast.makeText(_activity.getApplicationContext(), ex.toString(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs DeleteClipItems on the item and shows a toast for the outcome in its callback. Only on
     * success is the screen updated: MainActivityMaterial reloads its clip list and
     * ClipItemActivity closes, while any other Activity only gets the toast. Exceptions inside the
     * callback are ignored.
     */
    public static void deleteClipItem(final Activity _activity, ClipItem _clipItem) {
        DeleteClipItems deleteClipItems = new DeleteClipItems(_activity);
        deleteClipItems.delegate = new AsyncResponse() {
            @Override
            public void processFinish(boolean output) {
                try {
                    if (!output) {
                        android.widget.Toast.makeText(_activity, _activity.getString(R.string.strDeleteNotSuccessfuly), android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        android.widget.Toast.makeText(_activity, _activity.getString(R.string.strDeleteSuccessfuly), android.widget.Toast.LENGTH_LONG).show();
                        if (_activity instanceof MainActivityMaterial) {
                            // With a device selected in the drawer, the list is reloaded for that
                            // device's id; otherwise the id "0" is passed.
                            if (((MainActivityMaterial) _activity).drawerAdapter.getSelectedDeviceItem() != null) {
                                ((MainActivityMaterial) _activity).SetDeviceClipsToFragment(((MainActivityMaterial) _activity).drawerAdapter.getSelectedDeviceItem().get_deviceId());
                            } else {
                                ((MainActivityMaterial) _activity).SetDeviceClipsToFragment("0");
                            }
                        } else if (_activity instanceof ClipItemActivity) {
                            ((ClipItemActivity) _activity).finshActivityAfterAction();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        };
        // execute() returns at once; the outcome arrives later through processFinish on the
        // delegate set above.
        deleteClipItems.execute(_clipItem);
    }
}
