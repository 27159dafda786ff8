/*
 * Loads one JSON array from the subclass's URL on a background thread and fills a plain ListView
 * with one text row per element. onPostExecute passes each element to addItem, which stores the
 * parsed object in items and returns the row text. items and the adapter therefore grow in step,
 * and a row's position indexes its object for onItemClick. Any parse failure shows the connection
 * toast.
 */
package com.welletor.panoraman;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.qj.ipai.camera.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list loaded from one server URL, a row per element of one JSON array. By default the rows are
 * users ("users") that open their profile; subclasses give the URL and may change the rows.
 */
public abstract class UserListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Index i matches adapter row i, so an addItem override must add exactly one entry per call to
     * keep that.
     */
    protected final List<Object> items = new ArrayList<Object>();
    private ArrayAdapter<String> adapter;

    /**
     * Called from doInBackground, off the main thread.
     */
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
        // The cast holds for the default addItem, so a subclass that stores other objects must
        // also override this method.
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
                    // Null data makes this a GET that carries the stored session cookies.
                    return ServerRequest.send(UserListActivity.this, getListUrl(), null, null);
                } catch (IOException e) {
                    Log.e("UserListActivity", e.getMessage() == null ? "null" : e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String response) {
                try {
                    // If the fourth of five elements fails to parse, the first three rows stay
                    // listed and the toast is shown.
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
}
