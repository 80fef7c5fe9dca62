/*
 * Contact result whose title serves as the mailto address. It offers a single compose action and
 * is searchable by title and description together.
 */
package com.welrifen.search.model.searchresult;

import android.content.Intent;
import android.net.Uri;

import com.welrifen.search.R;
import com.welrifen.search.model.ParameterIntent;

import java.util.ArrayList;
import java.util.List;

public class EmailContact extends PhoneContact {

    public final static String TYPE = "EMAIL_CONTACT";

    public EmailContact() {
        super();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getExtraIntentParameter() {
        // The title doubles as the parameter for extra actions.
        return getTitle();
    }

    @Override
    public List<ParameterIntent> getExtraObjectIntents() {
        return getEmailExtraIntents();
    }

    @Override
    public String getTypeLabel() {
        return "E-mail";
    }

    @Override
    public String getSearchString() {
        // Joins title and description with one space; a null description becomes the text null
        // through string concatenation.
        return getTitle() + " " + getDescription();
    }

    List<ParameterIntent> getEmailExtraIntents() {
        ParameterIntent composeParamIntent = new ParameterIntent() {
            @Override
            public Intent setParameterToIntent(String searchQuery) {
                // Ignores searchQuery and addresses the mail to this contact's title, which the
                // anonymous class reads from the enclosing EmailContact when the action runs.
                return new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getTitle(), null));
            }
        };
        composeParamIntent.setDescription("Compose email");
        composeParamIntent.setLabel("Create");
        composeParamIntent.setIcon(R.drawable.message_icon);
        List<ParameterIntent> extraIntentList = new ArrayList<>();
        extraIntentList.add(composeParamIntent);
        return extraIntentList;
    }
}
