/*
 * Uploads one local file to the server as a foreground service with a progress notification, and
 * keeps a local database row for it. onStartCommand reads the "location" array and passes it to
 * postImageToSelmeRexServer, which builds an authorized multipart POST, posts the notification and
 * registers a response handler. The handler adds the row in onStart and saves byte counts in
 * onProgress, which a one-second timer turns into progress. On success it rewrites the row with
 * the server's data; on failure it deletes the row. Static fields share the client, builder, row
 * ids and context with the static cancel and hide helpers.
 */
package com.selmerex.android.backgroundservices;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.selmerex.android.SelmeRexConstant;
import com.selmerex.android.R;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.db.ClipItem.ClipType;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;
import com.selmerex.android.utils.StaticMethods;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingService extends Service {

	/**
	 * ClipId for canceling database record
	 */
	private static ArrayList<String> clipID = null;

	private AsyncHttpClient client;

	private AsyncHttpClient clientUpload;
	/**
	 * Static so cancelUploadingProcess can reach the request; each call to
	 * postImageToSelmeRexServer replaces it, so cancelling acts on the latest upload only.
	 */
	private static AsyncHttpClient clientUploadImage; // cancel upload process

	private SessionManager sessionManager;
	/**
	 * Application context shared with the static cancel/hide helpers
	 */
	private static Context baseContext;

	/**
	 * Stores the application context before any start command, since onStartCommand, the response
	 * handler and the static helpers all read this field rather than the service instance.
	 */
	@Override
	public void onCreate() {
		// getting base context
		baseContext = getApplicationContext();
		super.onCreate();
	}

	/**
	 * Returning null means the service cannot be bound; it runs only through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new SessionManager on each start means the token in the Authorization header is read
		// at the time of this upload.
		sessionManager = new SessionManager(baseContext);
		// The extra must be a String array; any other type stored under "location" throws
		// ClassCastException at this cast.
		String[] fileLocations = (String[]) intent.getExtras().get("location");

		// posting image
		if (fileLocations != null && fileLocations.length > 0)
			postImageToSelmeRexServer(fileLocations);

		// START_NOT_STICKY keeps the system from restarting the service after it is killed, so
		// every run begins from an intent that carries the location extra.
		return START_NOT_STICKY;
	}

	/**
	 * Stopping uploading process
	 */
	public static void cancelUploadingProcess() {
		// Deletes each local row recorded in onStart, aborts the requests tied to this context
		// with interruption, then stops the service. An exception at any step skips the rest of
		// the block, but the toast below still shows.
		try {
			// deleting local database record related to in this uplaoding...
			DatabaseHandler databaseHandler = new DatabaseHandler(baseContext);
			if (clipID != null && clipID.size() > 0)
				for (int i = 0; i < clipID.size(); i++)
					databaseHandler.deleteClipItemByLocalId(clipID.get(i));

			// stopping uploging process
			clientUploadImage.cancelRequests(baseContext, true);
			Intent i = new Intent(baseContext, LoadingService.class);
			baseContext.stopService(i);
		} catch (Exception err) {
		}

		Toast.makeText(baseContext, baseContext.getString(R.string.strUplaodCancled),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Static so hideUploadingProcess can reach the notification built by the latest upload; it
	 * stays null until postImageToSelmeRexServer has run.
	 */
	private static NotificationCompat.Builder mBuilder;

	/**
	 * The change reaches the screen only when the builder is posted again, which the progress
	 * timer does on each tick once a total size is known.
	 */
	public static void hideUploadingProcess() {
		try {
			// removing the full screen intent from the upload notification
			mBuilder.setFullScreenIntent(null, true);
		} catch (Exception err) {
		}
	}

	/**
	 * Reads the MediaStore DATA column of the first row to turn a content URI into a path; if the
	 * query returns null or reading the row throws, the URI's own path is returned instead.
	 */
	private String getFilePathFromContentUri(Uri selectedFile,
			ContentResolver contentResolver) {
		String filePath;
		try {
			String[] filePathColumn = { MediaStore.MediaColumns.DATA };

			Cursor cursor = contentResolver.query(selectedFile, filePathColumn,
					null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
			cursor.close();
		} catch (Exception e) {
			filePath = selectedFile.getPath();
		}

		return filePath;
	}

	public void postImageToSelmeRexServer(final String[] fileStorageUrl) {
		try {
			// A null or empty array returns before any client, notification or row is created.
			if (fileStorageUrl == null || fileStorageUrl.length == 0)
				return;
			// Each upload gets a fresh client carrying the session token, so earlier requests are
			// not reused.
			clientUploadImage = new AsyncHttpClient();
			clientUploadImage.addHeader("Authorization", "Token token="
					+ sessionManager.getToken());
			
			RequestParams params = new RequestParams();
			try {

				// Adding images into params
				File[] file = new File[fileStorageUrl.length];
				for (int i = 0; i < file.length; i++)
					file[i] = new File(fileStorageUrl[i]);
				
					try {
						// only the first file is uploaded
						params.put("file", file[0]);
					} catch (Exception err) {
						// If put fails, for example on a missing file, the error is reported and
						// the request is still sent, without the file part.
						Rollbar.reportException(err, "selmerex", "selmerex");
					}

				// setup intent for cancel and hide uploading.
				Intent cancelIntent = new Intent(this,
						CancelLoadingServiceReceiver.class);
				// Both broadcasts go to the same receiver class and differ in request code (0 and
				// 1) and the "action" extra. Distinct request codes keep FLAG_UPDATE_CURRENT from
				// merging them, which would give both buttons the second extra.
				PendingIntent pendingIntentCancel = PendingIntent
						.getBroadcast(this, 0, cancelIntent.putExtra("action",
								0),
								PendingIntent.FLAG_UPDATE_CURRENT);

				Intent hideIntent = new Intent(this,
						CancelLoadingServiceReceiver.class);
				PendingIntent pendingIntentHide = PendingIntent.getBroadcast(
						this, 1, hideIntent.putExtra("action",
								1),
						PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder = new NotificationCompat.Builder(this);

				mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload)
						.setContentTitle(
								baseContext.getString(R.string.ntfUploadTitle))
						.setTicker(
								baseContext.getString(R.string.ntfUploadTicker))
						.addAction(android.R.drawable.ic_menu_close_clear_cancel,
								baseContext.getString(R.string.ntfUploadCancel),
								pendingIntentCancel)
						.addAction(0,
								baseContext.getString(R.string.ntfUploadHide),
								pendingIntentHide);

				// An intent with no component or action serves as the full-screen target;
				// hideUploadingProcess removes it later.
				Intent notificationIntent = new Intent();

				notificationIntent
						.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						0, notificationIntent, 0);

				mBuilder.setFullScreenIntent(pendingIntent, true);
				// Determinate bar from 0 to 100. Ongoing, so it cannot be swiped away during the
				// upload.
				mBuilder.setProgress(100, 0, false).setOngoing(true);

				// Foreground status keeps the process alive while the request runs; onTick reuses
				// the same id, so each post replaces this notification instead of adding one.
				startForeground(12345, mBuilder.build());

				// The post is asynchronous: this method returns at once and the handler callbacks
				// below carry the upload forward.
				clientUploadImage.post(
					baseContext,
					ApiParams.getUrl() + "image_clipboards/upload", params,
						new AsyncHttpResponseHandler() {

					private CountDownTimer cdt;
					// Written by onProgress and read by the timer; a total of 0 means no progress
					// has arrived yet, and the tick then skips the redraw.
					private int _bytesWritten=0;
					private int _totalSize=0;
					private String uploadedFileName = "";
					private DateFormat df = null;
					private ClipItem clipItem = null;
					// Replaced in onStart by the session's device id.
					private String defaultDeviceId = "-1";
					private DatabaseHandler databaseHandler = null;

					/**
					 * Start uploading process
					 */
					@Override
					public void onStart() {

						databaseHandler = new DatabaseHandler(baseContext);
						defaultDeviceId = sessionManager
								.getDeviceId();

						// create new clipItem
						df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

						// Only the first file is uploaded, so only it gets a local row.
						// Rows start with item id "-1", isReceived 1 and isSent 0. A non-numeric
						// device id makes parseInt throw.
						clipID = new ArrayList<String>();
						for (int i = 0; i < 1; i++) {
							clipItem = new ClipItem("-1",
									Integer.parseInt(defaultDeviceId),
									"ImageClipboard",
									StaticMethods
											.getMimeType(fileStorageUrl[i]),
									df.format(new Date()), "",
									StaticMethods.getFileName(fileStorageUrl[i]),
									fileStorageUrl[i],
									1,
									0);
							clipID.add(String.valueOf(databaseHandler
									.addClipItem(clipItem,
											defaultDeviceId)));
							// After the loop this holds the uploaded file's name.
							uploadedFileName = StaticMethods.getFileName(fileStorageUrl[i]);
						}
						
						// refreshes the notification progress every second
						cdt = new CountDownTimer(100 * 60 * 1000, 1000) {

							@Override
							public void onTick(long millisUntilFinished) {

								try {
										if (_totalSize != 0) {
											// Example: 512,000 of 2,048,000 bytes gives 25. The
											// product is a long, so large files do not overflow.
											int totProgress = (int) ((_bytesWritten * 100L)
													/ _totalSize);

											mBuilder.setProgress(100,
													totProgress, false)
													.setOngoing(true);
											// Re-posting under the same id updates the existing
											// notification in place.
											startForeground(12345,
													mBuilder.build());
										}
								} catch (Exception err) {
								}
							}

							@Override
							public void onFinish() {
							}
						};

						// The timer runs for up to 6,000,000 ms (100 minutes), ticking each second
						// until the handler's onFinish cancels it.
						cdt.start();

						super.onStart();
					}

					/**
					 * Stores the upload progress
					 */
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						// Only the latest counts are kept; the bar is redrawn by the timer, not
						// here, so updates happen at most once per second.
						try {
							super.onProgress(bytesWritten, totalSize);

							_bytesWritten = bytesWritten;
							_totalSize = totalSize;
						} catch (Exception err) {

						}
					}

					/**
					 * When the process finished it stops the progress timer
					 */
					@Override
					public void onFinish() {
						try {
							super.onFinish();
							// This runs the timer's empty callback; cancel() on the next line is
							// what stops the ticks.
							cdt.onFinish();
							cdt.cancel();
						} catch (Exception err) {

						}
					}

					/**
					 * When the uploading process failed
					 */
					@Override
					public void onFailure(int statusCode, Throwable error,
							String content) {
						// Removes every row added in onStart, shows the error text and stops the
						// service. onSuccess also comes here, with status 0, when the reply cannot
						// be used.
						try {
							// deleting previous clipboard items !
							if (clipID != null && clipID.size() > 0)
								for (int i = 0; i < clipID.size(); i++)
									databaseHandler.deleteClipItemByLocalId(clipID
											.get(i));
							Toast.makeText(baseContext, error.toString(),
									Toast.LENGTH_LONG).show();

							Intent i = new Intent(LoadingService.this, LoadingService.class);

			            	stopService(i);
							super.onFailure(statusCode, error, content);
						} catch (Exception e) {
						}
					}

					/**
					 * When the uploading process finished successfuly
					 */
					@Override
					public void onSuccess(String content) {
	                    JSONArray jaData = null;
                        try {
                            // A body that is not a JSON array is a failed upload.
                            jaData = new JSONArray(content);
                        } catch (Exception e) {
                            onFailure(0, e, content);
                            return;
                        }

						try {
							// Only the first element of the array is read; getString throws when a
							// field is missing, which sends control to the catch below.
							JSONObject json = jaData.getJSONObject(0);
							String id, device_id, file_url;

							id = json.getString("id");
							device_id = json.getString("device_id");
							file_url = json.getString("file_url");

							clipItem.setItemId(id);
							// The server's device_id must be numeric text, or parseInt throws and
							// the upload is handled as failed.
							clipItem.set_device_id(Integer.parseInt(device_id));

							clipItem.setContetnType(json
									.getString("content_type"));

							// The same content-type ladder as the ClipItem constructor, without
							// the text checks: a non-empty type that none of the checks match
							// gives OTHER_FILE_FORMAT, and an empty one gives NONE.
							if (StaticMethods.isImage(clipItem
									.getContetnType())) {
								clipItem.setClipType(ClipType.IMAGE);
							} else if (StaticMethods.isVideo(clipItem
									.getContetnType())) {
								clipItem.setClipType(ClipType.VIDEO);
							} else if (StaticMethods.isTextPlain(clipItem
									.getContetnType())) {
								clipItem.setClipType(ClipType.TEXT_PLAIN);
							} else if (clipItem.getContetnType() != null
									&& !clipItem.getContetnType().equals("")) {
								clipItem.setClipType(ClipType.OTHER_FILE_FORMAT);
							} else {
								clipItem.setClipType(ClipType.NONE);
							}

							if (clipItem.getContetnType() == null
									|| clipItem.getContetnType().equals("")) {
								clipItem.setContetnType(json
										.getString("content_type"));

								clipItem.setClipType(ClipType.OTHER_FILE_FORMAT);
							}

							clipItem.setUrl(file_url);
							clipItem.setIsReceived(1);
							// The local row from onStart is then updated with this server item.
							clipItem.setIsSent(1);
							// save to database

							for (int i = 0; i < clipID.size(); i++)
								databaseHandler.updateClipItem(
										clipItem,
										clipID.get(i));

							Toast.makeText(baseContext, baseContext.getString(R.string.strUploadedSuccessfuly), Toast.LENGTH_LONG).show();
							// The broadcast below uses the application context, which stays valid
							// after the service stops itself.
							LoadingService.this.stopSelf();

							// refreshing main activity
							Intent refresh = new Intent();
							// Every receiver registered for this action is told that the clip rows
							// have changed.
							refresh.setAction(SelmeRexConstant.mainActivityClipItemRefresh);
							baseContext.sendBroadcast(refresh);

						} catch (Exception err) {
							// A reply without the clip's fields is a failed upload.
							onFailure(0, err, content);
						}
					}
				});

			} catch (Exception err) {
			}

		} catch (Exception err) {
		}
	}

}
