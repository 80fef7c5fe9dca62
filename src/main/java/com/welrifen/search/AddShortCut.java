package com.welrifen.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebHistory;
import com.welrifen.search.view.AppGrid;

import java.net.URISyntaxException;

/**
 * This Activity gets started if the user tries to open a link via "Share" from another App.
 * The goal is to add the shared link as a shortcut to the home screen.
 */
public class AddShortCut extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        String type = getIntent().getType();
        String sharedURL = null;
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                // extract URL
                sharedURL = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            }
        }

        // only do something if we got a URL
        if (sharedURL == null) {
            linkNotFound();
            finish();
        } else {
            // parse the URL into an Intent
            Intent intent;
            try {
                intent = Intent.parseUri(sharedURL, 0);
            } catch (URISyntaxException e) {
                linkNotFound();
                finish();
                return;
            }

            // a shared link may only open browsable targets
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

            // create fake SearchResult
            SearchResult searchResult = new WebHistory();
            searchResult.setDescription(sharedURL).setTitle(sharedURL).setIntent(intent);

            // add to home screen
            boolean added = AppGrid.addToHomeScreen(this, searchResult);

            // tell it to the user
            Toast.makeText(this, added ? R.string.link_added_homescreen : R.string.no_space_on_screen, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void linkNotFound() {
        // URL was missing or could not be parsed.
        String text = this.getResources().getString(R.string.link_not_found);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

}
