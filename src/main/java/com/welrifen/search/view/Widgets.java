/*
 * Hosts a single app widget in the activity's widget_holder and remembers its id in settings so
 * the constructor can recreate it. selectWidget allocates an id and opens the system picker. The
 * fragment must forward onActivityResult here, which routes to configureWidget, then an optional
 * configuration screen, then createWidget. A cancelled pick releases the allocated id. The owner
 * must forward onStart and onStop so the host starts and stops receiving widget updates.
 */
package com.welrifen.search.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.welrifen.search.R;
import com.welrifen.search.db.SharedPrefs;
import com.welrifen.search.fragment.LaunchFragment;

import java.util.ArrayList;

public class Widgets {
    static final String TAG = "WidgetHost";

    ViewGroup mainLayout;
    AppWidgetManager mAppWidgetManager;
    LauncherAppWidgetHost mAppWidgetHost;
    /**
     * Settings key for the saved widget id; -1 in that slot means no widget.
     */
    private String LAST_WIDGET_ID_SHARED_PREF_KEY = "LAST_WIDGET_ID_SHARED_PREF_KEY";

    private final Activity activity;
    private Fragment fragment;
    /**
     * Id from the latest selectWidget call, used when a cancel arrives without data; -1 before any
     * pick.
     */
    private int pickedWidgetId = -1;


    public Widgets(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;


        // Looked up in the activity, so its content view must already be set when this is
        // constructed.
        mainLayout = (ViewGroup) activity.findViewById(R.id.widget_holder);

        mAppWidgetManager = AppWidgetManager.getInstance(activity);
        mAppWidgetHost = new LauncherAppWidgetHost(activity, R.id.APPWIDGET_HOST_ID);

        addSavedWidget();
    }



    private void addSavedWidget() {
        Integer lastWidgetId = getLastWidget();
        if (lastWidgetId != null) {
            createWidget(lastWidgetId.intValue());
        }
    }

    /**
     * With no saved widget it goes straight to the picker; otherwise it offers change or remove.
     */
    public void widgetMenu() {
        if (getLastWidget() == null) {
            selectWidget();

        } else {
            showWidgetMenu();
        }
    }

    private void showWidgetMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(new CharSequence[]
                        {activity.getString(R.string.change_widget), activity.getString(R.string.remove_widget)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the two items above: 0 changes the widget, 1
                        // removes it.
                        switch (which) {
                            case 0:
                                selectWidget();
                                break;

                            case 1:
                                userRemovesWidget();
                                break;
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void selectWidget() {
        // A fresh id is allocated on every pick and is only released here if the pick is
        // cancelled.
        int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
        pickedWidgetId = appWidgetId;
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        addEmptyData(pickIntent);
        fragment.startActivityForResult(pickIntent, R.id.REQUEST_PICK_APPWIDGET);
    }

    /**
     * Attaches empty custom-info and custom-extras lists to the picker intent, so no custom
     * entries are offered.
     */
    void addEmptyData(Intent pickIntent) {
        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<Bundle> customExtras = new ArrayList<>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == R.id.REQUEST_PICK_APPWIDGET) {
                configureWidget(data);
            } else if (requestCode == R.id.REQUEST_CREATE_APPWIDGET) {
                createWidget(data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Without data, the id is the one selectWidget allocated.
            int appWidgetId = data == null ? pickedWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // -1 means there is no id to release.
            if (appWidgetId != -1) {
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
    }

    /**
     * If the chosen provider declares a configuration activity, that activity is launched with the
     * id and its result returns as REQUEST_CREATE_APPWIDGET; otherwise the widget is created at
     * once.
     */
    private void configureWidget(Intent data) {
        final Bundle extras = data.getExtras();
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        final AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(appWidgetInfo.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            fragment.startActivityForResult(intent, R.id.REQUEST_CREATE_APPWIDGET);
        } else {
            createWidget(data);
        }
    }

    public void createWidget(Intent data) {
        final Bundle extras = data.getExtras();
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        createWidget(appWidgetId);

    }

    /**
     * Replaces any shown widget, saves the id and builds a view for it. The view is appended last
     * in mainLayout, which removeWidgetIfExists relies on. The long-press handler casts fragment
     * to LaunchFragment, so the fragment must be one.
     */
    public void createWidget(int appWidgetId) {
        removeWidgetIfExists();
        setLastWidget(appWidgetId);


        AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        // The cast relies on mAppWidgetHost producing LauncherAppWidgetHostView views.
        LauncherAppWidgetHostView hostView = (LauncherAppWidgetHostView) mAppWidgetHost.createView(activity, appWidgetId, appWidgetInfo);
        hostView.setAppWidget(appWidgetId, appWidgetInfo);




        hostView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((LaunchFragment) fragment).widgetMenu();
                return true;
            }
        });

        mainLayout.addView(hostView);
    }


    public void onStart() {
        mAppWidgetHost.startListening();
    }

    public void onStop() {
        mAppWidgetHost.stopListening();
    }


    /**
     * Releases the id with the host and drops the view, but leaves the saved id in settings.
     */
    public void removeWidget(AppWidgetHostView hostView) {
        mAppWidgetHost.deleteAppWidgetId(hostView.getAppWidgetId());
        mainLayout.removeView(hostView);
    }

    /**
     * Only the last child is checked because createWidget always appends the widget view at the
     * end.
     */
    public void removeWidgetIfExists() {
        int count = mainLayout.getChildCount();
        if (count > 0) {
            View view = mainLayout.getChildAt(count - 1);
            if (view instanceof AppWidgetHostView) {
                removeWidget(((AppWidgetHostView) view));
            }
        }
    }


    private void userRemovesWidget() {
        removeWidgetIfExists();
        // Clearing the saved id means the next construction restores nothing and widgetMenu goes
        // straight to the picker.
        SharedPrefs.settings(activity).edit().remove(LAST_WIDGET_ID_SHARED_PREF_KEY).commit();

    }

    public void show(boolean show) {
        if (show) {
            mainLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the holder from layout, not just from sight.
            mainLayout.setVisibility(View.GONE);
        }
    }

    //SP
    Integer getLastWidget() {
        int id = SharedPrefs.settings(activity).getInt(LAST_WIDGET_ID_SHARED_PREF_KEY, -1);
        // The -1 default is turned into null so callers can test for "no saved widget".
        return id == -1 ? null : Integer.valueOf(id);
    }


    void setLastWidget(int widgetId) {
        // A -1 id, such as from an intent without EXTRA_APPWIDGET_ID, is never stored.
        if (widgetId != -1) {
            SharedPrefs.settings(activity).edit().putInt(LAST_WIDGET_ID_SHARED_PREF_KEY, widgetId).commit();
        }
    }
}
