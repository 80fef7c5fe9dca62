/*
 * Stands in for the outside app-data library and its server, which are not served here. Categories
 * come from the phone itself: each launchable app's own category as the system titles it.
 */
package getdatafor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDataFor {
    private static final String UNKNOWN_CATEGORY = "unknown";

    /**
     * Answers later on the main thread, as a server answer would, with one
     * {"package", "category", "usage_score"} entry per launchable app. No usage is known here, so
     * every score is 0.
     */
    public static void categorizeApps(final Context context, final AppDataFoundListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataFound(context, launchableApps(context));
            }
        });
    }

    private static JSONArray launchableApps(Context context) {
        JSONArray apps = new JSONArray();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(launcherIntent, 0)) {
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            try {
                apps.put(new JSONObject()
                        .put("package", applicationInfo.packageName)
                        .put("category", category(context, applicationInfo))
                        .put("usage_score", 0));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return apps;
    }

    /**
     * ApplicationInfo has a category from API 26 on. Before that, or without one, it is "unknown".
     */
    private static String category(Context context, ApplicationInfo applicationInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return UNKNOWN_CATEGORY;
        CharSequence title = ApplicationInfo.getCategoryTitle(context, applicationInfo.category);
        return title == null ? UNKNOWN_CATEGORY : title.toString();
    }

    /**
     * The outside icon service's key. There is none here, so icon requests fail and show their
     * placeholder.
     */
    public static String key() {
        return "";
    }
}
