/*
 * Binds each SweetDialogItem to a row showing its title and icon. Tapping a row runs that item's
 * action and then dismisses the owning SweetDialog. The list is kept by reference, and
 * getItemCount reports its current size.
 */
package com.welrifen.search.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.R;

import java.util.List;

class SweetDialogAdapter extends RecyclerView.Adapter<SweetDialogAdapter.ViewHolder> {

    private List<SweetDialogItem> dialogItems;
    private SweetDialog sweetDialog;

    SweetDialogAdapter(SweetDialog sweetDialog, List<SweetDialogItem> dialogItems) {
        this.sweetDialog = sweetDialog;
        this.dialogItems = dialogItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sweet_diaolg_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SweetDialogItem item = dialogItems.get(position);

        holder.mTextView.setText(item.getTitle());
        // getIcon is used as a drawable resource id.
        holder.mImageView.setImageResource(item.getIcon());
        // A new listener is set on every bind, so a recycled row always acts on the item now bound
        // to it.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item's action runs before the dialog closes.
                item.onClick();
                sweetDialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dialogItems.size();
    }

    /**
     * Looks up the title and icon views once per inflated row so binding does no repeated
     * searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView mTextView;
        public ImageView mImageView;

        public ViewHolder(View v) {
            super(v);
            root = v;
            mTextView = (TextView) v.findViewById(R.id.title);
            mImageView = (ImageView) v.findViewById(R.id.icon);
        }
    }
}
