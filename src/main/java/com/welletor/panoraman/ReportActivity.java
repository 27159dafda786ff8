/*
 * Posts a report for one panorama from a background task and judges the reply by its JSON
 * "success" flag. True shows a confirmation toast and closes the screen; a failed request, an
 * unreadable reply or false shows a failure toast and keeps the typed reason for another try.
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

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Sends a reason to report the panorama whose public id is in the "pano_id" extra.
 */
public class ReportActivity extends AppCompatActivity {
    private String URL_REPORT = "https://www.pano-service.example/api/report/";
    private EditText reasonInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        reasonInput = (EditText) findViewById(R.id.report_reason);
        findViewById(R.id.report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the main thread at tap time and passed as the task's only
                // parameter, and each tap starts a new request.
                new ReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reasonInput.getText().toString());
            }
        });
    }

    private class ReportTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // Only the reason is form-encoded, so characters such as & and = in it cannot
                // split the body: "spam & copy" is sent as "spam+%26+copy".
                String data = "publicid=" + getIntent().getStringExtra("pano_id")
                        + "&reason=" + URLEncoder.encode(params[0], "UTF-8");

                return ServerRequest.send(ReportActivity.this, URL_REPORT, data, null);
            } catch (Exception e) {
                // Any failure, including a network error, becomes a null result, which
                // onPostExecute shows as not sent.
                Log.e("ReportTask", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            boolean sent = false;
            if (result != null) {
                try {
                    // A missing or non-boolean "success" throws here and leaves sent false.
                    sent = new JSONObject(result).getBoolean("success");
                } catch (JSONException e) {
                    Log.e("JSONException", e.getMessage() == null ? "null" : e.getMessage());
                }
            }
            if (sent) {
                Toast.makeText(ReportActivity.this, R.string.report_sent, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(ReportActivity.this, R.string.report_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
