/*
 * Shows one clip, passed in as a serialized ClipItem extra. onCreate cancels the notification that
 * launched it and sends users who are not logged in to the login flow. After that, initView binds
 * the views and buttons and fillClipData fills the header and chooses a body. Text-like clips go
 * straight into the long text view. File clips are shown by loadClipFileInControls, either at once
 * or, for a missing image-folder file, after DownloadClipFile finishes once storage permission is
 * held. The clipItem field is shared by the menu, the search highlight and the copy, share and
 * delete buttons. The video position is kept across recreation through the saved state.
 */
package com.selmerex.android.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.selmerex.android.SelmeRexConstant;
import com.selmerex.android.R;
import com.selmerex.android.asynctaskclasses.DownloadClipFile;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.manager.ClipActions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.touchimageview.TouchImageView;
import com.selmerex.android.utils.StaticMethods;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ClipItemActivity extends AppCompatActivity {

    private Typeface latoRegular;
    private Typeface latoLight;
    private Toolbar toolbar;
    private LinearLayout llClipItemContent;
    private View vwClipItemIndicator;
    private ImageView imgClipItemPhoto;
    private TextView txtClipItemText;
    private TextView txtClipItemInfo;
    private TextView txtClipItemLongText;
    private ImageView imgClipItemImage;
    private VideoView vvwClipItemVideo;
    /**
     * Created on the first loadVideo call and reused afterwards.
     */
    private MediaController mediaControls;
    /**
     * Replaced on each loadVideo call. The prepared and error listeners dismiss whatever instance
     * the field holds when they fire.
     */
    private ProgressDialog progressDialog;
    /**
     * Playback position in milliseconds. It is 0 on a fresh start; onRestoreInstanceState sets it,
     * and onPrepared reads it to choose between starting and pausing.
     */
    private int position = 0;
    private ImageButton btnShareClipItem;
    private ImageButton btnDeleteClipItem;
    private ImageButton btnCopyClipItem;

    private boolean isNotification = false;
    /**
     * Null until fillClipData reads it from the intent. The menu and button handlers rely on it
     * being set.
     */
    private ClipItem clipItem = null;
    private SessionManager sessionManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_clipitem);

            // A notification launch also carries "notificationId", which defaults to 0 when
            // absent.
            isNotification = getIntent().getBooleanExtra("isNotification", false);
            if (isNotification) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(getIntent().getIntExtra("notificationId", 0));
            }

            sessionManager = new SessionManager(getApplicationContext());
            // When not logged in, the views are never bound and no clip is loaded. checkLogin
            // takes over.
            if (!sessionManager.isLoggedIn()) {
                sessionManager.checkLogin(this);
            } else {

                // initView must run first, because fillClipData writes into the views it binds.
                initView();
                fillClipData();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as the back button. The item is still passed on to super afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Image and video clips get no menu. Every other type gets the search action, which
        // highlights text in the long text view.
        if (clipItem.getClipType() == ClipItem.ClipType.IMAGE || clipItem.getClipType() == ClipItem.ClipType.VIDEO) {

        } else {

            getMenuInflater().inflate(R.menu.activity_main_text, menu);

            // Associate searchable configuration with the SearchView
            SearchManager searchManager = (SearchManager) getApplicationContext().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // The search ignores case, and only the first match is marked. For "Hello
                    // World" and the query "wor", startIndex is 6 and lastIndex is 9, so "Wor" is
                    // highlighted.
                    int startIndex = txtClipItemLongText.getText().toString().toLowerCase().indexOf(newText.toLowerCase());
                    int lastIndex = startIndex + newText.length();


                    if (startIndex > -1) {
                        // Starts from the plain text, so earlier highlights are dropped, and lays a
                        // transparent background and black text over it before the match is marked
                        // in a fresh copy.
                        Spannable resetSpan = new SpannableString(txtClipItemLongText.getText().toString());
                        resetSpan.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, txtClipItemLongText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        resetSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, txtClipItemLongText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtClipItemLongText.setText(resetSpan);

                        Spannable highlightSpan = new SpannableString(txtClipItemLongText.getText());
                        highlightSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.SelmeRexBarColor)), startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        highlightSpan.setSpan(new ForegroundColorSpan(Color.WHITE), startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtClipItemLongText.setText(highlightSpan);
                    } else {
                        // No match: the plain text is restored with transparent background and
                        // black text, which removes any earlier highlight.
                        Spannable resetSpan = new SpannableString(txtClipItemLongText.getText().toString());
                        resetSpan.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, txtClipItemLongText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        resetSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, txtClipItemLongText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtClipItemLongText.setText(resetSpan);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting does nothing more, because matches are already highlighted while
                    // typing.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(textChangeListener);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the video position and pauses playback so it can be resumed at the same point
        // after recreation.
        super.onSaveInstanceState(savedInstanceState);
        // Store current position.
        savedInstanceState.putInt("Position", vvwClipItemVideo.getCurrentPosition());
        vvwClipItemVideo.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Get saved position.
        position = savedInstanceState.getInt("Position");
        // Storing the position in the field also lets onPrepared seek there and pause, instead of
        // starting playback again.
        vvwClipItemVideo.seekTo(position);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result counts, whatever the request code. A denial leaves all body views
        // hidden, as fillClipData left them.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadFile();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initView() {
        // Both faces are loaded from the app's assets. Only the light face is applied, to the
        // header texts.
        latoRegular = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
        latoLight = Typeface.createFromAsset(getAssets(), "fonts/latolight.ttf");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the up arrow, which onOptionsItemSelected turns into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llClipItemContent = findViewById(R.id.llClipItemContent);
        vwClipItemIndicator = findViewById(R.id.vwClipItemIndicator);
        imgClipItemPhoto = findViewById(R.id.imgClipItemPhoto);
        txtClipItemText = findViewById(R.id.txtClipItemText);
        txtClipItemInfo = findViewById(R.id.txtClipItemInfo);

        txtClipItemText.setTypeface(latoLight);
        txtClipItemInfo.setTypeface(latoLight);

        txtClipItemLongText = findViewById(R.id.txtClipItemLongText);
        // The cast requires the layout's view to be a TouchImageView; any other view type throws
        // here.
        imgClipItemImage = (TouchImageView) findViewById(R.id.imgClipItemImage);
        vvwClipItemVideo = findViewById(R.id.vvwClipItemVideo);

        // Tapping the header opens the clip through ClipActions.viewClipItem, except for NONE,
        // TEXT and IMAGE clips, which are already shown in full on this screen.
        llClipItemContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clipItem.getClipType() == ClipItem.ClipType.NONE || clipItem.getClipType() == ClipItem.ClipType.TEXT || clipItem.getClipType() == ClipItem.ClipType.IMAGE) {
                } else {
                    ClipActions.viewClipItem(ClipItemActivity.this, clipItem);
                }
            }
        });

        btnCopyClipItem = findViewById(R.id.btnCopyClipItem);
        btnCopyClipItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Errors from ClipActions are swallowed in all three button handlers, so a
                    // failed action leaves the screen unchanged.
                    ClipActions.copyItem(ClipItemActivity.this, clipItem, true);
                } catch (Exception e) {
                }
            }
        });

        btnShareClipItem = findViewById(R.id.btnShareClipItem);
        btnShareClipItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipActions.shareClipItem(ClipItemActivity.this, clipItem);
                } catch (Exception e) {

                }
            }
        });

        btnDeleteClipItem = findViewById(R.id.btnDeleteClipItem);
        btnDeleteClipItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipActions.deleteClipItem(ClipItemActivity.this, clipItem);
                } catch (Exception e) {
                }
            }
        });

    }

    private void fillClipData() {
        try {
            // A missing extra leaves clipItem null, and the catch below closes the screen.
            clipItem = (ClipItem) getIntent().getSerializableExtra("ClipItem");

            // The title and the info line both show the clip type's display name.
            getSupportActionBar().setTitle(clipItem.getClipType().toString(this));

            // Texts longer than 20 characters are cut to their first 19 characters plus "...". A
            // 25-character text therefore shows as 22 characters; 20 or fewer are shown whole.
            txtClipItemText.setText(clipItem.getText().length() > 20 ? clipItem.getText().substring(0, 19) + "..." : clipItem.getText());
            txtClipItemInfo.setText(clipItem.getClipType().toString(this));

            // Sets the indicator colour and icon for each type. NONE and any type without a case
            // keep the layout's defaults.
            switch (clipItem.getClipType()) {
                case URL:
                    vwClipItemIndicator.setBackgroundColor(Color.parseColor("#1186C0"));
                    imgClipItemPhoto.setImageResource(R.drawable.img_clipitem_url);
                    break;
                case MOBPHONE:
                    vwClipItemIndicator.setBackgroundColor(Color.parseColor("#A3D407"));
                    imgClipItemPhoto.setImageResource(R.drawable.img_clipitem_phone);
                    break;
                case EMAIL:
                    vwClipItemIndicator.setBackgroundColor(Color.parseColor("#406B7A"));
                    imgClipItemPhoto.setImageResource(R.drawable.img_clipitem_mail);
                    break;
                case TEXT:
                    vwClipItemIndicator.setBackgroundColor(Color.parseColor("#F99B42"));
                    imgClipItemPhoto.setImageResource(R.drawable.img_clipitem_textfolder);
                    break;
                case IMAGE:
                    vwClipItemIndicator.setBackgroundColor(Color.parseColor("#796EFF"));
                    imgClipItemPhoto.setImageResource(R.drawable.img_clipitem_photo);
                    break;
                case VIDEO:
                    vwClipItemIndicator.setBackgroundColor(Color.parseColor("#46CAB5"));
                    imgClipItemPhoto.setImageResource(R.drawable.img_clipitem_video);
                    break;
                case TEXT_PLAIN:
                    vwClipItemIndicator.setBackgroundColor(Color.parseColor("#FB0054"));
                    imgClipItemPhoto.setImageResource(R.drawable.img_clipitem_doc);
                    break;
                case OTHER_FILE_FORMAT:
                    vwClipItemIndicator.setBackgroundColor(Color.parseColor("#673AB7"));
                    imgClipItemPhoto.setImageResource(R.drawable.img_clipitem_otherfile);
                    break;
            }

            // All three body views are hidden first, so each branch below only has to show the one
            // it needs.
            txtClipItemLongText.setVisibility(View.GONE);
            imgClipItemImage.setVisibility(View.GONE);
            vvwClipItemVideo.setVisibility(View.GONE);
            // These four types keep their content in a file at getFileStorage(). The remaining
            // types carry their content in getText().
            if (clipItem.getClipType() == ClipItem.ClipType.IMAGE || clipItem.getClipType() == ClipItem.ClipType.VIDEO || clipItem.getClipType() == ClipItem.ClipType.TEXT_PLAIN || clipItem.getClipType() == ClipItem.ClipType.OTHER_FILE_FORMAT) {
                File file = new File(clipItem.getFileStorage());
                // Only a missing file whose path contains "/SelmeRex/Image/" is downloaded. Any
                // other path is loaded as it is, even if absent.
                if (!file.exists() && file.getAbsolutePath().contains("/SelmeRex/Image/")) {
                    // Without permission, the download waits for onRequestPermissionsResult, which
                    // calls downloadFile.
                    boolean isWriteGranted = StaticMethods.isStoragePermissionGranted(this, SelmeRexConstant.requestCodeGrantPermissionToDownloadFile);
                    if (isWriteGranted) {
                        downloadFile();
                    }
                } else {
                    loadClipFileInControls();
                }

            } else {
                // URL, phone, e-mail, text and NONE clips show their full text in the long text
                // view.
                txtClipItemLongText.setVisibility(View.VISIBLE);
                imgClipItemImage.setVisibility(View.GONE);
                vvwClipItemVideo.setVisibility(View.GONE);
                txtClipItemLongText.setText(clipItem.getText());
            }
        } catch (Exception e) {
            // A missing or unreadable clip leaves nothing to show: say so and close.
            Toast.makeText(getApplicationContext(), getString(R.string.tstClipNotShown), Toast.LENGTH_LONG).show();
            // Closes the screen after the toast, so the user never sees a half-filled screen.
            finish();
        }
    }

    private void downloadFile() {
        // The task receives the current clipItem. The callbacks below run once the task is done.
        DownloadClipFile downloadClipFile = new DownloadClipFile(this, clipItem);
        downloadClipFile.resultDownloadClipFile = new DownloadClipFile.IResultDownloadClipFile() {
            // The callback's ClipItem argument is not used. loadClipFileInControls reads the
            // activity's clipItem field.
            @Override
            public void processFinish(ClipItem clipItem) {
                try {
                    loadClipFileInControls();
                } catch (Exception e) {

                }
            }

            // A failed download does nothing, so the body views stay hidden.
            @Override
            public void processFinish(Exception ex) {

            }
        };
        // Runs the download without blocking this method. The screen shows only the header until
        // the callback fires.
        downloadClipFile.execute();
    }

    private void loadClipFileInControls() {
        try {

            // Each branch shows one of the three body views. OTHER_FILE_FORMAT reaches the last
            // branch and shows none, so that type can only be opened by tapping the header.
            if (clipItem.getClipType() == ClipItem.ClipType.IMAGE) {
                txtClipItemLongText.setVisibility(View.GONE);
                imgClipItemImage.setVisibility(View.VISIBLE);
                vvwClipItemVideo.setVisibility(View.GONE);

                File imgFile = new File(clipItem.getFileStorage());
                // Asks StaticMethods for a bitmap with 1000 by 1000 as the requested size, rather
                // than decoding the file directly.
                Bitmap myBitmap = StaticMethods.decodeSampledBitmapFromResource(imgFile.getAbsolutePath(), 1000, 1000);

                imgClipItemImage.setImageBitmap(myBitmap);
            } else if (clipItem.getClipType() == ClipItem.ClipType.VIDEO) {
                txtClipItemLongText.setVisibility(View.GONE);
                imgClipItemImage.setVisibility(View.GONE);
                vvwClipItemVideo.setVisibility(View.VISIBLE);
                // loadVideo sets up the controller and progress dialog, then prepares the video
                // asynchronously.
                loadVideo();
            } else if (clipItem.getClipType() == ClipItem.ClipType.TEXT_PLAIN) {
                txtClipItemLongText.setVisibility(View.VISIBLE);
                imgClipItemImage.setVisibility(View.GONE);
                vvwClipItemVideo.setVisibility(View.GONE);
                // The file is read on the calling thread, and readFromFile returns whatever text
                // it managed to read.
                txtClipItemLongText.setText(readFromFile(clipItem.getFileStorage()));
            } else {
                txtClipItemLongText.setVisibility(View.GONE);
                imgClipItemImage.setVisibility(View.GONE);
                vvwClipItemVideo.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Errors are reported to Rollbar under the "selmerex" labels, and the screen stays as
            // it was.
            Rollbar.reportException(e, "selmerex", "selmerex");
        }
    }

    private void loadVideo() {
        try {

            // Keeping one controller means later calls reuse the same instance.
            if (mediaControls == null) {
                // create an object of media controller
                mediaControls = new MediaController(this);
            }

            // create a progress dialog shown while the video loads
            progressDialog = new ProgressDialog(this);
            // set a title for the progress bar
            progressDialog.setTitle("JavaCodeGeeks Android Video View Example");
            // set a message for the progress bar
            progressDialog.setMessage("Loading...");
            //set the progress bar not cancelable on users' touch
            progressDialog.setCancelable(false);
            // show the progress bar
            progressDialog.show();

            // set the media controller in the VideoView
            vvwClipItemVideo.setMediaController(mediaControls);
            // set the uri for the video view
            vvwClipItemVideo.setVideoURI(Uri.parse(clipItem.getFileStorage()));

            vvwClipItemVideo.requestFocus();

            // VideoView will wait for presentation of the first frame before starting itself
            vvwClipItemVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The non-cancelable dialog is dismissed here once the video has prepared,
                    // or by the error listener below.
                    progressDialog.dismiss();
                    // Seeking before the start-or-pause choice means a restored position is
                    // applied even when playback stays paused.
                    vvwClipItemVideo.seekTo(position);
                    if (position == 0) {
                        vvwClipItemVideo.start();
                    } else {
                        vvwClipItemVideo.pause();
                    }
                }
            });
            // A file that cannot be played never prepares, so the dialog is dismissed here too.
            // Returning false lets the video view show its own error message.
            vvwClipItemVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    progressDialog.dismiss();
                    return false;
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Ends each line with a line break, so "a" and "b" on two lines read as "a\nb\n". Uses the
     * platform charset. On failure, closes the file and returns whatever was read so far.
     */
    public String readFromFile(String fileName) {
        // Starts empty, so a file that cannot be opened yields "".
        String fileContent = "";
        BufferedReader br = null;
        try {
            File file = new File(fileName);

            FileInputStream fileInputStream = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fileInputStream));

            String in = "";
            while ((in = br.readLine()) != null) {
                // Each appended line copies the text read so far, so reading time grows with the
                // square of the file size.
                fileContent += in + "\n";
            }
            br.close();
        } catch (Exception e) {
            try {
                if (br != null) br.close();
            } catch (Exception ex) {
            }
        }
        return fileContent;
    }

    /**
     * Returns the launching intent as the result with "isDeletingClipItem" set to true and
     * RESULT_OK, then closes the screen.
     */
    public void finshActivityAfterAction() {
        try {
            Intent intent = getIntent();
            // Reusing getIntent() means the result also carries every extra this screen was
            // started with, including the ClipItem.
            intent.putExtra("isDeletingClipItem", true);
            setResult(Activity.RESULT_OK, intent);
            finish();  //finish activity
        }catch(Exception e){

        }
    }
}
