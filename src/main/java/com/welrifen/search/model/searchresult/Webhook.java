/*
 * Describes a stored webhook search result. Its options menu asks for confirmation and, on Delete,
 * removes the webhook from shared preferences under its title. The type key is a literal here
 * rather than a TYPE constant.
 */
package com.welrifen.search.model.searchresult;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.R;
import com.welrifen.search.db.SharedPrefs;

public class Webhook extends SearchResult {


    @Override
    public String getType() {
        return "WEBHOOK";
    }


    @Override
    public String getTypeLabel() {
        return "Webhooks";
    }


    @Override
    public RequestCreator getPicasso(final Context context) {
        return Picasso.with(context).load(R.drawable.my_integrations_webhooks);
    }


    @Override
    public void optionsMenu(final Context context) {
        // The dialog is created from the builder first and configured afterwards, so title,
        // message, icon and both buttons are set on the dialog itself before show.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Delete?");

        alertDialog.setMessage("Are you sure you want to delete the " + getTitle() + " Webhook?");

        alertDialog.setIcon(R.drawable.my_integrations_webhooks);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The entry is keyed by title, so the title has to match the stored key exactly;
                // commit writes synchronously before the toast shows.
                SharedPrefs.webHooks(context).edit().remove(getTitle()).commit();

                Toast.makeText(context, "Deleted :(", Toast.LENGTH_SHORT).show();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
}
