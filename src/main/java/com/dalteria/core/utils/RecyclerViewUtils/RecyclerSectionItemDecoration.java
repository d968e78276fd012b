package com.dalteria.core.utils.RecyclerViewUtils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a section header (for example a date) above every item that starts a section, and
 * leaves room for it; with sticky headers the current section's header also stays pinned at the
 * top while its items scroll under it.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Says which positions start a section and what their header reads.
     */
    public interface SectionCallback {

        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }

    /**
     * Both the gap left above a section's first item and the height of the drawn header.
     */
    private final int headerOffset;
    private final boolean sticky;
    private final SectionCallback sectionCallback;

    /**
     * One view serves every header: its text is set just before each draw, so every draw must set
     * the text first.
     */
    private TextView headerView;

    public RecyclerSectionItemDecoration(int headerHeight, boolean sticky, SectionCallback sectionCallback) {
        this.headerOffset = headerHeight;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Views being removed or animated out have no position and get no gap.
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            // The header is drawn into this gap by onDrawOver.
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Created on the first draw, when the list's context is at hand.
        if (headerView == null) {
            headerView = inflateHeaderView(parent);
        }
        // Laid out again whenever the list's width differs, e.g. on the first draw (width 0) or
        // after a rotation.
        if (headerView.getWidth() != parent.getWidth()) {
            fixLayoutSize(headerView, parent);
        }

        // True until the first child that has an adapter position is handled.
        boolean first = true;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // Section starts get their header above them; with sticky headers the first visible
            // item also gets its section's header, pinned at the top.
            if (sectionCallback.isSection(position) || (sticky && first)) {
                headerView.setText(sectionCallback.getSectionHeader(position));
                drawHeader(c, child, headerView);
            }
            // Children without a position skip this line, so they never use up first.
            first = false;
        }
    }

    private void drawHeader(Canvas c, View child, View headerView) {
        // save and restore undo the translation, so each header is placed from the list's origin.
        c.save();
        if (sticky) {
            // Sticky headers never go above the list's top: a child at top 20 with a 48 high
            // header gives max(0, -28) = 0.
            c.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
        } else {
            // May go negative, so the header scrolls out of sight with its item.
            c.translate(0, child.getTop() - headerView.getHeight());
        }
        headerView.draw(c);
        c.restore();
    }

    private TextView inflateHeaderView(RecyclerView parent) {
        TextView header = new TextView(parent.getContext());
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.DKGRAY);
        header.setTextSize(13);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerOffset));
        return header;
    }

    /**
     * The header is drawn by hand, never attached, so it is measured and laid out here at the
     * list's width and the header height.
     */
    private void fixLayoutSize(View view, ViewGroup parent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(headerOffset, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        // Laid out at the origin; drawHeader moves it by translating the canvas.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
