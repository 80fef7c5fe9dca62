/*
 * Binds search results into rows of a list shown inside an AlertDialog. Each row loads its icon
 * and title. A tap runs the result and dismisses the dialog, while a long press dismisses it,
 * sends the SearchActivity pager home and adds the result to the home screen.
 */
package com.welrifen.search.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrifen.search.R;
import com.welrifen.search.SearchActivity;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Displays a list of search results, sorted by title, inside a dialog
 */
public class IconListAdapter extends RecyclerView.Adapter<IconListAdapter.ViewHolder> {
    private List<SearchResult> searchResultList;
    private Context context;
    private AlertDialog dialog;
    private String query;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mLabel;
        public ImageView mIcon;
        public RelativeLayout mTapArea;

        public ViewHolder(View v) {
            super(v);
            mLabel = (TextView) v.findViewById(R.id.label);
            mIcon = (ImageView) v.findViewById(R.id.icon);
            mTapArea = (RelativeLayout) v.findViewById(R.id.tap_area);
        }
    }

    public IconListAdapter(Context context, String query, List<SearchResult> results, AlertDialog dialog) {
        this.context = context;
        this.query = query;
        this.dialog = dialog;

        // Sorts the caller's list in place and keeps that same list, so the caller sees the new
        // order. compareTo is case-sensitive, so Zoom sorts before apple, and a null title throws.
        Collections.sort(results, new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult lhs, SearchResult rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        this.searchResultList = results;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_view_app_list, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SearchResult item = searchResultList.get(position);
        item.getPicasso(context).into(holder.mIcon);
        holder.mLabel.setText(item.getTitle());

        holder.mTapArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a query, the result runs its deep action on that text; with null, it runs
                // plainly, tagged app_list_dialog.
                if (query != null) {
                    item.runDeepAction(context, query);
                } else {
                    item.run(context, "app_list_dialog");
                }

                dismissDialog();
            }
        });

        holder.mTapArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The context must be a SearchActivity or these casts throw ClassCastException.
                // The dialog closes before the pager moves home and the item is added.
                dismissDialog();
                ((SearchActivity)context).swipeViewPagerTo(SearchActivity.HOME_PAGE);
                ((SearchActivity)context).addToHomeScreen(item);
                return true;
            }
        });
    }

    /**
     * Both tap handlers end here, so the dialog given to the constructor must be non-null by the
     * time a row is tapped.
     */
    private void dismissDialog() {
        dialog.dismiss();
    }

    @Override
    public int getItemCount() {
        return searchResultList.size();
    }
}
