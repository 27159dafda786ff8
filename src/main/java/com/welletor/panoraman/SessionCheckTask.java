package com.welletor.panoraman;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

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
        Set<String> set = context.getSharedPreferences(AppSettings.PREFS_NAME, 0).getStringSet("dmdcookies", null);
        if (set == null || set.isEmpty())
            return null;
        try {
            return postAuth(context, "action=check_session&params=");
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
                if (jObject.optInt("error", 1) == 0) {
                    AppSettings.setAccount(context, new UserAccount(jObject.getJSONObject("account")));
                    result = true;
                }
            } catch (Exception e) {
                Log.e("SessionCheckTask", e.getMessage() == null ? "null" : e.getMessage());
            }
        }
        listener.onSessionChecked(result);
    }

    /** POSTs the form data to auth.php with the stored session cookies and returns the reply. */
    static String postAuth(Context context, String data) throws IOException {
        HttpsURLConnection client = (HttpsURLConnection) new URL("https://www.pano-service.example/php/auth.php").openConnection();
        client.setRequestMethod("POST");
        client.setRequestProperty("Content-length", String.valueOf(data.length()));
        client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        Set<String> set = context.getSharedPreferences(AppSettings.PREFS_NAME, 0).getStringSet("dmdcookies", null);
        if (set != null)
            client.setRequestProperty("Cookie", TextUtils.join(";", set));
        client.setDoOutput(true);
        client.setDoInput(true);

        DataOutputStream os = new DataOutputStream(client.getOutputStream());
        os.writeBytes(data);
        os.close();

        InputStream is = client.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            sb.append(line + "\n");
        is.close();
        return sb.toString();
    }
}
