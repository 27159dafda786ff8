package com.welletor.panoraman;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 *
 */
public class MultipartUploader {

    /**
     * Must not occur inside any field value or file content, or the server would split the body
     * there.
     */
    private final String boundary;
    private HttpsURLConnection connection;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     *
     * @param context    context used to read the stored cookies
     * @param requestURL URL the request is sent to
     * @param charset    charset of the form fields
     * @throws IOException if the connection cannot be opened
     */
    public MultipartUploader(Context context, String requestURL, String charset)
            throws IOException
    {
        this.charset = charset;
        CookieManager store = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // Stored cookies are sent as one header joined by ";"; an absent set gives an empty Cookie
        // header.
        SharedPreferences sharedPref = context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> cookies = sharedPref.getStringSet("dmdcookies", null);
        if (cookies==null) cookies=new HashSet<String>();
        String joinedCookies = TextUtils.join(";", cookies);

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        Log.e("URL", "URL : " + requestURL);
        // The URL must be https, or this cast fails.
        connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", joinedCookies);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        // Opening the output stream starts the request, so every header has to be set above this
        // line.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        // Each part is the boundary line, its headers, a blank line, then the value followed by
        // CRLF.
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                "\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException if the file cannot be read or written
     */
    public void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append(
                "Content-Type: "
                        + URLConnection.guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The writer is flushed before raw bytes go to the underlying stream, so the part headers
        // arrive before the file content.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the response body as a String in case the server returned
     * status OK, otherwise an exception is thrown.
     * @throws IOException if the server does not return status OK
     */
    public String finish() throws IOException {

        StringBuffer response = new StringBuffer();

        // The closing delimiter is the boundary followed by "--"; the CRLF before it already ends
        // the last part.
        writer.append("--" + boundary + "--").append("\r\n");
        // Closing the writer also closes the request body, which has to happen before the response
        // code is read.
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        // Any status other than 200, including other 2xx codes, is turned into an IOException.
        if (status == HttpsURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks.
                response.append(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            connection.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response.toString();
    }
}
