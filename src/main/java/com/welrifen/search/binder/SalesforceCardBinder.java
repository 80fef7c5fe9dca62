/*
 * Binds a Salesforce record card. It reads the record type from attributes.type in the record's
 * JSON and, by type, picks an icon, a name field and three data fields. Lead, Contact, Account and
 * Task rows show plain text and have their tap listeners cleared. Opportunity rows get tap-to-edit
 * fields: a number input for Amount, a date picker for CloseDate and a single-choice list for
 * StageName. Each of these reports the chosen value in a toast. A value that is absent or JSON
 * null shows "Choose...".
 */
package com.welrifen.search.binder;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welrifen.search.R;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.model.searchresult.SalesforceObject;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.SalesforceCardViewHolder;

public class SalesforceCardBinder extends ViewBinder {
    public SalesforceCardBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult searchResult, CardViewHolder cardViewHolder, int location, String searchTerm) {
        super(context, searchResultsAdapter, searchTerm, searchResult, cardViewHolder, location);
    }

    @Override void bind(SearchResult searchResult, RecyclerView.ViewHolder holder) {
        final SalesforceObject salesforceObject = (SalesforceObject) searchResult;
        SalesforceCardViewHolder viewHolder = (SalesforceCardViewHolder) holder;
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                salesforceObject.run(context, "search_results");
            }
        });
        JsonObject extraJsonData = salesforceObject.getExtraGsonData();
        // The JSON must hold attributes.type; if it is missing, the chain throws before anything
        // else is bound.
        String type = extraJsonData.get("attributes").getAsJsonObject().get("type").getAsString();
        viewHolder.type.setText(type);
        // Any type not listed sets only the type label and the root tap.
        switch (type) {
            case "Lead":
                bindObject(viewHolder, extraJsonData, "Name", "Company", "LeadSource", "AnnualRevenue");
                viewHolder.icon.setImageResource(R.drawable.salesforce_icon_leads);
                break;
            case "Opportunity":
                bindOpportunity(viewHolder, extraJsonData, "Name", "Amount", "CloseDate", "StageName");
                viewHolder.icon.setImageResource(R.drawable.salesforce_icon_opportunities);
                break;
            case "Contact":
                bindObject(viewHolder, extraJsonData, "Name", "LastActivityDate", "MobilePhone", "Email");
                viewHolder.icon.setImageResource(R.drawable.salesforce_icon_contacts);
                break;
            case "Account":
                bindObject(viewHolder, extraJsonData, "Name", "AccountNumber", "AnnualRevenue", "Ownership");
                viewHolder.icon.setImageResource(R.drawable.salesforce_icon_accounts);
                break;
            case "Task":
                bindObject(viewHolder, extraJsonData, "Subject", "Description", "Priority", "Status");
                viewHolder.icon.setImageResource(R.drawable.salesforce_icon_task);
                break;
        }
    }

    /**
     * The name field must be present and non-null, or getAsString throws. The three data fields
     * may be missing.
     */
    private void bindObject(SalesforceCardViewHolder viewHolder, final JsonObject data, String nameField, String field1, String field2, String field3) {
        viewHolder.name.setText(data.get(nameField).getAsString());
        bindField(viewHolder.data1, data, field1);
        bindField(viewHolder.data2, data, field2);
        bindField(viewHolder.data3, data, field3);
    }

    private void bindField(final TextView dataField, final JsonObject data, String fieldName) {
        final JsonElement elem = data.get(fieldName);
        if (!handleNull(dataField, elem)) {
            dataField.setText(elem.getAsString());
        }
        // A recycled holder may still carry an Opportunity row's editor.
        dataField.setOnClickListener(null);
    }

    /**
     * Returns true once it has written the placeholder. An absent key (null from get) and an
     * explicit JSON null both count, so {"Amount": null} shows "Choose...".
     */
    private boolean handleNull(TextView dataField, final JsonElement elem) {
        boolean handledIt = false;
        if (elem == null || elem.isJsonNull()) {
            handledIt = true;
            dataField.setText("Choose...");
        }
        return handledIt;
    }

    /**
     * The field roles are fixed by position: field1 is numeric, field2 is a date and field3 is a
     * choice. bind passes Amount, CloseDate and StageName.
     */
    private void bindOpportunity(SalesforceCardViewHolder viewHolder, final JsonObject data, String nameField, String field1, String field2, String field3) {
        viewHolder.name.setText(data.get(nameField).getAsString());
        bindNumber(viewHolder.data1, data, field1);
        bindDate(viewHolder.data2, data, field2);
        bindMultiChoice(viewHolder.data3, data, field3);
    }

    private void bindNumber(TextView dataField, final JsonObject data, String fieldName) {
        final JsonElement elem = data.get(fieldName);
        if (!handleNull(dataField, elem)) {
            dataField.setText(elem.getAsString());
        }
        dataField.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // A new dialog and input are built on every tap, so each one starts from the value
                // captured at bind time.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                // a missing value leaves the input empty
                if (elem != null && !elem.isJsonNull()) {
                    input.setText(elem.getAsString());
                }
                builder.setView(input);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // OK only shows the typed text in a toast; the card field and the JSON
                        // stay unchanged.
                        Toast.makeText(context, input.getText().toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }

        });
    }

    private void bindMultiChoice(TextView textView, final JsonObject data, String fieldName) {
        final JsonElement elem = data.get(fieldName);
        if (!handleNull(textView, elem)) {
            textView.setText(elem.getAsString());
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The stage list is fixed here and not read from the record.
                final CharSequence[] items = {"--None--", "Prospecting", "Qualification", "Needs Analysis", "Value proposition"};

                // The checked item always starts at index 0, "--None--", whatever the stored stage
                // is. Picking an item shows its label in a toast and leaves the dialog open.
                builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int n) {
                        Toast.makeText(context, items[n], Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * DatePickerDialog months are zero-based, so the toast adds one. Picking 23 May 2016 shows
     * "2016-5-23".
     */
    private void bindDate(TextView dataField, final JsonObject data, String fieldName) {
        final JsonElement elem = data.get(fieldName);
        if (!handleNull(dataField, elem)) {
            dataField.setText(elem.getAsString());
        }
        dataField.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The picker's starting date is fixed in this call and not read from elem.
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Toast.makeText(context, year + "-" + (month + 1) + "-" + day, Toast.LENGTH_SHORT).show();
                    }
                }, 2016, 4, 23);
                dialog.show();
            }
        });
    }
}
