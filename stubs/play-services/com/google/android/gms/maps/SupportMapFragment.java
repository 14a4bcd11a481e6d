// Stand-in for Google Play services: a fragment with a plain view in place of the rendered map,
// holding one GoogleMap that keeps what the screen draws on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Posts at once, whether or not a view exists; the library calls back only once its map is
        // ready.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
