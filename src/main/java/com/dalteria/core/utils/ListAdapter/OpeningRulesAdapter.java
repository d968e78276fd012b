package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalteria.R;
import com.dalteria.core.utils.listItem.OpenRuleItem;

import java.util.List;

/**
 * A channel's opening hours: one row per rule type with its time ranges, or "Closed" when the
 * rule's opening status says so.
 */
public class OpeningRulesAdapter extends ArrayAdapter<OpenRuleItem> {

    /**
     * Matched against the opening status ignoring case, so "closed" and "CLOSED" both count.
     */
    private static final String CLOSED = "Closed";

    public OpeningRulesAdapter(Context context, List<OpenRuleItem> rules) {
        super(context, 0, rules);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // There is only one row layout, so any convertView can be reused as is.
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_ui_opening_rule, parent, false);
        }
        // The item must not be null.
        OpenRuleItem item = getItem(position);
        TextView type = view.findViewById(R.id.ui_opening_rule_type);
        TextView hours = view.findViewById(R.id.ui_opening_rule_hours);

        type.setText(item.getRuleType());
        // Called on the constant, so a null status shows the rule instead of failing.
        if (CLOSED.equalsIgnoreCase(item.getOpeningStatus())) {
            // The localized closed text replaces the rule's time ranges.
            hours.setText(R.string.ui_opening_closed);
        } else {
            hours.setText(item.getRule());
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Opening hours are information only.
        return false;
    }
}
