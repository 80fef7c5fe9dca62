// Stands in for android.support.v13.app.FragmentStatePagerAdapter from the support-v13 library,
// which is not served here. Written from ViewPagerAdapter's use and PagerAdapter's documented
// contract: pages are framework fragments; a page that leaves the pager keeps only its saved state.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private static final String STATES = "states";
    private static final String FRAGMENT = "f";

    private final FragmentManager fragmentManager;
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private SparseArray<Fragment.SavedState> savedStates = new SparseArray<>();
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /**
     * The fragment for a page; called only when the page has no live fragment.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = fragments.get(position);
        if (fragment != null) {
            return fragment;
        }
        fragment = getItem(position);
        Fragment.SavedState state = savedStates.get(position);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.put(position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment.isAdded()) {
            savedStates.put(position, fragmentManager.saveFragmentInstanceState(fragment));
        } else {
            savedStates.remove(position);
        }
        fragments.remove(position);
        if (fragment == primaryItem) {
            primaryItem = null;
        }
        transaction().remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Keeps the saved states of removed pages and references to the live fragments, which the
     * FragmentManager restores on its own.
     */
    @Override
    public Parcelable saveState() {
        // This stub always returns a Bundle, even with no saved states and no live fragments. The
        // support library's adapter returns null in that case.
        Bundle state = new Bundle();
        state.putSparseParcelableArray(STATES, savedStates);
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.valueAt(i);
            if (fragment.isAdded()) {
                fragmentManager.putFragment(state, FRAGMENT + fragments.keyAt(i), fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        SparseArray<Fragment.SavedState> states = bundle.getSparseParcelableArray(STATES);
        savedStates = states != null ? states : new SparseArray<Fragment.SavedState>();
        fragments.clear();
        for (String key : bundle.keySet()) {
            if (key.startsWith(FRAGMENT)) {
                Fragment fragment = fragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    fragment.setMenuVisibility(false);
                    fragments.put(Integer.parseInt(key.substring(FRAGMENT.length())), fragment);
                }
            }
        }
    }

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
