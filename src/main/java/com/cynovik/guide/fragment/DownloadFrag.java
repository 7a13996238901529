/*
 * Shows catalog update progress as a percentage bar and a download speed. onViewCreated subscribes
 * to the catalog manager's progress stream, observed on the main thread so the views can be
 * updated, and onDestroyView disposes the subscription. Each event is a pair of amount done and
 * total. The speed is averaged over windows of at least one second, using lastTime and lastSize as
 * the start of the window.
 */
package com.cynovik.guide.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class DownloadFrag extends Fragment {

    /**
     * A value of -1 means no sample yet, so the first event only records a starting point.
     */
    private long lastTime = -1;
    private long lastSize = -1;
    private ProgressBar progressBar;
    private TextView downloadSpeed;
    private Disposable disposable;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.catalog_download, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        progressBar = v.findViewById(R.id.progress);
        progressBar.setMax(100);
        downloadSpeed = v.findViewById(R.id.download_speed);

        SupportMapFragment fakeMapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fake_map);
        fakeMapFrag.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.i(DownloadFrag.class.getName(), "onMapReady: " + googleMap);
            }
        });

        disposable = LfyMaster.getInstance().getCatalogManager().observerUpdateProgress()
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Pair<Long, Long>>() {
                @Override
                public void accept(Pair<Long, Long> p) throws Exception {
                    // Events whose total is 0 or less are ignored, which avoids dividing by zero.
                    // The percentage uses long arithmetic: 512 of 2048 gives 25.
                    if (p.second > 0) {
                        progressBar.setProgress((int) (p.first * 100 / p.second));

                        long currentTime = System.currentTimeMillis();
                        if (lastTime < 0) {
                            lastTime = currentTime;
                            lastSize = p.first;
                        } else if ((currentTime - lastTime) >= 1000) {
                            // Amount per millisecond times 1000, divided by 1024, gives KB/s. For
                            // example, 2,097,152 over 2000 ms gives 1024, which is not below 1024
                            // and so is shown as 1.00 MB/s.
                            double speed = 1000 * (double) (p.first - lastSize) / (double) (currentTime - lastTime) / 1024;
                            if (speed < 1024) {
                                downloadSpeed.setText(String.format("%.2f KB/s", speed));
                            } else {
                                downloadSpeed.setText(String.format("%.2f MB/s", speed / 1024));
                            }
                            // Starts the next window only after a speed has been shown, so each
                            // figure covers at least one second.
                            lastTime = currentTime;
                            lastSize = p.first;
                        }

                    }

                }
            });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops updates so the consumer no longer touches views that have been released.
        disposable.dispose();
    }
}
