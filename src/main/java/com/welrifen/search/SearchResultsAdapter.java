/*
 * Feeds a RecyclerView with search cards for the current term. Positions up to IndexingService's
 * count for the term come from the index, and later positions come from a temporary list of
 * non-indexed results stored here. updateSearch sets the lower-cased term and the search box, and
 * each later lookup uses that term. completeSearchTerm needs updateSearch to have stored the box
 * first. Each result's view type chooses the card layout and holder type, and the result then
 * binds itself to that holder.
 */
package com.welrifen.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.ContactCardViewHolder;
import com.welrifen.search.viewholder.DropboxCardViewHolder;
import com.welrifen.search.viewholder.GenericCardViewHolder;
import com.welrifen.search.viewholder.GmailCardViewHolder;
import com.welrifen.search.viewholder.IntegrableAppCardViewHolder;
import com.welrifen.search.viewholder.SalesforceCardViewHolder;
import com.welrifen.search.viewholder.SearchSuggestionViewHolder;
import com.welrifen.search.viewholder.SimpleCardViewHolder;
import com.welrifen.search.viewholder.SlackCardViewHolder;
import com.welrifen.search.viewholder.WidgetCardViewHolder;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	private String searchTerm;
    private List<SearchResult> tempNonIndexedResults;
    private EditText searchBox;

	public SearchResultsAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getItemViewType(int position) {
		// When a position has no result it gets type 0, the generic card.
		SearchResult searchResult = getItem(searchTerm, position);

		return searchResult == null ? 0 : searchResult.getViewType();
	}

	@Override
	public long getItemId(int position) {
		SearchResult searchResult = getItem(searchTerm, position);
		long id = -1;
        if (searchResult != null) {
            // The id comes from the result's hash code. A position with no result gets -1.
            id = searchResult.hashCode();
        }

		return id;
	}

	public void setTempNonIndexedResults(List<SearchResult> data) {
		tempNonIndexedResults = data;

        this.notifyDataSetChanged();
	}

    public void runFirstResult() {
        SearchResult resultAtLocationZero = getItem(searchTerm, 0);

        if (resultAtLocationZero == null) {
            // When position 0 has nothing, the unchanged term goes to a Google web search instead.
            WebSearchSuggestion.searchGoogle(context, searchTerm);
        } else {
            resultAtLocationZero.run(context, "first_search_key");
        }
    }

	/**
	 * The temporary items are dropped and the whole adapter is refreshed.
	 */
	public void cleanupTempNonIndexedResults() {
		tempNonIndexedResults = null;
		this.notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		CardViewHolder holder = null;

		// These numbers must match the values returned by SearchResult.getViewType. Type 0 also
		// serves positions that have no result.
		switch (viewType) {
		case 0:
			holder = new GenericCardViewHolder(inflate(parent, R.layout.card_view_generic));
			break;

        case 1:
            holder = new SlackCardViewHolder(inflate(parent, R.layout.card_view_slack));
            break;

		case 2:
			holder = new IntegrableAppCardViewHolder(inflate(parent, R.layout.card_view_integrable_app));
			break;

		case 3:
			holder = new ContactCardViewHolder(inflate(parent, R.layout.card_view_contact));
			break;

        case 4:
            holder = new SalesforceCardViewHolder(inflate(parent, R.layout.card_view_salesforce));
            break;

		case 5:
			holder = new GmailCardViewHolder(inflate(parent, R.layout.card_view_gmail));
			break;

		case 6:
			holder = new SimpleCardViewHolder(inflate(parent, R.layout.card_view_simple));
			break;

		case 7:
			holder = new SearchSuggestionViewHolder(inflate(parent, R.layout.card_view_search_suggestion));
			break;

		case 8:
			holder = new WidgetCardViewHolder(inflate(parent, R.layout.card_view_widget));
			break;

        case 9:
            holder = new DropboxCardViewHolder(inflate(parent, R.layout.card_view_dropbox));
            break;

		default:
		}

		return holder;
	}

	private View inflate(ViewGroup parent, int cardViewId) {
		Context parentsContext = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(parentsContext);

		// RecyclerView attaches the view itself. The parent only supplies layout parameters for
		// the inflated card.
		boolean attachToRoot = false;

		return inflater.inflate(cardViewId, parent, attachToRoot);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int location) {
        SearchResult searchResult = getItem(searchTerm, location);

        // Binding is left to the result, which receives the adapter, position and term along with
        // the holder.
        searchResult.setViewBinder(context, this, searchResult, (CardViewHolder) viewHolder, location, searchTerm);
    }

	public SearchResult getItem(String query, int location) {
        SearchResult searchResult = IndexingService.getItem(query, location);
        // This applies only to position 0. When the index has nothing for the term, the title of
        // the temporary result at position 1 is used as a new query. Example: "gmial" has 0
        // indexed hits, so position 1 maps to temp element 1. If that element is titled "gmail",
        // position 0 shows the first indexed item for "gmail".
        if (searchResult == null && location == 0) {
            searchResult = useGoogleSuggestionsToGetBetterSearchTerm(location);
        }
        if (searchResult == null) {
            // If there is still no result, the position is looked up in the temporary list.
            searchResult = getTempNonIndexedResult(location);
        }
		return searchResult;
	}

    private SearchResult useGoogleSuggestionsToGetBetterSearchTerm(int location) {
        SearchResult suggestion = getTempNonIndexedResult(1);
        if (suggestion == null) {
            return null;
        }
        String suggestionText = suggestion.getTitle();

        return IndexingService.getItem(suggestionText, location);
    }

    SearchResult getTempNonIndexedResult(int location) {
        int nssResultsLength = IndexingService.getCount(searchTerm);
        // The temporary list starts right after the indexed results. Example: with 3 indexed hits,
        // position 5 gives temp index 2, and position 1 gives -1, which yields null.
        int tempLocation = location - nssResultsLength;

        SearchResult item = null;

        if (tempLocation >= 0 &&
                tempNonIndexedResults != null &&
                tempNonIndexedResults.size() > tempLocation) {
            item = tempNonIndexedResults.get(tempLocation);
        }
        return item;
    }

    public void completeSearchTerm(String text) {
        // A trailing space is added to the completed text. The box is cleared and refilled, and
        // the new term then runs as a search.
        String newSearch = text + " ";
        searchBox.getText().clear();
        searchBox.append(newSearch);
        searchTerm = newSearch;
        updateSearch(searchTerm, searchBox);
    }

    @Override
	public int getItemCount() {
		int nssResultLength = IndexingService.getCount(searchTerm);
		int tempResultsCount = 0;
		if (tempNonIndexedResults != null) {
			tempResultsCount = tempNonIndexedResults.size();
		}

		// The total is the indexed count plus the size of the temporary list, or 0 for that list
		// when it is null.
		return nssResultLength + tempResultsCount;
	}

	public int updateSearch(String query, EditText searchBox) {
        this.searchBox = searchBox;
		if (query != null) {
			// The term is lower-cased so that every index lookup uses lower case. A null query is
			// kept as null.
			this.searchTerm = query.toLowerCase();
		} else {
			this.searchTerm = query;
		}
		notifyDataSetChanged();

		// The return value counts only indexed hits and leaves out the temporary results.
		return IndexingService.getCount(searchTerm);
	}
}
