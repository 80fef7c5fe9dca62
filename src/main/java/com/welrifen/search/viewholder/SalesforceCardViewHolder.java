/*
 * Finds, once, the views of a record card: a type label, an icon, a name and three data lines that
 * a binder fills for each record.
 */
package com.welrifen.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Holder for card_view_salesforce, bound by SalesforceCardBinder.
 */
public class SalesforceCardViewHolder extends CardViewHolder {
    public TextView type;
    public ImageView icon;
    public TextView name;
    /**
     * data1 to data3 are numbered slots with no fixed meaning in this holder; which record fields
     * go in each is up to the binder.
     */
    public TextView data1;
    public TextView data2;
    public TextView data3;

    public SalesforceCardViewHolder(View itemView) {
        super(itemView);
        type = (TextView) itemView.findViewById(R.id.salesforce_type);
        icon = (ImageView) itemView.findViewById(R.id.salesforce_icon);
        name = (TextView) itemView.findViewById(R.id.salesforce_name);
        data1 = (TextView) itemView.findViewById(R.id.salesforce_data1);
        data2 = (TextView) itemView.findViewById(R.id.salesforce_data2);
        data3 = (TextView) itemView.findViewById(R.id.salesforce_data3);
    }
}
