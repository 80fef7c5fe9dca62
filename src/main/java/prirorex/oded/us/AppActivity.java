package prirorex.oded.us;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welrifen.search.WhereDat;

public class AppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, WhereDat.getFragment(this));
        fragmentTransaction.commit();

        AppWalkthroughActivity.launchOnce(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The search notification stays hidden while this screen is in front. onPause puts it back
        // each time the screen leaves the foreground.
        SearchNotification.hide(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SearchNotification.show(this);
    }
}
