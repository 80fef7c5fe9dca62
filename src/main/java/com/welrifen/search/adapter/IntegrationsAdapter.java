/*
 * Lists integrations as rows with an icon, a name, a premium marker and an on/off switch. The
 * constructor keeps only integrations marked for the selection screen and sorts them by name.
 * Binding shows each row's stored state. Toggling the switch asks the integration to change,
 * tracks the request and resets the switch to what the integration then reports. Tapping the icon
 * opens that integration's settings.
 */
package com.welrifen.search.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.R;
import com.welrifen.search.design.Fonts;
import com.welrifen.search.sources.Integration;
import com.welrifen.search.statistics.Tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationsAdapter extends RecyclerView.Adapter<IntegrationsAdapter.ViewHolder> {
    private List<Integration> integrations;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View premiumLabel;
        public ImageView icon;
        public TextView name;
        public Switch enabled;

        public ViewHolder(View v) {
            super(v);
            root = v.findViewById(R.id.root);
            premiumLabel = v.findViewById(R.id.premium_label);
            icon = (ImageView) v.findViewById(R.id.icon);
            name = (TextView) v.findViewById(R.id.name);
            enabled = (Switch) v.findViewById(R.id.enabled);

            Fonts.setFontBoldToViews(v, R.id.name);
            Fonts.setFontToViews(v, R.id.premium_label);
        }
    }

    public IntegrationsAdapter(Context context, List<Integration> integrations) {
        this.context = context;
        // Filtering works on a new list, so the caller's list is neither filtered nor reordered.
        this.integrations = filterAndSort(integrations);
    }

    private List<Integration> filterAndSort(List<Integration> integrations) {
        List<Integration> results = new ArrayList<Integration>();
        for (Integration integration : integrations) {
            if (integration.showInIntegrationSelectionScreen()) {
                results.add(integration);
            }
        }

        // Names compare with String.compareTo, which is case-sensitive, so Zeta sorts before
        // alpha.
        Collections.sort(results, comparator());

        return results;
    }

    private Comparator<? super Integration> comparator() {
        return new Comparator<Integration>() {
            @Override
            public int compare(Integration lhs, Integration rhs) {
                return lhs.name().compareTo(rhs.name());
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_view_integration, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Integration integration = integrations.get(position);

        if (integration.isPremium()) {
            holder.premiumLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space the label takes in the row's layout.
            holder.premiumLabel.setVisibility(View.INVISIBLE);
        }

        integration.getPicasso(context).into(holder.icon);
        // Listeners are set on every bind because holders are recycled; this replaces any listener
        // left from the row's earlier integration.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                integration.showSettings(context);
            }
        });
        holder.name.setText(integration.name());

        // setChecked does not fire click listeners, so showing the stored state is never taken for
        // a user toggle.
        holder.enabled.setChecked(integration.isEnabled(context));
        holder.enabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the switch has already toggled, so isChecked holds the
                // state the user asked for, for example true when turning it on.
                integration.enable(context, holder.enabled.isChecked());

                // The tracked value is the requested state, read before the switch is reset.
                track(integration.name(), holder.enabled.isChecked());
                // A refused enable (a premium integration for a free user) stores nothing.
                holder.enabled.setChecked(integration.isEnabled(context));
            }
        });
    }

    /**
     * Tracking sits inside the try, so if building the properties throws, no event is sent.
     */
    private void track(String integrationName, boolean enabled) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("integrationName", integrationName);
            properties.put("integrationChecked", enabled);

            Tracking.track(context, "integration_switched", properties);
        } catch (JSONException ex) { ExceptionCatcher.catchError(ex); }
    }

    @Override
    public int getItemCount() {
        return integrations.size();
    }
}
