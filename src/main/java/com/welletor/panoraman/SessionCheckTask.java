/*
 * Runs the session check off the main thread. doInBackground posts the check to the auth endpoint
 * with the stored cookies; onPostExecute parses the reply, stores the account in AppSettings on
 * success and then notifies the listener.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;

/**
 * Signs in with the stored session cookies: asks the server whether the session is still open and,
 * when it answers with the account, fills AppSettings from it. The listener gets true only then.
 */
public class SessionCheckTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private SessionCheckListener listener;

    public SessionCheckTask(Context context, SessionCheckListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        Set<String> set = context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
        // Without stored cookies there is no session to check, so no request is made and the
        // listener gets false.
        if (set == null || set.isEmpty())
            return null;
        try {
            return ServerRequest.send(context, ServerRequest.URL_AUTH, "action=check_session&params=", null);
        } catch (IOException e) {
            Log.e("SessionCheckTask", e.getMessage() == null ? "null" : e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        boolean result = false;
        if (response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                // A reply without "error" defaults to 1 and counts as a failure, so only an
                // explicit 0 signs in. A missing "account" then throws and leaves the result
                // false.
                if (jObject.optInt("error", 1) == 0) {
                    AppSettings.setAccount(context, new UserAccount(jObject.getJSONObject("account")));
                    result = true;
                }
            } catch (Exception e) {
                Log.e("SessionCheckTask", e.getMessage() == null ? "null" : e.getMessage());
            }
        }
        // Reached on every path, so the listener is called once per task whatever happened.
        listener.onSessionChecked(result);
    }
}
