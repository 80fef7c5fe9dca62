/*
 * Manages a home-screen grid of 24 slots. Each slot's content is a SearchResult saved as JSON in a
 * private preferences file, keyed by the slot index as a string. refresh reads every saved slot
 * into an ordered map and rebinds all buttons. Filled slots get an icon, a click that runs the
 * result and a long-press menu for that item. Empty slots are transparent and open a background
 * options menu. Every slot accepts drops: the dragged JSON is saved to that slot, after moving out
 * any earlier copy with the same GUID, and the grid is refreshed. On a first run, before the intro
 * or walkthrough is seen, the grid is seeded with popular apps and frequently called contacts. A
 * static instance lets the static addToHomeScreen refresh the live grid.
 */
package com.welrifen.search.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrifen.search.FakeHome;
import com.welrifen.search.Index;
import com.welrifen.search.R;
import com.welrifen.search.SearchActivity;
import com.welrifen.search.SettingsActivity;
import com.welrifen.search.WalkthroughActivity;
import com.welrifen.search.model.searchresult.PhoneLogContact;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class AppGrid {

    /**
     * Upper bound on contacts that seeding places after the popular apps.
     */
    public static final int NUMBER_OF_CONTACTS_TO_ADD_TO_GRID_FOR_NEW_USERS = 2;
    /**
     * Last constructed grid, assigned in the constructor. The static addToHomeScreen uses it to
     * refresh what is on screen.
     */
    private static AppGrid instance;
    private final Activity activity;

    /**
     * The view's context must be an Activity, and several menu actions further cast it to
     * SearchActivity.
     */
    public AppGrid(View view) {
        activity = (Activity) view.getContext();
        view.findViewById(R.id.app_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppDrawerDialog();
            }
        });
        instance = this;
    }

    /**
     * buttonLocation indexes buttonIDs(), so it must be in 0..23. A null searchResult binds the
     * slot as empty.
     */
    private void setFavoriteToGrid(final SearchResult searchResult, final int buttonLocation) {
        final LinearLayout button = (LinearLayout) getActivity().findViewById(buttonIDs().get(buttonLocation));
        final ImageView imageView = (ImageView) button.findViewById(R.id.app_icon_image);

        if (searchResult != null) {
            searchResult.getPicasso(activity).into(imageView);
        } else {
            // Clears the icon so that an emptied slot does not keep the previous item's picture.
            imageView.setImageDrawable(null);
        }

        // Drops any drag-over highlight left from an earlier drag.
        button.setBackgroundResource(0);

        {//dropping stuff to grid
            if (searchResult == null) {
                setAsEmptyGridSpot(activity, button);
            } else {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            searchResult.run(getActivity(), "app_grid");
                        } catch (ActivityNotFoundException e) {
                            // The target could not be launched, so the saved slot is deleted. The
                            // button stays bound until the next refresh.
                            removeUserChoicePref(getActivity(), buttonLocation);
                        }
                    }
                });
            }

            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // On an empty slot a long press opens the background menu. On a filled slot it
                    // hands the slot index to the result so that it can act on that position.
                    if (searchResult == null) {
                        bgClickedOptionsMenu(activity);
                    } else {
                        searchResult.longClickExecuted((SearchActivity) getActivity(), button, buttonLocation);
                    }
                    return true;
                }
            });

            // Returns true for every event, including ACTION_DRAG_STARTED, so each slot keeps
            // receiving events for the whole drag and accepts drops.
            button.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    final int action = event.getAction();
                    switch (action) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            button.setBackgroundColor(activity.getResources().getColor(R.color.grid_icon_drag_over));
                            break;
                        // The drag finished, whether or not it was dropped anywhere, so the
                        // options strip and all highlights are cleared.
                        case DragEvent.ACTION_DRAG_ENDED:
                            clearDragMode();
                            break;
                        case DragEvent.ACTION_DROP:
                            ClipData clipData = event.getClipData();
                            // The first clip item's text must be a SearchResult JSON string, in
                            // the same format that toJson stores.
                            String json = clipData.getItemAt(0).getText().toString();
                            SearchResult droppedResult = SearchResult.fromJson(json);
                            AppGrid.setUserChoicePref(getActivity(), droppedResult, buttonLocation);
                            // Rebinds all 24 slots, which also shows the vacated slot if the item
                            // was moved from another spot.
                            refresh();

                            clearDragMode();
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            // Clears every slot's background, not only this one, so that no stale
                            // highlight remains.
                            clearAllButtonBackgrounds();
                            break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Removes the click action only. The long-press and drag listeners set by the caller still
     * apply.
     */
    private static void setAsEmptyGridSpot(Activity activity, LinearLayout button) {
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(null);
    }

    /**
     * Dialog item positions map to the switch below: 0 wallpaper picker, 1 drag hint toast, 2
     * widget menu, 3 home-app picker, 4 settings. Vibrating and item 2 require the activity to be
     * a SearchActivity.
     */
    private static void bgClickedOptionsMenu(final Activity activity) {
        vibrate(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(new CharSequence[]{
                activity.getString(R.string.change_wallpaper),
                activity.getString(R.string.place_in_grid),
                activity.getString(R.string.widget_menu),
                activity.getString(R.string.set_as_launcher),
                activity.getString(R.string.action_settings)
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
                        break;
                    case 1:
                        Toast.makeText(activity, activity.getString(R.string.drag_any_app_to_that_spot), Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        ((SearchActivity) activity).widgetMenu();
                        break;
                    case 3:
                        clearHomeAppSetting(activity);
                        break;
                    case 4:
                        activity.startActivity(new Intent(activity, SettingsActivity.class));
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void clearHomeAppSetting(Context context) {
        final PackageManager pm = context.getPackageManager();
        final ComponentName componentName = new ComponentName(context, FakeHome.class);
        // Briefly enabling FakeHome makes the system show the home picker. It is disabled again
        // right after.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(selector);
        // Disabled straight after startActivity returns, without waiting for the user's choice.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private static void vibrate(Activity activity) {
        ((SearchActivity) activity).vibrate(20);
    }

    /**
     * Called when a drag ends and after a drop: it hides the options drag strip and removes all
     * highlights.
     */
    void clearDragMode() {
        removeOptionsDragMenu();
        clearAllButtonBackgrounds();
    }

    private Activity getActivity() {
        return activity;
    }

    private void setFavoritesToGrid() {

        TreeMap<Integer, SearchResult> savedApps = getUserChoiceApps(getActivity());

        // Seeding runs on every refresh until the intro or the walkthrough has been seen. The map
        // is re-read afterwards so that the seeded entries are shown.
        if (!WalkthroughActivity.seenIntro(activity) && !WalkthroughActivity.seenWalkthrough(activity)) {
            addAppsAndContactsFromPopulars();
            savedApps = getUserChoiceApps(getActivity());
        }

        // Slots with no saved entry get null from the map and are bound as empty.
        for (int j = 0; j < AppGrid.maxPossibleItemsOnGrid(); j++) {
            setFavoriteToGrid(savedApps.get(j), j);
        }
    }

    /**
     * Apps fill slots from 0 upward, and contacts continue from the next free index. For example,
     * on API 23+ with 5 popular apps and 3 contacts, apps go to slots 0-3 and contacts to 4-5.
     * With only 1 popular app, contacts go to slots 1-2.
     */
    private void addAppsAndContactsFromPopulars() {
        //Apps
        List<SearchResult> popularApps = Index.getPopularAppsForGrid(getActivity());
        List<SearchResult> popularAppsForGrid = popularApps.subList(0, Math.min(AppGrid.maxPossibleItemsOnGrid(), popularApps.size()));
        int locationOnGrid = 0;
        int appsAddedToGrid = 0;
        for (SearchResult searchResult : popularAppsForGrid) {
            if (appsAddedToGrid >= AppGrid.numberOfAppsToAddToGridForNewUsers())
                break;
            AppGrid.setUserChoicePref(getActivity(), searchResult, locationOnGrid);
            appsAddedToGrid++;
            locationOnGrid++;
        }

        //Contacts
        SortedSet<SearchResult> popularContactsSet = getPopularContactsForGrid(getActivity());
        // Null means the call log permission is missing, so only apps are seeded.
        if (popularContactsSet != null) {
            List<SearchResult> popularContacts = new ArrayList<>(popularContactsSet);
            List<SearchResult> popularContactsForGrid = popularContacts.subList(0, Math.min(AppGrid.maxPossibleItemsOnGrid(), popularContacts.size()));
            int contactsAddedToGrid = 0;
            for (SearchResult contact : popularContactsForGrid) {
                if (contactsAddedToGrid >= NUMBER_OF_CONTACTS_TO_ADD_TO_GRID_FOR_NEW_USERS)
                    break;
                AppGrid.setUserChoicePref(getActivity(), contact, locationOnGrid);
                contactsAddedToGrid++;
                locationOnGrid++;
            }
        }
    }

    /**
     * Seeds 4 apps on Android M and later, 2 on older versions.
     */
    public static int numberOfAppsToAddToGridForNewUsers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return 4;
        else
            return 2;
    }

    /**
     * List order defines slot indices: app_id1 is slot 0 and app_id24 is slot 23. A fresh list is
     * built on each call.
     */
    private static List<Integer> buttonIDs() {
        return Arrays.asList(R.id.app_id1, R.id.app_id2, R.id.app_id3, R.id.app_id4, R.id.app_id5, R.id.app_id6, R.id.app_id7, R.id.app_id8, R.id.app_id9, R.id.app_id10, R.id.app_id11, R.id.app_id12, R.id.app_id13, R.id.app_id14, R.id.app_id15, R.id.app_id16, R.id.app_id17, R.id.app_id18, R.id.app_id19, R.id.app_id20, R.id.app_id21, R.id.app_id22, R.id.app_id23, R.id.app_id24);
    }

    private static int maxPossibleItemsOnGrid() {
        return buttonIDs().size();
    }

    private void removeOptionsDragMenu() {
        getActivity().findViewById(R.id.options_drag).setVisibility(View.GONE);
    }

    void clearAllButtonBackgrounds() {
        for (int id : buttonIDs()) {
            getActivity().findViewById(id).setBackgroundResource(0);
        }
    }

    public void refresh() {
        setFavoritesToGrid();
    }

    /**
     * Any other slot holding a result with the same GUID is removed first, so an item sits in at
     * most one slot. For example, dropping the item from slot 3 onto slot 7 deletes key "3" and
     * writes key "7". Whatever was in the target slot is overwritten. Removals run against a
     * separate in-memory map, so iterating it while editing preferences is fine.
     */
    public static void setUserChoicePref(Context context, SearchResult searchResult, int buttonLocation) {

        {//Bumping potential duplicates
            TreeMap<Integer, SearchResult> favoriteApps = getUserChoiceApps(context);
            for (Map.Entry<Integer, SearchResult> potentialDuplicate : favoriteApps.entrySet()) {
                String potentialDuplicateGUID = potentialDuplicate.getValue().getGUID();
                String newGUID = searchResult.getGUID();
                if (newGUID.equals(potentialDuplicateGUID)) {
                    removeUserChoicePref(context, potentialDuplicate.getKey());
                }
            }
        }

        // commit writes synchronously, so a refresh right after this call reads the new value.
        userChoicePrefs(context).edit().putString(String.valueOf(buttonLocation), searchResult.toJson()).commit();
    }

    public static void removeUserChoicePref(Context context, int location) {
        userChoicePrefs(context).edit().remove(String.valueOf(location)).commit();
    }

    public static TreeMap<Integer, SearchResult> getUserChoiceApps(Context context) {
        TreeMap<Integer, SearchResult> searchResultMap = new TreeMap<>();
        Map<String, String> savedSlots = (Map<String, String>) userChoicePrefs(context).getAll();
        for (Map.Entry<String, String> entry : savedSlots.entrySet()) {
            // Every key must be an integer string, or Integer.valueOf throws. The TreeMap keeps
            // the slots in ascending order. A result that cannot be restored leaves its slot empty.
            SearchResult searchResult = SearchResult.fromJson(entry.getValue());
            if (searchResult != null)
                searchResultMap.put(Integer.valueOf(entry.getKey()), searchResult);
        }
        return searchResultMap;
    }

    static SharedPreferences userChoicePrefs(Context context) {
        return context.getSharedPreferences("user_choice_json_objects", Context.MODE_PRIVATE);
    }

    /**
     * Null for an empty slot, and also when fromJson cannot rebuild the stored JSON.
     */
    static SearchResult getUserChoiceAppAt(Context context, int location) {
        String strSearchResult = userChoicePrefs(context).getString(String.valueOf(location), null);
        return (strSearchResult != null) ? SearchResult.fromJson(strSearchResult) : null;
    }

    public void removeAppFromGridSpot(final SearchActivity searchActivity, final Integer buttonLocationOnGrid) {
        removeUserChoicePref(searchActivity, buttonLocationOnGrid);
        refresh();
    }

    /**
     * Scans from slot 23 down and fills the highest-numbered empty slot. For example, with slots
     * 22 and 23 taken, the item goes to 21. Returns false only when all 24 slots hold a restorable
     * result.
     */
    public static boolean addToHomeScreen(final Context context, final SearchResult searchResult) {
        for (int i = maxPossibleItemsOnGrid() - 1; i >= 0; i--) {
            SearchResult currentSearchResultAtSpot = AppGrid.getUserChoiceAppAt(context, i);
            if (currentSearchResultAtSpot == null) {
                AppGrid.setUserChoicePref(context, searchResult, i);
                if (instance != null) {
                    instance.refresh();
                }
                return true;
            }
        }
        return false;
    }

    public void addToHomeScreen(SearchResult searchResult) {
        // On success this grid is refreshed. When every slot is full, the user gets a no-space
        // toast instead.
        if (addToHomeScreen(activity, searchResult)) {
            refresh();
        } else {
            Toast.makeText(activity, R.string.no_space_on_screen, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when READ_CALL_LOG is not granted. Otherwise it counts how often each contact
     * appears in the 100 most recent calls and returns them in a TreeSet ordered by SearchResult's
     * compareTo.
     */
    public static SortedSet<SearchResult> getPopularContactsForGrid(Activity context) {
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PermissionChecker.PERMISSION_GRANTED)
            return null;

        final HashMap<SearchResult, Integer> foundWithUsageMap = new HashMap<>();

        String[] PROJECTION = new String[]{
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_LOOKUP_URI,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.CACHED_PHOTO_ID
        };

        // Appending LIMIT to the sort order caps the query at the 100 newest calls.
        Cursor phones = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                PROJECTION,
                null,
                null,
                CallLog.Calls.DATE + " DESC LIMIT 100");

        final int nameFieldColumnIndex = phones.getColumnIndex(CallLog.Calls.CACHED_NAME);
        final int numberFieldColumnIndex = phones.getColumnIndex(CallLog.Calls.NUMBER);
        final int lookupKeyFieldColumnIndex = phones.getColumnIndex(CallLog.Calls.CACHED_LOOKUP_URI);
        final int photoFieldColumnIndex = phones.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID);

        while (phones.moveToNext()) {
            String name = phones.getString(nameFieldColumnIndex);

            //Skip calls without a cached contact name
            if (TextUtils.isEmpty(name))
                continue;

            String phoneNumber = phones.getString(numberFieldColumnIndex);
            String lookupKey = phones.getString(lookupKeyFieldColumnIndex);
            // A photo ID of 0 is treated as "no photo".
            int photoId = phones.getInt(photoFieldColumnIndex);

            //Skip calls without a contact lookup URI
            if (lookupKey == null)
                continue;

            SearchResult contact = new PhoneLogContact();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri lookupUri = Uri.parse(lookupKey);
            intent.setData(lookupUri);
            contact.setTitle(name);
            contact.setDescription(phoneNumber);
            contact.setIntent(intent);
            if (photoId != 0) {
                // The lookup URI string serves as the thumbnail parameter, and is set only when a
                // photo ID exists.
                contact.setThumbnailParameter(lookupKey);
            }

            // Calls count toward the same entry when their PhoneLogContact objects are equal under
            // its equals and hashCode.
            Integer usageCount = foundWithUsageMap.get(contact);
            if (usageCount == null)
                usageCount = 0;

            foundWithUsageMap.put(contact, usageCount + 1);
        }
        phones.close();

        // Results that compare as equal under compareTo collapse into one element of the set.
        SortedSet<SearchResult> foundContacts = new TreeSet<>();

        for (SearchResult contact : foundWithUsageMap.keySet()) {
            // The hit count is set before insertion so that the set's ordering can take it into
            // account.
            contact.setGlobalHits(foundWithUsageMap.get(contact));
            foundContacts.add(contact);
        }

        return foundContacts;
    }

    void showAppDrawerDialog() {
        ((SearchActivity) activity).showAppsFragment();
    }

}
