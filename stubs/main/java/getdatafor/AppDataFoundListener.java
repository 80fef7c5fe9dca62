/*
 * Stands in for the outside app-data library, which is not served here: the callback that receives
 * the app categories.
 */
package getdatafor;

import android.content.Context;

import org.json.JSONArray;

public interface AppDataFoundListener {
    void onDataFound(Context context, JSONArray appList);
}
