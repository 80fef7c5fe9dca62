package com.welrifen.search.view;

/**
 * One row of a SweetDialog: a title, an icon resource and the action run when it is tapped.
 */
public abstract class SweetDialogItem {
    private final String title;
    private final int icon;

    public SweetDialogItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public abstract void onClick();
}
