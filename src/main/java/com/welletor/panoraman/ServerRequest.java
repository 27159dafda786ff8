package com.welletor.panoraman;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * The requests of the sign-in, report, edit and list screens: a GET, or a form POST when data is
 * given, with the stored session cookies. Returns the reply's body.
 */
class ServerRequest {
    static final String URL_AUTH = "https://www.pano-service.example/php/auth.php";

    /** setCookies, when given, gets "name=value" of each cookie the reply sets. */
    static String send(Context context, String url, String data, Set<String> setCookies) throws IOException {
        HttpsURLConnection client = (HttpsURLConnection) new URL(url).openConnection();
        Set<String> set = context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
        client.setRequestProperty("Cookie", TextUtils.join(";", set == null ? new HashSet<String>() : set));
        if (data != null) {
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            client.setDoOutput(true);
            DataOutputStream os = new DataOutputStream(client.getOutputStream());
            os.writeBytes(data);
            os.close();
        }

        InputStream is = client.getInputStream();
        // header names are case-insensitive and the map keeps the server's spelling
        if (setCookies != null)
            for (Map.Entry<String, List<String>> header : client.getHeaderFields().entrySet())
                if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                    for (String cookie : header.getValue())
                        setCookies.add(cookie.split(";")[0].trim());

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            sb.append(line + "\n");
        is.close();
        return sb.toString();
    }
}
