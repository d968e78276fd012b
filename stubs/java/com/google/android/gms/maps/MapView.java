/*
 * Stand-in for Google Maps' MapView (a map renderer that can't run here): a plain FrameLayout
 * that draws its GoogleMap's markers, polylines and my-location dot on a Web-Mercator grid (no
 * tiles), shows info windows as child views, pans when dragged, and turns taps into marker,
 * info-window and map clicks. It reads no custom XML attributes.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view. The owner forwards onCreate and onResume, then gets the map through getMapAsync.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private boolean created;
    private boolean resumed;
    private View infoWindow;
    private Marker infoWindowMarker;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new GoogleMap(this);
        addView(new MapSurface(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : pendingCallbacks) {
            postReady(callback);
        }
        pendingCallbacks.clear();
    }

    public final void onResume() {
        resumed = true;
        invalidateMap();
    }

    /** Hands the map to the callback on the main looper, once onCreate has run. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        if (created) {
            postReady(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /** Hook for tests and the run command: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return map.markers();
    }

    /** Hook for tests and the run command: a tap on the marker's icon. */
    public void tapMarker(Marker marker) {
        map.onMarkerTapped(marker);
    }

    private void postReady(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null && infoWindowMarker != null) {
            PointF point = map.toScreen(infoWindowMarker.getPosition());
            int above = infoWindowMarker.getIcon() != null ? infoWindowMarker.getIcon().getBitmap().getHeight() : dp(24);
            int width = infoWindow.getMeasuredWidth();
            int height = infoWindow.getMeasuredHeight();
            int x = Math.round(point.x - width / 2f);
            int y = Math.round(point.y - above - height);
            infoWindow.layout(x, y, x + width, y + height);
        }
        if (getWidth() > 0 && getHeight() > 0) {
            map.onLaidOut();
        }
    }

    void invalidateMap() {
        if (infoWindow != null) {
            requestLayout();
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    /** Shows the view as the marker's info window; a null marker or view hides the window. */
    void showInfoWindow(final Marker marker, View windowView) {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
        if (marker == null || windowView == null) {
            return;
        }
        if (windowView.getParent() instanceof ViewGroup) {
            ((ViewGroup) windowView.getParent()).removeView(windowView);
        }
        // The whole window is one click target, as in Maps, where an info window is an image.
        FrameLayout frame = new FrameLayout(getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        frame.addView(windowView);
        frame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onInfoWindowTapped(marker);
            }
        });
        infoWindow = frame;
        infoWindowMarker = marker;
        addView(frame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Wraps an adapter's info contents in the map's own white window. */
    View frameInfoContents(View contents) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.WHITE);
        frame.setPadding(dp(8), dp(8), dp(8), dp(8));
        if (contents.getParent() instanceof ViewGroup) {
            ((ViewGroup) contents.getParent()).removeView(contents);
        }
        frame.addView(contents);
        return frame;
    }

    /** The map's own info window: the marker's title, and its snippet when it has one. */
    View defaultInfoWindow(Marker marker) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        layout.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            layout.addView(snippet);
        }
        return frameInfoContents(layout);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Draws the map and finds what a tap hits. */
    private final class MapSurface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        private boolean dragging;

        MapSurface(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(232, 228, 218));
            if (!created || !resumed) {
                return;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(Color.rgb(210, 205, 195));
            int step = dp(64);
            for (int x = 0; x < getWidth(); x += step) {
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            for (int y = 0; y < getHeight(); y += step) {
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
            for (Polyline polyline : map.polylines()) {
                Path path = new Path();
                boolean first = true;
                for (LatLng point : polyline.getPoints()) {
                    PointF p = map.toScreen(point);
                    if (first) {
                        path.moveTo(p.x, p.y);
                        first = false;
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                paint.setColor(polyline.getColor());
                paint.setStrokeWidth(polyline.getWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker marker : map.markers()) {
                RectF bounds = markerBounds(marker);
                if (marker.getIcon() != null) {
                    canvas.drawBitmap(marker.getIcon().getBitmap(), bounds.left, bounds.top, null);
                } else {
                    paint.setColor(Color.rgb(234, 67, 53));
                    canvas.drawCircle(bounds.centerX(), bounds.top + bounds.width() / 2, bounds.width() / 2, paint);
                }
            }
            Location location = map.myLocation();
            if (location != null) {
                PointF p = map.toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
                paint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, dp(8), paint);
                paint.setColor(Color.rgb(66, 133, 244));
                canvas.drawCircle(p.x, p.y, dp(6), paint);
            }
            if (map.showsMyLocationButton()) {
                paint.setColor(Color.WHITE);
                canvas.drawRect(myLocationButton(), paint);
                paint.setColor(Color.DKGRAY);
                RectF button = myLocationButton();
                canvas.drawCircle(button.centerX(), button.centerY(), dp(6), paint);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            MapView.this.requestLayout();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    lastX = downX;
                    lastY = downY;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
                        dragging = true;
                    }
                    if (dragging && created && resumed) {
                        map.panBy(event.getX() - lastX, event.getY() - lastY);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        performClick();
                        onTap(event.getX(), event.getY());
                    }
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        private void onTap(float x, float y) {
            if (map.showsMyLocationButton() && myLocationButton().contains(x, y)) {
                map.centerOnMyLocation();
                return;
            }
            List<Marker> markers = map.markers();
            // The marker drawn last is on top, so it is hit first.
            for (int i = markers.size() - 1; i >= 0; i--) {
                if (markerBounds(markers.get(i)).contains(x, y)) {
                    map.onMarkerTapped(markers.get(i));
                    return;
                }
            }
            map.onMapTapped(x, y);
        }

        /** A marker's image stands on its position, anchored at the middle of its bottom edge. */
        private RectF markerBounds(Marker marker) {
            PointF p = map.toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            float width = icon != null ? icon.getWidth() : dp(20);
            float height = icon != null ? icon.getHeight() : dp(24);
            return new RectF(p.x - width / 2, p.y - height, p.x + width / 2, p.y);
        }

        private RectF myLocationButton() {
            float size = dp(40);
            float margin = dp(12);
            return new RectF(getWidth() - margin - size, margin, getWidth() - margin, margin + size);
        }
    }

    public final void onPause() {
        resumed = false;
    }

    public final void onDestroy() {
        pendingCallbacks.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public final void onLowMemory() {
    }
}
