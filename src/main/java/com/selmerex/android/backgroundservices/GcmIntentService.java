/*
 * Handles push messages delivered through GcmBroadcastReceiver for a logged-in session, with one
 * branch for each of three actions: add, delete and payment. An add stores the clip in the local
 * database. For text-like types it then copies the clip to the clipboard if auto-replace is on,
 * broadcasts a refresh and posts a notification. For image, video, text-file and other-file types
 * it first downloads the file to external storage in DownloadImage and runs the same steps after
 * success. A delete removes the row and its image file, and a payment marks the device active. The
 * static abort flag links CancelDownlaodingProcess to the running download loop, and notification
 * id 321123 is shared by the clip notification and the foreground download notification.
 */
package com.selmerex.android.backgroundservices;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.selmerex.android.SelmeRexConstant;
import com.selmerex.android.R;
import com.selmerex.android.activities.ClipItemActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.manager.ClipActions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.StaticMethods;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IntentService delivers each push intent to onHandleIntent on a worker thread, one intent at a
 * time, so the wake lock must be released at the end of every call.
 */
public class GcmIntentService extends IntentService {


	public static MainActivityMaterial mainActivityMaterial = null;
	private static URLConnection conectionImage = null;
	/**
	 * Replaced by a new false flag at the start of every download, so a cancel only affects the
	 * download that is running when it is set.
	 */
	private static AtomicBoolean abort;

	/**
	 * Set to 321123 before each clip notification; startForeground uses the same number, so the
	 * download progress notification and the clip notification occupy one slot.
	 */
	private int notificationId = 0;
	/**
	 * Built in onPreExecute and updated again by onProgressUpdate for every percentage step.
	 */
	private NotificationCompat.Builder mBuilder;
	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Resolves a name inside the image folder and returns null unless the canonical path stays
	 * inside it, or if canonicalisation fails. For example, "a.jpg" gives .../SelmeRex/Image/a.jpg
	 * and is accepted, while "../a.jpg" resolves to .../SelmeRex/a.jpg and is rejected.
	 */
	private static File getImageFile(String fileName) {
		File folder = new File(Environment.getExternalStorageDirectory()
				+ "/SelmeRex/Image/");
		File file = new File(folder, fileName);
		try {
			// The trailing separator stops a sibling folder such as .../SelmeRex/ImageX from
			// passing the prefix test.
			String basePath = folder.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath))
				return null;
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		SessionManager session;
		DatabaseHandler db;
		// The finally block below is not yet in effect here, so this path must release the wake
		// lock itself before returning.
		try {
			session = new SessionManager(getApplicationContext());
			db = new DatabaseHandler(getApplicationContext());
		} catch (Exception e1) {
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		try {
			// When no user is logged in, the push is dropped, and the finally block still releases
			// the wake lock.
			if (session.isLoggedIn()) {
				Bundle extras = intent.getExtras();
				ClipItem item;
				if (extras.get("action") != null
						&& extras.get("action").equals("add")) {
					// Records that a clip arrived while the main activity was paused, so the
					// activity can react when it resumes.
					if (MainActivityMaterial.isPausing)
						MainActivityMaterial.isRecievedNewClipFromGCM = true;

					// Only non-text pushes carry storage figures. A missing or non-numeric value
					// makes parseLong throw, which ends handling in the outer catch.
					if (!extras.getString("type").equals("TextClipboard")) {
						session.setTotalStorage(Long.parseLong(extras.getString("totalStorage")));
						session.setUsedStorage(Long.parseLong(extras.getString("usedStorage")));
					}
					item = ClipItem.getClipItemFromBundle(extras);

					if (item != null) {
						// Ignore message if it send by me!
						if (String.valueOf(item.get_device_id()).equals(
								session.getDeviceId()))
							return;
						// The row is stored before any download, so it exists even if the download
						// later fails or is cancelled.
						db.addClipItem(item, null);
						// Every type except the four file types needs no download, so clipboard,
						// refresh and notification happen at once.
						if (item.getClipType() != ClipItem.ClipType.IMAGE
								&& item.getClipType() != ClipItem.ClipType.VIDEO&& item.getClipType()!= ClipItem.ClipType.TEXT_PLAIN&& item.getClipType()!= ClipItem.ClipType.OTHER_FILE_FORMAT) {
							autoReplaceClipBoard(item);
							sendBroadCastToMainActivity(SelmeRexConstant.mainActivityClipItemRefresh);
							generateNotificationOrder(getApplicationContext(),
									item);
						} else if (item.getClipType() == ClipItem.ClipType.IMAGE || item.getClipType() == ClipItem.ClipType.VIDEO || item.getClipType()== ClipItem.ClipType.TEXT_PLAIN || item.getClipType()== ClipItem.ClipType.OTHER_FILE_FORMAT) {
							// Without storage permission, a file clip only gets a notification. No
							// download starts and no refresh broadcast is sent.
							boolean canDownload = StaticMethods
									.isStoragePermissionGranted(this
											.getApplicationContext());
							if (canDownload)
								downloadIncrementNew(
										item);
							else
								generateNotificationOrder(
										getApplicationContext(), item);

						}

					}

					
				}
				// Each action is tested separately, but a push carries a single action value, so
				// at most one branch does work.
				if (extras.get("action") != null
						&& extras.get("action").equals("delete")) {

					if (MainActivityMaterial.isPausing)
						MainActivityMaterial.isRecievedNewClipFromGCM = true;


					// The row is read before it is deleted so that the stored file name is still
					// available for removing the image.
					item = db.getClipItem(Integer.parseInt(extras.getString("deleted_id")), false);
					
					db.deleteClipItemByCloudId(extras.getString("deleted_id"));

					// Remove File!
					if (item.getType().equals("ImageClipboard")) {
						// Going through getImageFile means a stored name that points outside the
						// image folder gives null and no file is deleted.
						File file = getImageFile(item.getText());
						if (file != null && file.exists())
							file.delete();
					}
					session.setTotalStorage(Long.parseLong(extras
							.getString("totalStorage")));
					session.setUsedStorage(Long.parseLong(extras
							.getString("usedStorage")));
					sendBroadCastToMainActivity(SelmeRexConstant.mainActivityClipItemRefresh);
				}
				if (extras.get("action") != null
						&& extras.get("action").equals("payment")) {
					// The static flag lets MainActivityMaterial see the payment, and the broadcast
					// tells it to react now.
					MainActivityMaterial.isPaidPayment = true;
					session.setDeviceIsActive(true);
					sendBroadCastToMainActivity(SelmeRexConstant.paymentFromPush);
				}

			}
		} catch (Exception e) {
			// Any failure ends handling silently; the finally block below still releases the wake
			// lock.
			return;
		} finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver, on every path.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * Copies the clip to the clipboard only when the user's auto-replace setting is on. Any
	 * failure is swallowed so the caller still sends its broadcast and notification.
	 */
	private void autoReplaceClipBoard(final ClipItem item) {
		SessionManager session;
		try {
			session = new SessionManager(getApplicationContext());
		} catch (Exception e) {
			return;
		}
		try {

			if (session.getAutoReplace()) {
				ClipActions.copyItem(getApplicationContext(), item, false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The broadcast carries only an action string, so only receivers registered for that action,
	 * such as the main activity's, respond.
	 */
	private void sendBroadCastToMainActivity(String broadCastAction) {
		try {
			Intent broadcast = new Intent();
			broadcast.setAction(broadCastAction);
			getApplicationContext().sendBroadcast(broadcast);
		} catch (Exception e) {

		}
	}

	/**
	 * Maps the clip type to a title, a first-button icon and caption, and a small icon. It then
	 * builds a type-specific open action, a share action and a tap intent. Types outside the
	 * switch keep an empty title and no icon.
	 */
	@SuppressWarnings("deprecation")
	private void generateNotificationOrder(Context context, ClipItem item) {

		String strNtfTitle = "";
		int firtButtonResource = 0;
		String strFirtButtonCaption = "";
		SessionManager session;
		DatabaseHandler db;
		try {
			session = new SessionManager(getApplicationContext());
			db = new DatabaseHandler(getApplicationContext());
		} catch (Exception e1) {
			return;
		}
		try {
			// Ignore message if it send by me!
			if (String.valueOf(item.get_device_id()).equals(
					session.getDeviceId()))
				return;

			// Clear all notifications.
			NotificationManager cancelAllNtfManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancelling all of the app's notifications first leaves only the newest clip visible.
			cancelAllNtfManager.cancelAll();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);
			try {
				
				switch (item.getClipType()) {
				case URL:
					strNtfTitle = getResources().getString(
							R.string.ntfIncomingURL);
					firtButtonResource = R.drawable.ic_action_web_site;
					strFirtButtonCaption = getResources().getString(
							R.string.strBrowse);
					builder.setSmallIcon(R.drawable.ic_action_url);
					break;
				case MOBPHONE:
					strNtfTitle = getResources().getString(
							R.string.ntfIncomingPhoneNumber);
					firtButtonResource = R.drawable.ic_action_call;
					strFirtButtonCaption = getResources().getString(
							R.string.strCall);
					builder.setSmallIcon(R.drawable.ic_action_phone);
					break;
				case EMAIL:
					strNtfTitle = getResources().getString(
							R.string.ntfIncomingEmail);
					firtButtonResource = R.drawable.ic_action_email_white;
					strFirtButtonCaption = getResources().getString(
							R.string.strEmail);
					builder.setSmallIcon(R.drawable.ic_action_emails);
					break;
				case TEXT:
					strNtfTitle = getResources().getString(
							R.string.ntfIncomingText);
					firtButtonResource = R.drawable.ic_action_accept;
					strFirtButtonCaption = getResources().getString(
							R.string.strView);
					builder.setSmallIcon(R.drawable.ic_action_text);
					break;
				case IMAGE:
					strNtfTitle = getResources().getString(
							R.string.ntfIncomingImage);
					firtButtonResource = R.drawable.ic_action_accept;
					strFirtButtonCaption = getResources().getString(
							R.string.strView);
					builder.setSmallIcon(R.drawable.ic_action_image);
					break;
				case VIDEO:
					strNtfTitle = getResources().getString(
							R.string.ntfIncomingVideo);
					firtButtonResource = R.drawable.ic_action_accept;
					strFirtButtonCaption = getResources().getString(
							R.string.strView);
					builder.setSmallIcon(R.drawable.ic_action_image);
					break;
				case TEXT_PLAIN:
					strNtfTitle = getResources().getString(
							R.string.ntfIncomingTextFile);
					firtButtonResource = R.drawable.ic_action_accept;
					strFirtButtonCaption = getResources().getString(
							R.string.strView);
					builder.setSmallIcon(R.drawable.ic_action_image);
					break;
				case OTHER_FILE_FORMAT:
					strNtfTitle = getResources().getString(
							R.string.ntfIncomingFile);
					firtButtonResource = R.drawable.ic_action_accept;
					strFirtButtonCaption = getResources().getString(
							R.string.strView);
					builder.setSmallIcon(R.drawable.ic_action_text);
					break;
				default:
					break;
				}

				
				// The title resource is a format string that receives the clip text. The result is
				// cut to 40 characters, so a 55-character title keeps only its first 40.
				strNtfTitle = String.format(strNtfTitle, item.getText());

				if (strNtfTitle.length() > 40)
					strNtfTitle = strNtfTitle.substring(0, 40);

				// A fixed id makes each new clip notification replace the previous one instead of
				// stacking.
				notificationId = 321123;

				builder.setContentTitle(strNtfTitle);
				// The second line shows the name of the sending device, looked up by the clip's
				// device id.
				builder.setContentText(String.valueOf(db.getDeviceItem(
						item.get_device_id()).getDeviceName()));
				builder.setTicker(strNtfTitle);
				builder.setNumber(0);
				builder.setPriority(NotificationCompat.PRIORITY_MAX);

				builder.mActions.clear();

				Intent actionIntent = null;
				// Both actions use request code 0 with FLAG_UPDATE_CURRENT. The open and share
				// intents differ in action or component, so they stay separate PendingIntents, and
				// a repeat push refreshes their extras with the newest clip.
				actionIntent = getIntent(context, item, 1,
						notificationId);
				builder.addAction(firtButtonResource, strFirtButtonCaption,
						PendingIntent.getActivity(this, 0, actionIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

				actionIntent = getIntent(context, item, 2,
						notificationId);
				builder.addAction(R.drawable.ic_action_share,
						getResources().getString(R.string.strShare),
						PendingIntent.getActivity(this, 0, actionIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

				Intent resultIntent = getIntent(context, item, 1,
						notificationId);

				// Building a back stack means Back from the opened ClipItemActivity goes to its
				// declared parent rather than leaving the app.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

				// Adds the back stack for the Intent (but not the Intent
				// itself)
				stackBuilder.addParentStack(ClipItemActivity.class);

				// Adds the Intent that starts the Activity to the top of the
				// stack
				stackBuilder.addNextIntent(resultIntent);
				PendingIntent resultPendingIntent = stackBuilder
						.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

				// Auto-cancel removes the notification once the user taps it.
				builder.setAutoCancel(true);

				builder.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);

				// notificationId allows you to update the notification later on.
				mNotificationManager.notify(notificationId, builder.build());
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	// actionMode: 1 = open, 2 = share
	private Intent getIntent(Context context, ClipItem item, int actionMode,
			int notificationId) {

		// Returns null for an action mode other than 1 or 2, for types outside the switch, and
		// when any step throws.
		Intent intent = null;

		try {
			
			item.getID();
			item.getItemId();
			String viewMessage = item
					.getText();
			switch (item.getClipType()) {
			case URL:
				if (actionMode == 1) {
					String url_string = viewMessage;
					if (!url_string.startsWith("http://")
							&& !url_string.startsWith("https://"))
						url_string = "http://" + url_string;

					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url_string));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if (actionMode == 2) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, viewMessage);
				}
				break;
			case MOBPHONE:
				if (actionMode == 1) {
					intent = new Intent(Intent.ACTION_DIAL);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("tel:" + viewMessage));
				} else if (actionMode == 2) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, viewMessage);
				}
				break;
			case EMAIL:
				if (actionMode == 1) {
					intent = new Intent(Intent.ACTION_SENDTO);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The address is percent-encoded before it is appended to the mailto scheme.
					intent.setData(Uri.parse("mailto:" + Uri.encode(viewMessage)));
				} else if (actionMode == 2) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, viewMessage);
				}
				break;
			
			case TEXT:
				if (actionMode == 1) {
					// ClipItemActivity receives the clip itself plus the notification id and a
					// flag marking that it was opened from a notification.
					intent = new Intent(context, ClipItemActivity.class);
					intent.putExtra("isNotification", true);
					intent.putExtra("notificationId", notificationId);
					intent.putExtra("ClipItem", item);
				} else if (actionMode == 2) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, viewMessage);
				}
				break;
			case IMAGE:
				if (actionMode == 1) {
					intent = new Intent(context, ClipItemActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("isNotification", true);
					intent.putExtra("notificationId", notificationId);
					intent.putExtra("ClipItem", item);
				} else if (actionMode == 2) {
					intent = new Intent(Intent.ACTION_SEND);
					// The shared file path is built from the clip text under the same folder the
					// downloader writes to, without the getImageFile containment check.
					intent.setType("image/*");
					intent.putExtra(
							Intent.EXTRA_STREAM,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory()
									+ "/SelmeRex/Image/" + item.getText())));
				}
				break;
			case VIDEO:
				if (actionMode == 1) {
					intent = new Intent(context, ClipItemActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("isNotification", true);
					intent.putExtra("notificationId", notificationId);
					intent.putExtra("ClipItem", item);
				} else if (actionMode == 2) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("video/*");
					intent.putExtra(
							Intent.EXTRA_STREAM,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory()
									+ "/SelmeRex/Image/" + item.getText())));
				}
				break;
			case TEXT_PLAIN:
				if (actionMode == 1) {
					intent = new Intent(context, ClipItemActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("isNotification", true);
					intent.putExtra("notificationId", notificationId);
					intent.putExtra("ClipItem", item);
				} else if (actionMode == 2) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(
							Intent.EXTRA_STREAM,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory()
									+ "/SelmeRex/Image/" + item.getText())));
				}
				// falls through to OTHER_FILE_FORMAT
			case OTHER_FILE_FORMAT:
				// A TEXT_PLAIN item also reaches this block by fall-through. Here its intent is
				// rebuilt, so in share mode it ends up typed with the clip's stored content type
				// instead of text/plain.
				if (actionMode == 1) {
					intent = new Intent(context, ClipItemActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("isNotification", true);
					intent.putExtra("notificationId", notificationId);
					intent.putExtra("ClipItem", item);
				} else if (actionMode == 2) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType(item.getContetnType());
					intent.putExtra(
							Intent.EXTRA_STREAM,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory()
									+ "/SelmeRex/Image/" + item.getText())));
				}
				break;
			default:
				break;
			}
			return intent;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Downloads only when the URL's file name resolves inside the image folder and no such file
	 * exists yet. If the file is already present, nothing happens: no notification and no refresh.
	 */
	private void downloadIncrementNew(ClipItem item) {
		File file = getImageFile(StaticMethods.getFileName(item
				.getUrl()));
		if (file != null && !file.exists()) {
			DownloadImage downloadImage = new DownloadImage(item);
			downloadImage.execute(item.getUrl(), item.getItemId(), String.valueOf(item.get_device_id()));
		}
	}

	/**
	 * Sets the flag polled by the download loop, which stops within one chunk and deletes the
	 * partial file, then tells the user the download was cancelled.
	 */
	public static void CancelDownlaodingProcess(Context context) {
		try {
			abort.set(true);
			Toast.makeText(context,
					context.getString(R.string.strDownloadCancled),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}
	}

	/**
	 * onPreExecute shows a foreground progress notification, and doInBackground streams the file
	 * to disk. The timer publishes a percentage each second. onPostExecute removes the progress
	 * notification and, on success, runs the same clipboard, refresh and notification steps as
	 * text clips.
	 */
	private class DownloadImage extends AsyncTask<String, Integer, Boolean> {

		private String imageURL;
		private String itemId;
		private int device_id;
		private ClipItem clipItem;
		/**
		 * Written by doInBackground and read by the timer's onTick to compute the percentage.
		 */
		int lenghtOfFile = 0;
		long total = 0;

		private CountDownTimer cdt;

		public DownloadImage(ClipItem _clipItem) {
			this.clipItem = _clipItem;
		}

		@Override
		protected void onPreExecute() {
			try {

				// 6,000,000 ms is 100 minutes with a 1,000 ms tick, so progress is published at
				// most once per second for that long. For example, 512,000 of 1,024,000 bytes
				// gives 50.
				cdt = new CountDownTimer(6000000, 1000) {

					public void onTick(long millisUntilFinished) {
						try {
							// Skips the division while the length is still 0, before the
							// connection has reported it.
							if (lenghtOfFile != 0) {
								publishProgress((int) ((total * 100) / lenghtOfFile));
							}
						} catch (Exception ex) {

						}
					}

					public void onFinish() {

					}

				};

				// The cancel button on the progress notification sends a broadcast to
				// CancelDownloadingReceiver.
				Intent deleteIntent = new Intent(getApplicationContext(),
						CancelDownloadingReceiver.class);
				PendingIntent pendingIntentCancel = PendingIntent
						.getBroadcast(getApplicationContext(), 0, deleteIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder = new NotificationCompat.Builder(
						getApplicationContext())
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentTitle(
								getApplicationContext().getString(
										R.string.strDownloadingImage))
						.setTicker(
								getApplicationContext().getString(
										R.string.strStartingDownload))
						.addAction(
								android.R.drawable.ic_menu_close_clear_cancel,
								getApplicationContext().getString(
										R.string.strCancelDownloading),
								pendingIntentCancel);

				Intent notificationIntent = new Intent();
				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setFullScreenIntent(contentIntent, true);

				mBuilder.setProgress(100, 0, false).setOngoing(true);

				// Puts the service in the foreground under id 321123 with a 0% bar, so the
				// download notification replaces any clip notification in that slot.
				startForeground(321123, mBuilder.build());
			} catch (Exception ex) {

			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				// The percentage is shown both as the bar position and as the text line; posting
				// again under the same id updates the existing notification.
				mBuilder.setProgress(100, values[0], false).setOngoing(true);
				mBuilder.setContentText("" + values[0]);
				startForeground(321123, mBuilder.build());
			} catch (Exception ex) {

			}

		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			InputStream input = null;
			OutputStream output = null;
			File target = null;
			try {
				// The timer starts before the connection opens, and it publishes nothing until the
				// length is known.
				cdt.start();

				imageURL = params[0];
				itemId = params[1];
				device_id = Integer.parseInt(params[2]);

				// A new flag clears any cancel left over from an earlier download.
				abort = new AtomicBoolean(false);

				URL url = new URL(imageURL);
				conectionImage = url.openConnection();
				// This connection is used only for the content length; the bytes are read through
				// url.openStream below.
				conectionImage.connect();
				// used by the timer to show a 0-100% progress bar
				lenghtOfFile = conectionImage.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream(),
						8192);

				// Save Image In Device
				File folder = new File(Environment.getExternalStorageDirectory()
						+ "/SelmeRex/Image/");
				// mkdirs creates the whole folder chain if any part of it is missing.
				if (!folder.exists()) {
					folder.mkdirs();
				}
				// Uses the same name that downloadIncrementNew checked, so the existence check
				// there and the write here refer to one file.
				target = getImageFile(StaticMethods.getFileName(imageURL));
				if (target == null) {
					input.close();
					return false;
				}
				output = new FileOutputStream(target);

				// Reading in 1 KB chunks bounds how much is written after a cancel before the flag
				// is seen.
				byte data[] = new byte[1024];

				int count;
				while ((count = input.read(data)) != -1) {

					if (abort.get()) {
						output.close();
						input.close();

						// Delete file
						File file = getImageFile(StaticMethods.getFileName(clipItem
								.getUrl()));
						if (file != null && file.exists())
							file.delete();

						return false;
					}

					// The running total feeds the timer's percentage calculation.
					total += count;

					int subProgress = (int) ((total * 100) / lenghtOfFile);

					output.write(data, 0, count);

				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				result = true;
			} catch (Exception e) {
				// The streams are closed and the partial file removed, so a later push downloads
				// the file again.
				try {
					if (output != null)
						output.close();
				} catch (IOException ex) {
				}
				try {
					if (input != null)
						input.close();
				} catch (IOException ex) {
				}
				// A non-null output means the target file was already created, so it must be
				// removed.
				if (output != null)
					target.delete();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Stopping the foreground removes the progress notification; only a successful
				// download leads to a refresh and a new clip notification.
				cdt.onFinish();
				cdt.cancel();
				stopForeground(true);
				if (result) {
					autoReplaceClipBoard(clipItem);
					sendBroadCastToMainActivity(SelmeRexConstant.mainActivityClipItemRefresh);
					generateNotificationOrder(GcmIntentService.this, clipItem);

				}

			} catch (Exception ex) {

			}

		}

	}

}
