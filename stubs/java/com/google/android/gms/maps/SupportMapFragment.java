// Stand-in for Google Maps Android API v2 (play-services-maps), which no registry here serves.
// A plain grey view that owns one GoogleMap stand-in.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        FrameLayout view = new FrameLayout(c);
        view.setBackgroundColor(0xFFE0E0E0);
        TextView label = new TextView(c);
        label.setText("نقشه");
        label.setTextSize(12);
        view.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (map == null) map = new GoogleMap();
        for (OnMapReadyCallback cb : waiting) deliver(cb);
        waiting.clear();
        return view;
    }

    /** Hands the map to the callback in a later main-looper post, once the view (and map) exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) waiting.add(callback); else deliver(callback);
    }

    private void deliver(final OnMapReadyCallback cb) {
        final GoogleMap m = map;
        new Handler(Looper.getMainLooper()).post(() -> cb.onMapReady(m));
    }
}
