package com.dalteria.core.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dalteria.R;

/**
 * A Spinner that shows its prompt instead of the first entry until a value is picked, by the
 * user or by setSelection; until then getSelectedItem() returns null.
 */
public class NoDefaultSpinner extends Spinner {

    /**
     * Reset by every setAdapter; set by the first setSelection after it.
     */
    private boolean picked;

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // A new adapter always starts unpicked; a null adapter is passed through as null.
        picked = false;
        super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
    }

    @Override
    public void setSelection(int position) {
        // Marked before super runs, so the view built for this selection is the entry and not the
        // prompt.
        markPicked();
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        markPicked();
        super.setSelection(position, animate);
    }

    /**
     * Null until a value has been picked.
     */
    @Override
    public Object getSelectedItem() {
        // While the prompt is shown this is null, even though the superclass has position 0
        // selected.
        return picked ? super.getSelectedItem() : null;
    }

    /**
     * Whether a value has been picked since the adapter was set.
     */
    public boolean hasSelection() {
        return picked;
    }

    private void markPicked() {
        if (!picked) {
            picked = true;
            // The closed view showed the prompt; a data change makes the spinner ask the adapter
            // for a fresh view of the picked entry instead of reusing the prompt view.
            if (getAdapter() instanceof PromptAdapter) {
                ((PromptAdapter) getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private CharSequence promptText() {
        CharSequence prompt = getPrompt();
        // An empty prompt counts as none, and the ui_spinner_prompt string is used.
        return prompt != null && prompt.length() > 0 ? prompt : getContext().getString(R.string.ui_spinner_prompt);
    }

    /**
     * Passes everything to the wrapped adapter, except the closed view before a pick, which
     * shows the prompt in the wrapped adapter's own row.
     */
    private class PromptAdapter extends BaseAdapter {

        private final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
            // Forwards the wrapped adapter's changes so the spinner refreshes when the data
            // changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // IGNORE_ITEM_VIEW_TYPE keeps the prompt view out of recycling, so it is never handed
            // back as convertView for a real entry.
            return picked ? adapter.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            // At least 1, because an adapter must report one or more view types.
            return Math.max(1, adapter.getViewTypeCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (picked) {
                return adapter.getView(position, convertView, parent);
            }
            // A fresh view, never convertView, so the prompt text is not written into a reused
            // entry view.
            View view = adapter.getView(position, null, parent);
            // A row that is not a TextView is replaced by a plain TextView holding the prompt.
            TextView text = view instanceof TextView ? (TextView) view : null;
            if (text == null) {
                text = new TextView(getContext());
                view = text;
            }
            text.setText(promptText());
            // The hint colour makes the prompt look unselected; without hint colours the current
            // text colour stays.
            text.setTextColor(text.getHintTextColors() != null ? text.getHintTextColors().getDefaultColor() : text.getCurrentTextColor());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The drop-down always lists the real entries, even before a pick.
            return adapter.getDropDownView(position, convertView, parent);
        }
    }
}
