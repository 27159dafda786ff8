package com.welletor.panoraman;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

/**
 * Clears the push notification registration on the server. The id is taken when the task is made,
 * since the caller blanks AppSettings.notificationId right after starting it.
 */
public class ClearSyncTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private SessionCheckListener listener;
    private String notificationId;

    public ClearSyncTask(Context context, SessionCheckListener listener) {
        this.context = context;
        this.listener = listener;
        notificationId = AppSettings.notificationId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String response = ServerRequest.send(context, ServerRequest.URL_AUTH, "action=clear_notification&notif_type=and&notif_id=" + notificationId, null);
            return new JSONObject(response).optInt("error", 1) == 0;
        } catch (Exception e) {
            Log.e("ClearSyncTask", e.getMessage() == null ? "null" : e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null)
            listener.onSessionChecked(result);
    }
}
