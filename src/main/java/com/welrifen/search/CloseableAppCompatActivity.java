/*
 * Subclasses get the close behaviour for free: onCreate turns on the up arrow, and
 * onOptionsItemSelected finishes the activity when its android.R.id.home item is tapped.
 */
package com.welrifen.search;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * A screen whose action bar home/up button closes it.
 */
public class CloseableAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is null when the theme has no action bar, and then there is no
        // arrow to show.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
