/*
 * Stands in for the phone's web browser: it opens the http(s) link the app fired (an ACTION_VIEW
 * Intent, with any Browser.EXTRA_HEADERS) through the phone's network, following redirects one at a
 * time as a browser does. A link that one of the app's own activities handles (an app link, such as
 * the sign-in redirect) is handed back as an Intent for that activity, for the caller to launch.
 */
package phone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Browser {

    /**
     * Where the browser ended: the app's activity for a link it handles (appIntent), or the last
     * page with its status and body. A link that is neither http(s) nor the app's has status 0.
     */
    public static class Page {
        public final String url;
        public final int status;
        public final String body;
        public final Intent appIntent;

        Page(String url, int status, String body, Intent appIntent) {
            this.url = url;
            this.status = status;
            this.body = body;
            this.appIntent = appIntent;
        }
    }

    public static Page open(Context context, Intent intent) throws IOException {
        return open(context, intent.getDataString(), intent.getBundleExtra(android.provider.Browser.EXTRA_HEADERS));
    }

    /**
     * The extra headers go with the first request only, as a browser sends them.
     */
    private static Page open(Context context, String url, Bundle headers) throws IOException {
        for (int hop = 0; hop < 20; hop++) {
            Intent app = appActivity(context, url);
            if (app != null) {
                return new Page(url, 0, null, app);
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return new Page(url, 0, null, null);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (headers != null) {
                for (String name : headers.keySet()) {
                    connection.setRequestProperty(name, headers.getString(name));
                }
                headers = null;
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                url = new URL(new URL(url), location).toString();
                continue;
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Page(url, status, in == null ? "" : read(in), null);
        }
        throw new IOException("Too many redirects: " + url);
    }

    /**
     * The app's activity that takes this link from a browser (VIEW, BROWSABLE), or null.
     */
    static Intent appActivity(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(context.getPackageName());
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(view, 0);
        if (handlers.isEmpty()) {
            return null;
        }
        ActivityInfo activity = handlers.get(0).activityInfo;
        return new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).setClassName(activity.packageName, activity.name);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
