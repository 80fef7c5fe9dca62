/*
 * Describes one action a search result can offer and launches it. Subclasses supply only
 * setParameterToIntent, which turns a text argument into an Intent. run either adds the result to
 * the home screen or starts that Intent, optionally through a chooser, and recovers from a missing
 * permission or a missing activity. The other fields are display settings read through getters.
 */
package com.welrifen.search.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.view.AppGrid;

public abstract class ParameterIntent {

    private Integer icon;
    private String description;
    private String label;
    /**
     * Defaults: no chooser, and shown both on the card and in the context menu until a setter
     * changes them.
     */
    private boolean runWithChooser = false;
    private String requiredPermission;
    private String packageName;
    public boolean addToHomeScreenAction;
    public boolean queryCompleteAction;
    private boolean showOnCard = true;
    private boolean showInContextMenu = true;

    public abstract Intent setParameterToIntent(String searchQuery);

    /**
     * When addToHomeScreenAction is set, searchQuery is ignored and setParameterToIntent is never
     * called; otherwise a fresh Intent is built on each call.
     */
    public void run(Context context, String searchQuery, SearchResult searchResult) {

        if (addToHomeScreenAction) {
            AppGrid.addToHomeScreen(context, searchResult);
            Toast.makeText(context, "Added 👍", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = setParameterToIntent(searchQuery);

            try {
                if (runWithChooser) {
                    // The chooser's title is the searchQuery itself.
                    context.startActivity(Intent.createChooser(intent, searchQuery));
                } else {
                    context.startActivity(intent);
                }
            } catch (SecurityException se) {
                askPermission(context);
            } catch (ActivityNotFoundException anfe) {
                // When no activity matches, the store page for packageName opens instead, so
                // packageName matters for actions that can reach this path.
                SearchResult.goToPlayStore(context, getPackageName());
            }
        }
    }

    /**
     * The context is cast to Activity, so run must be given an Activity wherever a
     * SecurityException is possible.
     */
    private void askPermission(Context context) {
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{requiredPermission},
                32);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Stays null until setIcon is called, because the field is a boxed Integer.
     */
    public Integer getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * For example, an action with description Uninstall and no label reports Uninstall as its
     * label.
     */
    public String getLabel() {
        return label == null ? getDescription() : label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRunWithChooser(boolean runWithChooser) {
        this.runWithChooser = runWithChooser;
    }

    public void setRequiredPermission(String requiredPermission) {
        this.requiredPermission = requiredPermission;
    }

    public boolean showOnCard() {
        return showOnCard;
    }

    public void setShowOnCard(boolean showOnCard) {
        this.showOnCard = showOnCard;
    }

    public boolean showInContextMenu() {
        return showInContextMenu;
    }

    public void setShowInContextMenu(boolean showInContextMenu) {
        this.showInContextMenu = showInContextMenu;
    }
}
