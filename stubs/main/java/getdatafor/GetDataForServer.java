/*
 * Stands in for the outside app-usage server, which is not served here. It keeps nothing.
 */
package getdatafor;

import android.content.Context;

public class GetDataForServer {
    private static GetDataForServer instance;

    public static GetDataForServer getInstance(Context context) {
        if (instance == null) {
            instance = new GetDataForServer();
        }
        return instance;
    }

    public void trackAppUsage(String packageName) {
    }
}
