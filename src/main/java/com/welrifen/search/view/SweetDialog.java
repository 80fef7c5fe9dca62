/*
 * Shows a list of SweetDialogItem rows inside an AlertDialog. The constructor builds the dialog,
 * inflates its layout and attaches a vertical RecyclerView driven by SweetDialogAdapter. The
 * adapter is given this object so a tapped row can close the dialog. show opens the dialog and
 * stretches its window to full size.
 */
package com.welrifen.search.view;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrifen.search.R;

import java.util.List;

public class SweetDialog {

    private final AlertDialog dialog;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public SweetDialog(final Context context, List<SweetDialogItem> dialogItems) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is created before inflation because the inflater is taken from the dialog
        // itself.
        dialog = builder.create();

        LayoutInflater inflater = dialog.getLayoutInflater();
        final View rootView = inflater.inflate(R.layout.sweet_dialog, null);
        dialog.setView(rootView);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.dialog_recycler_view);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Tells the list that item changes never alter its own size.
        mRecyclerView.setHasFixedSize(true);
        // Passing this lets the adapter call dismiss after an item runs.
        mAdapter = new SweetDialogAdapter(this, dialogItems);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void show() {
        dialog.show();
        // Applied after show so the full-width, full-height size is set on the window that is now
        // showing.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
