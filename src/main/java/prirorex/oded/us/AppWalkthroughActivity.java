/*
 * Shows a one-time intro screen with a tappable privacy note and closes on continue. launchOnce
 * starts it only while the stored flag is unset.
 */
package prirorex.oded.us;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class AppWalkthroughActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_walkthrough);

        TextView privacy = (TextView) findViewById(R.id.app_privacy_link);
        // The string resource holds HTML, and LinkMovementMethod makes its links respond to taps.
        privacy.setText(Html.fromHtml(getString(R.string.app_privacy_note)));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onContinue(View view) {
        finish();
    }

    public static void launchOnce(Context context) {
        if (!SharedPrefs.seenWalkthrough(context)) {
            // The flag is written before starting, so the screen never shows a second time, even
            // if it is left without tapping continue.
            SharedPrefs.setSeenWalkthrough(context, true);
            context.startActivity(new Intent(context, AppWalkthroughActivity.class));
        }
    }
}
