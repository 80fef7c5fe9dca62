/*
 * An on-screen keyboard that types into a search box and reports each edit to a SearchFragment.
 * The constructor makes the keyboard container visible, finds the four image keys and wires every
 * key through setKeys. It also registers a settings listener that keeps the vibration flag
 * current. Each typed key goes through keyClicked, which notifies the fragment, shows and scrolls
 * the results, drops caps and optionally vibrates. capitalizeKeys and the key listeners share the
 * capKeys flag, so letter labels and what gets typed stay in step.
 */
package com.welrifen.search.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrifen.search.R;
import com.welrifen.search.SearchActivity;
import com.welrifen.search.SettingsActivity;
import com.welrifen.search.db.SharedPrefs;
import com.welrifen.search.fragment.SearchFragment;

public class SmartKeyboard {
    private final ImageButton spaceKey;
    private final ImageButton backspaceKey;
    private final ImageButton keyboardKey;
    private final ImageButton capsKey;
    private ViewGroup parent;
    private EditText searchBox;
    private SearchFragment launchFragment;
    /**
     * Current case of the letter labels; capitalizeKeys compares against it so labels are only
     * rewritten when the case actually changes.
     */
    private boolean capKeys = false;
    private View rootView;
    /**
     * Cached copy of the vibration setting, read once at construction and refreshed by
     * preferenceChangeListener.
     */
    boolean vibrate;
    /**
     * Kept in a field so the listener stays referenced for as long as this keyboard lives, since
     * SharedPreferences holds registered listeners only weakly.
     */
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    public SmartKeyboard(SearchFragment launchFragment, View rootView, EditText searchBox) {
        this.launchFragment = launchFragment;
        // Depends on launchFragment being assigned on the line above, because the setting is read
        // through the fragment's activity.
        getVibrationSetting();

        this.rootView = rootView;
        this.parent = (ViewGroup) rootView.findViewById(R.id.keyboard);
        this.parent.setVisibility(View.VISIBLE);
        this.searchBox = searchBox;

        backspaceKey = (ImageButton) rootView.findViewById(R.id.backspace_key);
        capsKey = (ImageButton) rootView.findViewById(R.id.caps_key);
        keyboardKey = (ImageButton) rootView.findViewById(R.id.keyboard_key);
        spaceKey = (ImageButton) rootView.findViewById(R.id.space_key);

        // Must run after parent and the four key fields are assigned, since setKeys attaches
        // listeners to all of them.
        setKeys();


        preferenceChangeListener = new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
                if (key.equals(SettingsActivity.KEYBOARD_VIBRATION_KEY)) {
                    getVibrationSetting();
                }
            }
        };
        SharedPrefs.settings(launchFragment.getActivity()).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * When the fragment has no activity, vibrate keeps its previous value; a missing preference
     * reads as false.
     */
    private void getVibrationSetting() {
        final Activity activity = launchFragment.getActivity();
        if (activity != null) {
            vibrate = SharedPrefs.settings(activity).getBoolean(SettingsActivity.KEYBOARD_VIBRATION_KEY, false);
        }
    }


    /**
     * Wires the special keys by id, then walks the whole keyboard with setKeysR to give every
     * plain Button a typing listener.
     */
    public void setKeys() {

        spaceKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                append(" ");
                keyClicked(view);
            }
        });

        // A long press on backspace empties the box and notifies the fragment directly, skipping
        // keyClicked, so it neither vibrates nor resets caps.
        backspaceKey.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                searchBox.getText().clear();
                launchFragment.notifySearchChanged();
                return true;
            }
        });

        capsKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capitalizeKeys(!capKeys);
            }
        });

        backspaceKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With two or more characters only the last is deleted, e.g. "ab" becomes "a" via
                // delete(1, 2). A single character is cleared and the grid is shown without a
                // search notification, and an empty box just shows the grid.
                if (searchBox.length() > 1) {
                    searchBox.getText().delete(searchBox.length() - 1, searchBox.length());
                    keyClicked(view);
                } else if (searchBox.getText().length() > 0) {
                    searchBox.getText().clear();
                    launchFragment.showGrid();
                } else {
                    launchFragment.showGrid();
                }
            }
        });

        keyboardKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches from this keyboard to the device's own keyboard.
                launchFragment.showSearch();
                launchFragment.showDeviceKeyboard(true);
            }
        });

        parent.findViewById(R.id.return_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                launchFragment.runFirstResultInList();
                keyClicked(view);
            }
        });

        setKeysR(parent);
    }

    private void append(String string) {
        searchBox.append(string);
    }


    /**
     * Depth-first walk from the last child down to the first. Every Button leaf types its label,
     * read at click time so a caps relabel counts: a key relabeled from "a" to "A" appends "A". A
     * long press types the label and then also runs the first result.
     */
    private void setKeysR(ViewGroup keyboard) {
        for (int i = keyboard.getChildCount() - 1; i >= 0; i--) {
            final View child = keyboard.getChildAt(i);

            if (child instanceof ViewGroup) {
                setKeysR((ViewGroup) child);
            } else if (child != null) {
                if (child instanceof Button) {
                    final Button buttonKey = (Button) child;
                    buttonKey.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String key = ((TextView) child).getText().toString();
                            append(key);
                            keyClicked(child);
                        }
                    });
                    buttonKey.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            String key = ((TextView) child).getText().toString();
                            append(key);
                            keyClicked(child);
                            launchFragment.runFirstResultInList();
                            return true;
                        }
                    });
                }
            }
        }
    }


    /**
     * No-op when the keys are already in the requested case. Otherwise it relabels every button
     * under the keyboard view and records the new state.
     */
    public void capitalizeKeys(boolean caps) {
        if (capKeys != caps) {
            capitalizeKeysR(caps, ((ViewGroup) rootView.findViewById(R.id.keyboard)));
            capKeys = caps;
        }
    }

    /**
     * Uses the same recursive walk as setKeysR and rewrites each Button's text in place.
     */
    private void capitalizeKeysR(boolean caps, ViewGroup keyboard) {
        int count = keyboard.getChildCount();

        for (int i = count - 1; i >= 0; i--) {
            final View child = keyboard.getChildAt(i);

            if (child instanceof ViewGroup) {
                capitalizeKeysR(caps, (ViewGroup) child);

            } else if (child != null) {
                if (child instanceof Button) {
                    final Button buttonKey = (Button) child;

                    //Buttons can change their value but drawables can't
                    String key = buttonKey.getText().toString();
                    if (caps) {
                        key = key.toUpperCase();
                    } else {
                        key = key.toLowerCase();
                    }
                    buttonKey.setText(key);
                }
            }
        }
    }

    /**
     * Every typed key ends here, in this order: the fragment is notified of the new text, shows
     * results anchored to the pressed view, scrolls to the top, then caps is dropped. Caps
     * therefore lasts one key: with caps on, pressing "q" types "Q" and the labels return to lower
     * case.
     */
    void keyClicked(View view) {
        launchFragment.notifySearchChanged();
        launchFragment.showSearch(view);
        launchFragment.scrollTo(0, 0);
        capitalizeKeys(false);
        vibrate();
    }

    private void vibrate() {
        // Calls SearchActivity.vibrate(10) only when the setting is on.
        if (vibrate) {
            ((SearchActivity) launchFragment.getActivity()).vibrate(10);
        }
    }
}
