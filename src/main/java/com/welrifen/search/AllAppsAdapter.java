/*
 * Shows the all-apps screen as a list of groups taken from an Index, either by category or
 * alphabetically, depending on the mode that checkSortingOrder reads from the settings. Each row
 * shows a group's results sorted by title, in up to buttonCount icon slots. Results past those
 * slots are reached through a dialog opened from the more icon or the group name. setData supplies
 * the index, and the group list is then chosen on each call from the current mode. getItemCount
 * and getAppGroup treat a missing index or group list as empty.
 */
package com.welrifen.search;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.adapter.IconListAdapter;
import com.welrifen.search.db.SharedPrefs;
import com.welrifen.search.design.Fonts;
import com.welrifen.search.model.ResultGroup;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * getItemViewType uses these values, but onCreateViewHolder ignores the type and builds an
     * item row for every position.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_SPACER = 0;

    /**
     * Holds both groupings. While it is null, getItemCount returns 0, so no row is bound.
     */
    protected Index index;
    private DialogFragment dialogFragment;
    /**
     * True selects the category groups and false the alphabetical ones. It is only changed by
     * checkSortingOrder, and stays as it was when the preference matches neither sort string.
     */
    private Boolean mSortByCategory = null;
    protected Context context;

    public AllAppsAdapter(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
        // Taken from the fragment's activity once, at construction. It is then used for
        // preferences, icon loading, click handlers and dialogs.
        this.context = dialogFragment.getActivity();
    }

    /**
     * Sets data
     *
     * @param index index
     */
    public void setData(Index index) {
        // Nothing is notified here, so rows refresh only on a later notify, such as the one at the
        // end of checkSortingOrder.
        this.index = index;
    }

    /**
     * Checks for sorting order
     */
    public void checkSortingOrder() {

        // The stored value is compared with localized resource strings, not with fixed keys, and
        // falls back to the settings default.
        String chosenSort = SharedPrefs.settings(context).getString(SettingsActivity.ALL_APPS_SCREEN_SORT_KEY, SettingsActivity.getAppSortDefaultValue(context));

        if (chosenSort.equals(SettingsActivity.sortByNameResourceString(context))) {
            mSortByCategory = false;
        } else if (chosenSort.equals(SettingsActivity.sortByCategoryResourceString(context))) {
            // Choosing category sort clears the user's privacy flag and asks the crawler to
            // categorize apps before switching the mode.
            UserData.setUserIsPrivacyFreak(context, false);
            Crawler.maybeCategorizeApps(context);
            mSortByCategory = true;
        }
        // The whole list is rebound, because a mode change replaces which group list backs every
        // position.
        this.notifyDataSetChanged();
    }


    /**
     * @return number of app buttons per row
     */
    public static int buttonCount() {
        // Equals the 27 ids listed in buttonIDs, so a row shows at most 27 icons.
        return buttonIDs().size();
    }

    /**
     * @return Layout ids for the buttons
     */
    public static List<Integer> buttonIDs() {
        // The order of this list sets the order in which result slots fill. ViewHolderItem skips
        // ids that its layout lacks.
        return Arrays.asList(R.id.app1, R.id.app2, R.id.app3, R.id.app4, R.id.app5, R.id.app6, R.id.app7, R.id.app8, R.id.app9, R.id.app10, R.id.app11, R.id.app12, R.id.app13, R.id.app14, R.id.app15, R.id.app16, R.id.app17, R.id.app18, R.id.app19, R.id.app20, R.id.app21, R.id.app22, R.id.app23, R.id.app24, R.id.app25, R.id.app26, R.id.app27);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent gives correct layout params, while attachToRoot is false because
        // RecyclerView attaches the view itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_view_all_apps, viewGroup, false);
        return new ViewHolderItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItem) {
            ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
            bindItem(viewHolderItem, position);
        } else {
            bindItemSpacer(holder, position);

        }
    }

    /**
     * Binds item spacer
     *
     * @param viewHolder view holder
     * @param i          i
     */
    private void bindItemSpacer(RecyclerView.ViewHolder viewHolder, int i) {

    }

    /**
     * Binds item
     *
     * @param viewHolder view holder
     * @param i          i
     */
    private void bindItem(ViewHolderItem viewHolder, final int i) {
        final ResultGroup item = getAppGroup(i);

        // With 30 results and 27 slots, overflow is true: slots show results 0 to 26 and the
        // dialog gets 27 to 29. With 10 results there is no overflow.
        boolean overflow = item.getSearchResultList().size() > buttonCount();

        // sort reorders the group's own list in place and returns that same list.
        List<SearchResult> fullSearchResultList = sort(item.getSearchResultList());
        List<SearchResult> mainResults, moreResults;
        if (overflow) {
            // The subList views are copied so the dialog lists stay independent of the group's
            // list if it changes later.
            mainResults = new ArrayList<>(fullSearchResultList.subList(0, buttonCount()));
            moreResults = new ArrayList<>(fullSearchResultList.subList(buttonCount(), fullSearchResultList.size()));
        } else {
            mainResults = new ArrayList<>(fullSearchResultList);
            // Without overflow, the dialog list holds every result, so tapping the group name
            // still lists them all.
            moreResults = new ArrayList<>(fullSearchResultList);
        }

        int iconLocation = 0;
        // Holders are recycled, so every slot has its visibility, image, listeners and label reset
        // here. Slots past the main results are hidden with GONE, so they take no space.
        for (ImageView icon : viewHolder.icons) {
            TextView label = viewHolder.labels.get(iconLocation);

            if (mainResults.size() <= iconLocation) {
                icon.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            } else {
                // Visibility
                icon.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);

                // bind result
                final SearchResult searchResult = mainResults.get(iconLocation);

                // Загрузка иконки
                searchResult.getPicasso(context).into(icon);

                // Нажатие на иконку приложения
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // The second argument is a source tag that identifies this screen to
                        // SearchResult.run.
                        searchResult.run(context, "category_screen");
                    }
                });

                // Длительное нажатие на иконку приложения
                icon.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Меню с дополнительными опциями
                        searchResult.optionsMenu(context);
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });

                label.setText(searchResult.getTitle());
            }

            iconLocation++;
        }

        viewHolder.mGroupName.setText(item.getName());
        // more-icon
        if (overflow) {
            // Only the icon's visibility depends on overflow. The group name always opens the
            // dialog below.
            viewHolder.mMoreIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mMoreIcon.setVisibility(View.GONE);
        }
        // The list is copied into a final local so the anonymous listeners can capture it.
        final List<SearchResult> finalMoreResults = moreResults;

        viewHolder.mMoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                more(item.getName(), finalMoreResults);
            }
        });
        viewHolder.mGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                more(item.getName(), finalMoreResults);
            }
        });

    }

    /**
     * Sorts elements
     *
     * @param searchResults list of search results
     * @return the same list, sorted by title
     */
    public List<SearchResult> sort(List<SearchResult> searchResults) {

        // sort alphabetically
        Collections.sort(searchResults, new Comparator<SearchResult>() {

            @Override
            public int compare(SearchResult lhs, SearchResult rhs) {
                // String.compareTo compares UTF-16 values, so "Zebra" sorts before "apple".
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });
        return searchResults;
    }


    /**
     * Get App Group
     *
     * @param i Position int
     * @return App Group
     */
    public ResultGroup getAppGroup(int i) {
        // Returns null when there is no index or group list, rather than throwing.
        return index != null && getGroups() != null ? getGroups().get(i) : null;
    }


    /**
     * Opens a dialog listing the given results in a vertical RecyclerView through IconListAdapter.
     */
    void more(String name, List<SearchResult> items) {

        // fill groupItems with search results
        List<String> groupItems = new ArrayList<String>();
        for (SearchResult searchResult : items) {
            groupItems.add(searchResult.getTitle());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is created before it is shown, so it can be passed to the adapter and given
        // the list view.
        AlertDialog dialog = builder.create();

        // List of all the icons
        IconListAdapter appListAdapter = new IconListAdapter(context, null, items, dialog);
        RecyclerView rv = new RecyclerView(context);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        rv.setAdapter(appListAdapter);
        dialog.setView(rv);

        dialog.show();

    }

    @Override
    public int getItemCount() {
        // Uses the same null checks as getAppGroup, so both agree on when the list is empty.
        return (index != null && getGroups() != null) ? getGroups().size() : 0;
    }


    /**
     * Get Groups
     *
     * @return groups
     */
    private List<ResultGroup> getGroups() {
        // Reads mSortByCategory at each call, so a mode change takes effect on the next count or
        // bind.
        return isSortByCategory() ? index.getCategoryGroups() : index.getAlphabetGroups();
    }

    /**
     * Checks for sort by category
     *
     * @return true if the groups are sorted by category
     */
    private boolean isSortByCategory() {
        return mSortByCategory;
    }


    @Override
    public int getItemViewType(int position) {
        return isPositionSpacer(position) ? TYPE_SPACER : TYPE_ITEM;
    }


    private boolean isPositionSpacer(int position) {
        // With 6 groups, positions 0, 1, 4 and 5 are spacers and 2 and 3 are items. With 3 groups,
        // all three positions count as spacers.
        return position == 0 || position == 1 || position == getItemCount() - 1 || position == getItemCount() - 2;
    }


    public static class ViewHolderSpacer extends RecyclerView.ViewHolder {

        public ViewHolderSpacer(View v) {
            // call super
            super(v);
        }

    }


    /**
     * Caches one row's views: the group name, the icon and label slots, the more button, the card
     * root and the background.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        public TextView mGroupName;
        public List<ImageView> icons;
        public List<TextView> labels;
        public View mTapArea;
        public ImageButton mMoreIcon;
        public View mBackground;

        /**
         * Kept on the holder after it is applied to the group name.
         */
        private final Typeface font;

        /**
         * Constructor. ALL fields need to be initialized as class variables here.
         *
         * @param v row view
         */
        public ViewHolderItem(View v) {
            // call super
            super(v);

            mGroupName = (TextView) v.findViewById(R.id.category);

            // font
            font = Fonts.getFont(v.getContext());
            mGroupName.setTypeface(font);

            // Setup list
            icons = new ArrayList<ImageView>();
            labels = new ArrayList<TextView>();

            // Icons and labels are added in pairs, so index i in both lists is the same button.
            // Ids missing from the layout are skipped, so the lists can be shorter than
            // buttonCount.
            for (int i = 0; i < buttonCount(); i++) {
                View appButton = v.findViewById(buttonIDs().get(i));
                if (appButton != null) {
                    icons.add((ImageView) appButton.findViewById(R.id.app_icon_image));
                    labels.add((TextView) appButton.findViewById(R.id.app_icon_title));
                }
            }

            // card root
            mTapArea = v.findViewById(R.id.card_root);

            // view-all-items button
            mMoreIcon = (ImageButton) v.findViewById(R.id.open_group);

            // app group background
            mBackground = v.findViewById(R.id.app_group_background);
        }

    }


}
