/*
 * Exposes user-saved label-to-URL pairs as search results and provides a dialog for adding them.
 * The pairs live in the webHooks shared preferences. showSettings writes one entry keyed by its
 * label, and searchAsync reads every entry back, turning each matching one into a Webhook result
 * whose intent opens the stored URL. The source is off by default, and its configuration flow
 * opens the same settings dialog.
 */
package com.welrifen.search.sources.asynchronous;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrifen.search.R;
import com.welrifen.search.db.SharedPrefs;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.Webhook;
import com.welrifen.search.sources.remote.AsyncSearchRemote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Webhooks extends AsyncSearch {

    @Override
    protected List<SearchResult> searchAsync(final Context context, String searchQuery) {

        List<SearchResult> results = new ArrayList<>();

        // getAll returns every stored pair, and the unchecked cast relies on the values being
        // strings, which showSettings ensures by writing them with putString.
        Map<String, String> webHooks = (Map<String, String>) SharedPrefs.webHooks(context).getAll();

        for (Map.Entry<String, String> webHook : webHooks.entrySet()) {
            // Cancellation is checked once per entry, and a cancelled search returns null instead
            // of a partial list.
            if (isCancelled()) {
                results = null;
                break;
            }

            // A query containing "webhook" lists every saved entry. Otherwise the label must
            // contain the query, ignoring case: for example, query "Dep" matches label "deploy".
            if (searchQuery.toLowerCase().contains("webhook")
                    || webHook.getKey().toLowerCase().contains(searchQuery.toLowerCase())) {
                Webhook result = new Webhook();

                result.setTitle(webHook.getKey());
                result.setIntent(AsyncSearchRemote.browseIntent(webHook.getValue()));
                results.add(result);
            }
        }

        return results;
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new Webhook();
    }

    @Override
    public String integrationID() {
        return "WEBHOOKS";
    }

    @Override
    public void showSettings(final Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        dialog.setTitle("Webhook");
        dialog.setIcon(R.drawable.my_integrations_webhooks);
        final EditText label = new EditText(context);
        setLayoutParams(label);
        label.setHint("Label");

        final EditText url = new EditText(context);
        setLayoutParams(url);
        url.setHint("URL");
        url.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        Button saveButton = new Button(context);

        saveButton.setText("Save");

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is the preference key, so saving under an existing label overwrites
                // its URL. commit writes synchronously before the toast is shown.
                SharedPrefs.webHooks(context).edit().putString(label.getText().toString(), url.getText().toString()).commit();
                Toast.makeText(context, "Saved :)", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        setLayoutParams(saveButton);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(label);
        linearLayout.addView(url);
        linearLayout.addView(saveButton);

        dialog.setView(linearLayout);

        dialog.show();
    }

    /**
     * Makes each child fill the dialog's width and take only its own height inside the vertical
     * layout.
     */
    void setLayoutParams(View view) {
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The configuration flow always opens the settings dialog, and the enabled flag is ignored.
     */
    @Override
    protected void runConfigurationFlow(Context context, boolean enabled) {
        showSettings(context);
    }

    @Override
    protected boolean isEnabledByDefault(Context context) {
        return false;
    }
}
