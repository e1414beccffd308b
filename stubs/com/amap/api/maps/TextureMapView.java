/*
 * Stand-in for AMap's maps SDK: TextureMapView, a plain view (no tiles are drawn) that lays out
 * each marker of its AMap as a child view at the marker's projected point (the icon's bottom
 * centre on the point, the title and snippet above the icon), and the my-location icon at the
 * device's position. A tap on a marker's view calls the map's marker-click listener. The
 * map-loaded listener fires once, after the first layout.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Places each marker and the my-location icon as child views through the AMap projection on every
 * layout. Unlike AMap's view, onCreate, onResume and onPause do nothing here, and onDestroy only
 * clears the markers and turns the my-location layer off.
 */
public class TextureMapView extends FrameLayout {

    private final AMap map;
    private final Map<Marker, View> markerViews = new LinkedHashMap<>();
    private ImageView myLocationView;
    private boolean loaded;
    private boolean loadedFired;

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new AMap(this);
        setBackgroundColor(0xFFEAE6DF);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear(false);
    }

    void onMarkerAdded(final Marker marker) {
        LinearLayout markerView = new LinearLayout(getContext());
        markerView.setOrientation(LinearLayout.VERTICAL);
        markerView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Title and snippet are always shown above the icon in this stub, whereas AMap shows them
        // in an info window only after a tap or a showInfoWindow call.
        if (!TextUtils.isEmpty(marker.getTitle()) || !TextUtils.isEmpty(marker.getSnippet())) {
            TextView info = new TextView(getContext());
            info.setBackgroundColor(Color.WHITE);
            info.setTextColor(Color.BLACK);
            info.setPadding(8, 4, 8, 4);
            String text = marker.getTitle() == null ? "" : marker.getTitle();
            if (!TextUtils.isEmpty(marker.getSnippet())) {
                text = text.isEmpty() ? marker.getSnippet() : text + "\n" + marker.getSnippet();
            }
            info.setText(text);
            markerView.addView(info);
        }
        ImageView icon = new ImageView(getContext());
        if (marker.getIcon() != null) {
            icon.setImageBitmap(marker.getIcon().getBitmap());
        } else {
            // the default marker: a red dot
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFFE53935);
            int size = (int) (24 * getResources().getDisplayMetrics().density);
            dot.setSize(size, size);
            icon.setImageDrawable(dot);
        }
        markerView.addView(icon);
        markerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onMarkerTapped(marker);
            }
        });
        markerViews.put(marker, markerView);
        addView(markerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void onMarkerRemoved(Marker marker) {
        View markerView = markerViews.remove(marker);
        if (markerView != null) {
            removeView(markerView);
        }
    }

    void onMyLocationChanged() {
        if (myLocationView != null) {
            removeView(myLocationView);
            myLocationView = null;
        }
        if (map.getMyLocation() != null && map.getMyLocationStyle() != null
                && map.getMyLocationStyle().getMyLocationIcon() != null) {
            myLocationView = new ImageView(getContext());
            myLocationView.setImageBitmap(map.getMyLocationStyle().getMyLocationIcon().getBitmap());
            addView(myLocationView, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    void onMapLoadedListenerSet() {
        if (loaded) {
            fireMapLoaded();
        }
    }

    private void fireMapLoaded() {
        post(new Runnable() {
            @Override
            public void run() {
                AMap.OnMapLoadedListener listener = map.getOnMapLoadedListener();
                if (listener != null && !loadedFired) {
                    loadedFired = true;
                    listener.onMapLoaded();
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Projection projection = map.getProjection();
        if (myLocationView != null) {
            // the my-location icon is centred on the point
            Point point = projection.toScreenLocation(map.getMyLocation());
            int w = myLocationView.getMeasuredWidth();
            int h = myLocationView.getMeasuredHeight();
            myLocationView.layout(point.x - w / 2, point.y - h / 2, point.x - w / 2 + w, point.y - h / 2 + h);
        }
        for (Map.Entry<Marker, View> entry : markerViews.entrySet()) {
            LatLng position = entry.getKey().getPosition();
            View child = entry.getValue();
            Point point = projection.toScreenLocation(position);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(point.x - w / 2, point.y - h, point.x - w / 2 + w, point.y);
        }
        if (!loaded && getWidth() > 0) {
            loaded = true;
            fireMapLoaded();
        }
    }
}
