/*
 * Caches the views of a generic result card once, at construction, so its binder only has to set
 * text, images, listeners and visibility on them. DeepSearchTest drives in-app search through
 * these public fields: it types into the box, then presses done or taps the button.
 */
package com.welrifen.search.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Holder for card_view_generic, bound by GenericCardBinder.
 */
public class GenericCardViewHolder extends CardViewHolder {
    public ImageView mThumb;
    public TextView mTitle;
    public TextView mDesc;
    public View mTapArea;
    /**
     * DeepSearchTest expects this row to be VISIBLE for an app that can be searched inside, such
     * as maps, and GONE for one that cannot.
     */
    public View mDeepSearchWrapper;
    /**
     * Its hint names the app, as in "Search inside Maps", and DeepSearchTest expects its text to
     * be empty again once a search starts from it.
     */
    public EditText mDeepSearchBox;
    public View mDeepSearchButton;
    public View mGetPremiumButton;
    /**
     * Both extra buttons are cast to Button so callers can set their text directly, so the layout
     * must hold a Button under each of these ids.
     */
    public Button mExtraIntentButton;
    public Button mExtraIntentButtonSecond;
    public View mOptionsButton;

    public GenericCardViewHolder(View itemView) {
        super(itemView);
        mThumb = (ImageView) itemView.findViewById(R.id.generic_thumbnail);
        mTitle = (TextView) itemView.findViewById(R.id.generic_title);
        mDesc = (TextView) itemView.findViewById(R.id.generic_description);
        mTapArea = itemView.findViewById(R.id.generic_tap_area);
        mDeepSearchWrapper = itemView.findViewById(R.id.generic_deep_search_wrapper);
        mDeepSearchBox = (EditText) itemView.findViewById(R.id.generic_deep_search_box);
        mDeepSearchButton = itemView.findViewById(R.id.generic_deep_search_button);
        mGetPremiumButton = itemView.findViewById(R.id.generic_get_premium_button);
        mExtraIntentButton = (Button) itemView.findViewById(R.id.generic_extra_intent_button);
        mExtraIntentButtonSecond = (Button) itemView.findViewById(R.id.generic_extra_intent_button_second);
        mOptionsButton = itemView.findViewById(R.id.generic_options_button);
    }
}
