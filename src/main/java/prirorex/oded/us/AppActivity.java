/*
 * Hosts a search fragment from WhereDat in the layout's container, starts the walkthrough on the
 * first launch only, and toggles the ongoing search notification with visibility: it is removed
 * while this screen is resumed and posted again whenever it pauses.
 */
package prirorex.oded.us;

import android.app.Fragment;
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
        Fragment whereDatFragment = WhereDat.getFragment(this);
        // getFragment also starts the index service. A recreated screen keeps the fragment the
        // system restored.
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.fragment_container, whereDatFragment);
        }
        // Commit runs even on recreation, when nothing was added, which leaves an empty
        // transaction.
        fragmentTransaction.commit();

        // launchOnce reads and sets a stored flag, so only the very first onCreate opens the
        // walkthrough.
        AppWalkthroughActivity.launchOnce(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SearchNotification.hide(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Posted on every pause, so leaving the screen leaves a persistent notification that leads
        // back to it.
        SearchNotification.show(this);
    }
}
