/*
 * Stand-in (Robolectric shadow) for the Play services map behind SupportMapFragment: the fragment's
 * view is the map surface, and getMapAsync hands the callback, once that view exists, the
 * GoogleMap of a StandInMap, as the Play services app would once its map is ready.
 */
package stubs.play;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {
    @RealObject
    private SupportMapFragment mFragment;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setClickable(true);
        return surface;
    }

    @Implementation
    protected void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        mFragment.getViewLifecycleOwnerLiveData().observeForever(new Observer<LifecycleOwner>() {
            @Override
            public void onChanged(LifecycleOwner owner) {
                if (owner == null) {
                    return;
                }
                mFragment.getViewLifecycleOwnerLiveData().removeObserver(this);
                final View surface = mFragment.getView();
                new Handler(Looper.getMainLooper()).post(() -> {
                    // a view destroyed meanwhile has no map to hand out
                    if (mFragment.getView() == surface) {
                        Bundle args = mFragment.getArguments();
                        GoogleMapOptions options = args == null ? null : args.getParcelable("MapOptions");
                        callback.onMapReady(StandInMap.forHost(mFragment, surface, options).getGoogleMap());
                    }
                });
            }
        });
    }
}
