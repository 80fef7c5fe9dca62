/*
 * Turns one button in the drag options view into a drop target. When a ParameterIntent is given,
 * it also fills the button's label and icon. The button is shown, highlighted while a drag hovers
 * over it, cleared when the drag leaves or drops, and a drop calls onDrop, which each subclass
 * supplies; SearchActivity uses this to remove a grid item. The constructor does all the work, so
 * an instance is created only for this wiring.
 */
package com.welrifen.search;

import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.model.ParameterIntent;

public abstract class MenuDropListener {

    public MenuDropListener(final View optionsDrag, int button_id, int label_id, int icon_id, ParameterIntent parameterIntent) {
        ImageView imageView = (ImageView) optionsDrag.findViewById(icon_id);
        // With a null parameterIntent, the label and icon keep whatever they already show.
        if (parameterIntent != null) {
            TextView textView = (TextView) optionsDrag.findViewById(label_id);
            // The label takes priority over the description; if both are null, the text is left
            // unchanged.
            if (parameterIntent.getLabel() != null) {
                textView.setText(parameterIntent.getLabel());
            } else if (parameterIntent.getDescription() != null) {
                textView.setText(parameterIntent.getDescription());
            }

            if (parameterIntent.getIcon() != null) {
                imageView.setImageResource(parameterIntent.getIcon());
            } else {
                // Resource id 0 sets no drawable, clearing any icon left from an earlier use of
                // this view.
                imageView.setImageResource(0);
            }
        }
        final View button = optionsDrag.findViewById(button_id);
        button.setVisibility(View.VISIBLE);
        button.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        button.setBackgroundColor(optionsDrag.getContext().getResources().getColor(R.color.medium_gray));
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        button.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case DragEvent.ACTION_DROP:
                        button.setBackgroundColor(Color.TRANSPARENT);
                        onDrop();
                        break;
                    default:
                        break;
                }
                // Returning true for every event, including ACTION_DRAG_STARTED, keeps this view
                // receiving the rest of the drag, drop included.
                return true;
            }
        });
    }

    protected abstract void onDrop();

}
