package com.dalteria.core.utils.googleMaps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * A MapView for maps placed inside a scrolling page: while a finger is on the map, the scrolling
 * parents are kept from taking the gesture, so dragging pans the map instead of the page.
 */
public class CustomMapView extends MapView {

    /**
     * Plain construction; the constructor with attrs is the one used when the view comes from a
     * layout.
     */
    public CustomMapView(Context context) {
        super(context);
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Down and move keep the parent chain from intercepting, so dragging pans the map. Up and
        // cancel let the parents intercept again.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        // Interception is the only thing that changes; the map still gets every event.
        return super.dispatchTouchEvent(ev);
    }
}
