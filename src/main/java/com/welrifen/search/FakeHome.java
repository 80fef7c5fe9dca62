/*
 * An activity with no members; every behavior comes from Activity.
 */
package com.welrifen.search;

import android.app.Activity;

public class FakeHome extends Activity {
}
