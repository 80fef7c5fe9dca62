/*
 * Runs in three AsyncTask stages. onPreExecute shows a progress toast on the main thread,
 * doInBackground sends an authorized request for the path and takes the "url" field from the JSON
 * reply, and onPostExecute builds the share text from that result. A network or JSON error is
 * passed to ExceptionCatcher and leaves the link null, which onPostExecute treats as failure.
 */
package com.welrifen.search.binder;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches a shareable link for a Dropbox path off the main thread. It then opens the system share
 * chooser with the name, size, link and signature, or says that no link came.
 */
public class ShareDropBoxFile extends AsyncTask<Void, Void, String> {
    private Context context;
    private String path;
    private Map<String, String> headers;
    private final String name;
    private final String size;

    public ShareDropBoxFile(Context context, String path, Map<String, String> headers, String name, String size) {
        this.context = context;
        this.path = path;
        this.headers = headers;
        this.name = name;
        this.size = size;
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(context, "Getting link...", Toast.LENGTH_LONG).show();
    }

    @Override
    protected String doInBackground(Void... params) {
        String link = null;

        URL url = null;
        URLConnection urlConnection = null;
        try {
            url = new URL("https://api.dropboxapi.com/1/shares/auto/" + path);
            urlConnection = url.openConnection();
        } catch (IOException e) {
            ExceptionCatcher.catchError(e);
        }
        // setDoOutput(true) makes an HTTP connection send a POST; closing the empty output stream
        // below commits the request before the reply is read.
        urlConnection.setDoOutput(true);
        // Only the Authorization entry of the headers map is copied onto the request.
        urlConnection.addRequestProperty("Authorization", headers.get("Authorization"));

        try {
            urlConnection.getOutputStream().close();
            InputStream in = urlConnection.getInputStream();
            StringBuilder sb = streamToBuilder(in);
            in.close();
            JSONTokener tokener = new JSONTokener(sb.toString());
            JSONObject jsonObject = new JSONObject(tokener);
            // getString throws JSONException when the reply lacks "url", which leaves link null.
            link = jsonObject.getString("url");

        } catch (IOException e) {
            ExceptionCatcher.catchError(e);
        } catch (JSONException e) {
            ExceptionCatcher.catchError(e);
        }
        return link;
    }
    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            Toast.makeText(context, "Could not get link", Toast.LENGTH_LONG).show();
            return;
        }
        // The text is name, size and link on separate lines, then a blank line, then "--" and the
        // signature; for name "a.pdf" and size "2 MB" it begins "a.pdf\n2 MB\n".
        String linkMessage = name + "\n" + size + "\n" + result + "\n\n" + "--" + context.getResources().getString(R.string.share_signature);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, linkMessage);
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }

    /**
     * Reads the whole stream as UTF-8 line by line and appends "\n" after every line, so "a\r\nb"
     * becomes "a\nb\n"; an empty stream gives an empty builder, and the caller closes the stream.
     */
    public static StringBuilder streamToBuilder(InputStream in)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(in, "UTF-8"));

        StringBuilder sb = new StringBuilder();
        String lineStr;
        while ((lineStr = bufferedReader.readLine()) != null) {
            sb.append(lineStr).append("\n");
        }
        return sb;
    }
}
