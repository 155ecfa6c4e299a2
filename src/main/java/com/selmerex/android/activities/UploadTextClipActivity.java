/*
 * Lets the user type a text clip and upload it through a CreateClipboard task. Once the task
 * reports a new ClipItem, the screen closes with RESULT_OK. Empty text sends nothing. A failed
 * upload shows a connection toast and keeps the screen open. Cancel leaves through the back
 * action.
 */
package com.selmerex.android.activities;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selmerex.android.R;
import com.selmerex.android.asynctaskclasses.CreateClipboard;
import com.selmerex.android.db.ClipItem;

public class UploadTextClipActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private TextInputEditText txtAddClipText;
    private Button btnAddClipText;
    private Button btnCancelClipText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_text_clip);
        initView();
    }

    /**
     * Called from onCreate after setContentView, because findViewById needs the inflated layout to
     * find these views.
     */
    private void initView(){

        txtAddClipText = (TextInputEditText)findViewById(R.id.txtAddClipText);

        btnAddClipText = (Button)findViewById(R.id.btnAddClipText);
        btnCancelClipText = (Button)findViewById(R.id.btnCancelClipText);

        btnAddClipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only a fully empty field is skipped. Text made of spaces is not trimmed, so
                    // it is still sent.
                    if(!txtAddClipText.getText().toString().equals("")){
                        CreateClipboard createClipboard = new CreateClipboard(true, UploadTextClipActivity.this);
                        createClipboard.resultCreateClipboard = new CreateClipboard.IResultCreateClipboard() {
                            @Override
                            public void processFinish(ClipItem newClipItem) {
                                // The launching intent is passed back as the result data.
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }

                            @Override
                            public void processFinish(Exception ex) {
                                // The screen stays open with the text, so the user can try again.
                                Toast.makeText(getApplicationContext(), getString(R.string.tstConnectionProblem), Toast.LENGTH_LONG).show();
                            }
                        };
                        // The text is passed to the task as typed, without trimming.
                        createClipboard.execute(txtAddClipText.getText().toString());
                    }
                }catch (Exception ex){

                }
            }
        });

        btnCancelClipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the calling screen receives the default canceled
                // result.
                onBackPressed();
            }
        });

    }
}
