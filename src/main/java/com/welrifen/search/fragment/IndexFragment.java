/*
 * Empty Fragment subclass with no views, state or lifecycle overrides.
 */
package com.welrifen.search.fragment;

import android.app.Fragment;

public class IndexFragment extends Fragment {
}
