/*
 * Signs a user in from a username and password typed into the form, sending them on a background
 * thread as a form-encoded login request through ServerRequest. Each tap starts a new LoginTask,
 * which hands its own cookie set to ServerRequest.send and saves that same set in onPostExecute
 * once the JSON reply reports no error. A null reply shows the connection message. A reply that
 * cannot be parsed, or that has a non-zero error, shows the refused message.
 */
package com.welletor.panoraman;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qj.ipai.camera.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

/**
 * Sign-in form. A signed-in account fills the session in AppSettings, the cookies the server sets
 * are kept in "dmdcookies", and the screen closes with RESULT_OK.
 */
public class AccountActivity extends AppCompatActivity {
    private EditText usernameInput;
    private EditText passwordInput;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        usernameInput = (EditText) findViewById(R.id.account_username);
        passwordInput = (EditText) findViewById(R.id.account_password);
        messageText = (TextView) findViewById(R.id.account_message);
        findViewById(R.id.account_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageText.setText("");
                // The thread-pool executor lets this task run in parallel with other AsyncTasks
                // instead of waiting on the serial default; both fields are read here on the UI
                // thread.
                new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        usernameInput.getText().toString(), passwordInput.getText().toString());
            }
        });
    }

    private class LoginTask extends AsyncTask<String, Void, String> {
        /**
         * The set is new for each task, so cookies from an earlier attempt are never mixed into
         * the ones saved on success.
         */
        private Set<String> cookies = new HashSet<String>();

        @Override
        protected String doInBackground(String... params) {
            try {
                // URLEncoder makes the values safe inside the form body; for example, a password
                // "a b&c" is sent as "a+b%26c".
                String data = "action=login&username=" + URLEncoder.encode(params[0], "UTF-8")
                        + "&password=" + URLEncoder.encode(params[1], "UTF-8");

                // Any exception from encoding or the request becomes null, which onPostExecute
                // treats as no connection at all.
                return ServerRequest.send(AccountActivity.this, ServerRequest.URL_AUTH, data, cookies);
            } catch (Exception e) {
                Log.e("LoginTask", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                messageText.setText(R.string.could_not_establish_a_connection);
                return;
            }
            try {
                JSONObject jObject = new JSONObject(result);
                // A reply without an "error" key throws JSONException here and ends in the refused
                // message below.
                if (jObject.getInt("error") == 0) {
                    // commit() writes synchronously, so the cookies are on disk before the account
                    // is stored and the screen closes.
                    getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE).edit().putStringSet("dmdcookies", cookies).commit();
                    // setAccount marks the session signed in and writes the session fields to the
                    // same preferences.
                    AppSettings.setAccount(AccountActivity.this, new UserAccount(jObject.getJSONObject("account")));
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
            } catch (JSONException e) {
                Log.e("JSONException", e.getMessage() == null ? "null" : e.getMessage());
            }
            // Reached both for a non-zero error and for a reply that could not be parsed.
            messageText.setText(R.string.account_sign_in_refused);
        }
    }
}
