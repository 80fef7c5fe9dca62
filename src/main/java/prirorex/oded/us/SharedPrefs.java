/*
 * Stores the walkthrough-seen flag in one private preferences file opened by a fixed name.
 */
package prirorex.oded.us;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    private static final String SEEN_WALKTHROUGH = "SEEN_WALKTHROUGH";

    public static SharedPreferences general(Context context) {
        return sharedPrefs(context, "prirorex.oded.us_preferences");
    }

    private static SharedPreferences sharedPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean seenWalkthrough(Context context) {
        // A missing key reads as false, so a fresh install shows the walkthrough.
        return general(context).getBoolean(SEEN_WALKTHROUGH, false);
    }

    public static void setSeenWalkthrough(Context context, boolean seenWalkthrough) {
        // apply writes to disk asynchronously, but it updates the in-memory value at once, so an
        // immediate read sees it.
        general(context).edit()
                .putBoolean(SEEN_WALKTHROUGH, seenWalkthrough)
                .apply();
    }
}
