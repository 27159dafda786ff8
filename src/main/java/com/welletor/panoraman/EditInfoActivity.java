/*
 * Picks one of two modes in onCreate from "is_local", so exactly one of localPanorama and panorama
 * is set, and the save handler tests localPanorama to choose its path. A local panorama is written
 * straight to its info.json on the UI thread. A server panorama is posted as a form with publicid,
 * title, description and tags by EditTask. Only a "success" of true in the JSON reply closes the
 * screen; otherwise a toast appears and the user can tap save again.
 */
package com.welletor.panoraman;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.qj.ipai.camera.R;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Edits the title, description and tags of a panorama: a LocalPanorama ("is_local" true) in its
 * folder's info.json, a Panorama of the signed-in user on the server. Answers RESULT_OK once saved.
 */
public class EditInfoActivity extends AppCompatActivity {

    private EditText titleText, descriptionText, tagsText;
    private LocalPanorama localPanorama;
    private Panorama panorama;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        titleText = (EditText) findViewById(R.id.edit_info_title);
        descriptionText = (EditText) findViewById(R.id.edit_info_description);
        tagsText = (EditText) findViewById(R.id.edit_info_tags);

        // A missing extra counts as false, which means server mode.
        if (getIntent().getBooleanExtra("is_local", false)) {
            localPanorama = (LocalPanorama) getIntent().getSerializableExtra("panorama_item");
            // loadInfo refreshes the fields from info.json, so the form shows what is currently in
            // the folder.
            localPanorama.loadInfo();
            titleText.setText(localPanorama.getTitle());
            descriptionText.setText(localPanorama.getDescription());
            // The tags list is joined with commas; tags stored as "a,b" appear as "a,b".
            tagsText.setText(AppSettings.joinTags(localPanorama.getTags()));
        } else {
            panorama = (Panorama) getIntent().getSerializableExtra("panorama_item");
            titleText.setText(panorama.getTitle());
            descriptionText.setText(panorama.getDescription());
            // Server tags are already a single string and are shown as they arrive.
            tagsText.setText(panorama.getTags());
        }

        findViewById(R.id.edit_info_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localPanorama != null) {
                    // parseTags trims each tag and drops blank ones, so "a, ,b " is saved as
                    // "a,b". The write happens right here, and the screen closes straight after
                    // it.
                    localPanorama.saveInfo(titleText.getText().toString(), descriptionText.getText().toString(),
                            AppSettings.parseTags(tagsText.getText().toString()));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The public id is the task's only parameter; the text fields are read in
                    // onPreExecute.
                    new EditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, panorama.getPublicId());
                }
            }
        });
    }

    private class EditTask extends AsyncTask<String, Void, Boolean> {
        String title, description, tags;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the views are read here and not in
            // doInBackground.
            title = titleText.getText().toString();
            description = descriptionText.getText().toString();
            tags = tagsText.getText().toString();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Unlike the local path, the tags go to the server exactly as typed, without going
                // through parseTags.
                String data = "publicid=" + URLEncoder.encode(params[0], "UTF-8")
                        + "&title=" + URLEncoder.encode(title, "UTF-8")
                        + "&description=" + URLEncoder.encode(description, "UTF-8")
                        + "&tags=" + URLEncoder.encode(tags, "UTF-8");
                String response = ServerRequest.send(EditInfoActivity.this,
                        "https://www.pano-service.example/api/edit/info/", data, null);
                // A reply without "success" throws and ends as false, like a failed request.
                return new JSONObject(response).getBoolean("success");
            } catch (Exception e) {
                Log.e("EditInfoActivity", e.getMessage() == null ? "null" : e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On false the screen stays open with the typed values intact.
            if (success) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(EditInfoActivity.this, R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
