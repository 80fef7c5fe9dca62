/*
 * Opened by the notification's cancel button: removes the notification and finishes at once, with
 * no UI.
 */
package prirorex.oded.us;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NotificationPreferenceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SearchNotification.hide(this);
        finish();
    }
}
