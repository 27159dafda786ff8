package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.qj.ipai.camera.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list loaded from one server URL, a row per element of one JSON array. By default the rows are
 * users ("users") that open their profile; subclasses give the URL and may change the rows.
 */
public abstract class UserListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    protected final List<Object> items = new ArrayList<Object>();
    private ArrayAdapter<String> adapter;

    protected abstract String getListUrl();

    protected String getListKey() {
        return "users";
    }

    /** Adds the item read from one array element and returns its row text. */
    protected String addItem(JSONObject json) throws JSONException {
        UserAccount user = new UserAccount(json);
        items.add(user);
        return user.getUsername();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserAccount user = (UserAccount) items.get(position);
        Intent intent = new Intent(this, ProfileBrowserActivity.class);
        intent.putExtra("username", user.getUsername());
        intent.putExtra("user_id", user.getPublicId());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return request(UserListActivity.this, getListUrl(), null);
                } catch (IOException e) {
                    Log.e("UserListActivity", e.getMessage() == null ? "null" : e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONArray array = new JSONObject(response).getJSONArray(getListKey());
                    for (int i = 0; i < array.length(); i++) {
                        adapter.add(addItem(array.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    Toast.makeText(UserListActivity.this, R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a GET (postData null) or a form POST with the stored session cookies and returns the
     * response body.
     */
    static String request(Context context, String url, String postData) throws IOException {
        HttpsURLConnection client = (HttpsURLConnection) new URL(url).openConnection();
        Set<String> set = context.getSharedPreferences(AppSettings.PREFS_NAME, 0).getStringSet("dmdcookies", null);
        client.setRequestProperty("Cookie", TextUtils.join(";", set == null ? new HashSet<String>() : set));
        if (postData != null) {
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            client.setDoOutput(true);
            DataOutputStream os = new DataOutputStream(client.getOutputStream());
            os.writeBytes(postData);
            os.close();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
}
