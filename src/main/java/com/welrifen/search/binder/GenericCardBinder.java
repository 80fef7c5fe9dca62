/*
 * Fills a generic result card from a SearchResult: a thumbnail, an optional description, a
 * highlighted title, an optional deep-search box, tap and long-press actions, and up to two extra
 * intent buttons plus an options button. bind is the entry point. It hands off to
 * showDeepSearchView, which picks either a premium upsell or a working search box, and to
 * extraIntentButtons, which picks which buttons show from how many extra intents the result
 * offers. Each branch sets the visibility of the views it owns, so a recycled holder does not keep
 * the previous result's layout. The premium path needs the context to be a SearchActivity.
 */
package com.welrifen.search.binder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.welrifen.search.Billing;
import com.welrifen.search.SearchActivity;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.model.ParameterIntent;
import com.welrifen.search.model.searchresult.DeepSearchable;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.GenericCardViewHolder;

import java.util.List;

public class GenericCardBinder extends ViewBinder {

    /**
     * Passes every argument on to ViewBinder, with searchTerm placed before searchResult to match
     * that constructor's parameter order.
     */
    public GenericCardBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult searchResult, CardViewHolder cardViewHolder, int location, String searchTerm) {
        super(context, searchResultsAdapter, searchTerm, searchResult, cardViewHolder, location);
    }

    @Override public void bind(final SearchResult searchResult, RecyclerView.ViewHolder viewHolder) {
        GenericCardViewHolder holder = (GenericCardViewHolder) viewHolder;
        // Fails at once with the card position and search term, because nothing on the card can be
        // drawn without a result.
        if (searchResult == null) {
            throw new RuntimeException("Trying to run getPicasso on a null search result, at location " + location + " with search term " + searchTerm);
        }
        searchResult.getPicasso(context).into(holder.mThumb);
        // A null description hides the view, so a recycled holder does not keep the previous
        // result's text.
        String description = searchResult.getDescription();
        if (description != null) {
            holder.mDesc.setText(description);
            holder.mDesc.setVisibility(View.VISIBLE);
        } else {
            holder.mDesc.setVisibility(View.GONE);
        }
        holder.mTitle.setText(highLightSearchTerm(context, searchResult.getTitle(), searchTerm));
        // TextUtils.isEmpty treats null and "" alike. With no description, the title may wrap to
        // two lines, cut at the start. Otherwise it stays on one line, cut at the end.
        if (TextUtils.isEmpty(description)) {
            holder.mTitle.setEllipsize(TextUtils.TruncateAt.START);
            holder.mTitle.setSingleLine(false);
            holder.mTitle.setMaxLines(2);
        } else {
            holder.mTitle.setEllipsize(TextUtils.TruncateAt.END);
            holder.mTitle.setSingleLine(true);
        }
        // The deep-search row appears only when the result implements DeepSearchable and reports
        // support in this context.
        if (searchResult instanceof DeepSearchable && ((DeepSearchable) searchResult).supportsDeepSearch(context)) {
            showDeepSearchView(holder, (DeepSearchable) searchResult);
        } else {
            holder.mDeepSearchWrapper.setVisibility(View.GONE);
        }
        // A tap runs the result with the source tag "search_results". The long-press listener
        // below returns true, which consumes the gesture so this click does not also fire.
        holder.mTapArea.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                searchResult.run(context, "search_results");
            }
        });
        holder.mTapArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                searchResult.optionsMenu(context);
                return true;
            }
        });
        // Extra buttons are bound last, on the same holder, from the result's own intent list.
        extraIntentButtons(context, holder, searchResult);
    }

    /**
     * The hint is built from the result's title. A premium-only search shows the upsell unless
     * Billing reports the user as premium.
     */
    private void showDeepSearchView(final GenericCardViewHolder viewHolder, DeepSearchable searchResult) {
        viewHolder.mDeepSearchWrapper.setVisibility(View.VISIBLE);
        viewHolder.mDeepSearchBox.setHint("Search inside " + searchResult.getTitle());
        if (isPremiumSearch(searchResult) && !Billing.isUserPremium(context)) {
            showGetPremium(viewHolder);
        } else {
            showDeepSearch(viewHolder, searchResult);
        }
    }

    /**
     * Callers pass only DeepSearchable results, so the cast holds.
     */
    private boolean isPremiumSearch(SearchResult searchResult) {
        return ((DeepSearchable) searchResult).isPremium();
    }

    /**
     * Making the box non-focusable stops a tap from opening the keyboard, so the tap reaches the
     * click listener. Both the box and the premium button lead to goToPremium.
     */
    private void showGetPremium(final GenericCardViewHolder viewHolder) {
        viewHolder.mGetPremiumButton.setVisibility(View.VISIBLE);
        viewHolder.mDeepSearchButton.setVisibility(View.GONE);
        viewHolder.mDeepSearchBox.setFocusable(false);
        viewHolder.mDeepSearchBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                goToPremium();
            }
        });
        viewHolder.mGetPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                goToPremium();
            }
        });
    }

    /**
     * Casts the context to SearchActivity; any other context throws ClassCastException here.
     */
    private void goToPremium() {
        ((SearchActivity) context).getPremium();
    }

    private void showDeepSearch(final GenericCardViewHolder viewHolder, final SearchResult searchResult) {
        viewHolder.mDeepSearchButton.setVisibility(View.VISIBLE);
        viewHolder.mGetPremiumButton.setVisibility(View.GONE);
        // showGetPremium's setFocusable(false) also cleared focusability in touch mode; this
        // restores both, so a tap can focus the box for typing.
        viewHolder.mDeepSearchBox.setFocusableInTouchMode(true);
        // Removes the premium click listener that showGetPremium may have left on a recycled
        // holder.
        viewHolder.mDeepSearchBox.setOnClickListener(null);
        // Only IME_ACTION_DONE runs the search. Other actions return false, so the system's
        // default handling still applies.
        viewHolder.mDeepSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    runDeepSearch(searchResult, viewHolder);
                    handled = true;
                }
                return handled;
            }
        });
        viewHolder.mDeepSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                runDeepSearch(searchResult, viewHolder);
            }
        });
    }

    /**
     * The query is read before the box is cleared. Reversing these two steps would always send an
     * empty query.
     */
    void runDeepSearch(SearchResult searchResult, GenericCardViewHolder viewHolder) {
        searchResult.runDeepAction(context, viewHolder.mDeepSearchBox.getText().toString());
        viewHolder.mDeepSearchBox.getText().clear();
    }

    /**
     * Sets button visibility from the number of intents; null counts as zero. With 0, all three
     * buttons hide. With 1, only the first shows. With 2, both show and the options button hides.
     * With 3 or more, for example 4, only the first intent gets a button and the options button
     * opens the full menu.
     */
    private void extraIntentButtons(final Context context, final GenericCardViewHolder viewHolder, final SearchResult searchResult) {
        final List<ParameterIntent> extraIntents = searchResult.getExtraIntentsForCard();
        if (extraIntents == null || extraIntents.size() == 0) {
            hideExtraButton(viewHolder.mExtraIntentButton,
                            viewHolder.mExtraIntentButtonSecond,
                            viewHolder.mOptionsButton);
        } else if (extraIntents.size() == 1) {
            // Every extra button receives the same parameter from getExtraIntentParameter.
            showExtraButton(viewHolder.mExtraIntentButton, extraIntents.get(0), searchResult.getExtraIntentParameter(), searchResult);
            hideExtraButton(viewHolder.mExtraIntentButtonSecond, viewHolder.mOptionsButton);
        } else if (extraIntents.size() == 2) {
            showExtraButton(viewHolder.mExtraIntentButton, extraIntents.get(0), searchResult.getExtraIntentParameter(), searchResult);
            showExtraButton(viewHolder.mExtraIntentButtonSecond, extraIntents.get(1), searchResult.getExtraIntentParameter(), searchResult);
            hideExtraButton(viewHolder.mOptionsButton);
        } else {
            showExtraButton(viewHolder.mExtraIntentButton, extraIntents.get(0), searchResult.getExtraIntentParameter(), searchResult);
            hideExtraButton(viewHolder.mExtraIntentButtonSecond);
            viewHolder.mOptionsButton.setVisibility(View.VISIBLE);
            viewHolder.mOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    searchResult.optionsMenu(context);
                }
            });
        }
    }

    /**
     * An icon takes priority over the label. With an icon resource id, the text is cleared and the
     * icon goes at the start. Without one, the label shows and the 0 ids remove any icon a
     * recycled button still had.
     */
    private void showExtraButton(Button button, final ParameterIntent parameterIntent, final String parameter, final SearchResult searchResult) {
        button.setVisibility(View.VISIBLE);
        if (parameterIntent.getIcon() == null) {
            button.setText(parameterIntent.getLabel());
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            button.setText(null);
            button.setCompoundDrawablesWithIntrinsicBounds(parameterIntent.getIcon(), 0, 0, 0);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A query-complete intent does not run anything. It feeds the parameter back into
                // the adapter as the search term.
                if (parameterIntent.queryCompleteAction) {
                    searchResultsAdapter.completeSearchTerm(parameter);
                } else {
                    parameterIntent.run(context, parameter, searchResult);
                }
            }
        });
    }

    private void hideExtraButton(View... buttons) {
        for (View button : buttons) {
            button.setVisibility(View.GONE);
        }
    }


}
