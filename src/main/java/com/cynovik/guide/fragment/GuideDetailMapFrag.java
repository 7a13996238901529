/*
 * Shows one catalog guide on a Google map as a pin at its coordinate with a title window, plus a
 * polyline that the camera fits when the guide has a path. onAttach looks the guide up by the id
 * in the arguments, and onViewCreated requests the map. onMapReady then draws everything, or
 * nothing if the lookup failed. selectLocale retitles the pin later, and tapping its info window
 * hands the guide to the activity when the activity implements GuideDetailMapFragCallback.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.io.File;
import java.util.List;

public class GuideDetailMapFrag extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter, OnMapReadyCallback {

    static final String ARG_GUIDE = "guide";

    /**
     * mGuide is set between onAttach and onDetach. mMap and mMarker exist from onMapReady until
     * onDestroyView, so selectLocale does nothing before the map is ready.
     */
    private LfyCatalogItem mGuide;
    private GoogleMap mMap;
    private Marker mMarker;

    public static GuideDetailMapFrag newInstance(String guideId) {

        Bundle args = new Bundle();
        args.putString(ARG_GUIDE, guideId);
        GuideDetailMapFrag fragment = new GuideDetailMapFrag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mGuide = LfyMaster.getInstance().getCatalogManager().findGuideById(getArguments().getString(ARG_GUIDE));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mGuide = null;
    }

    /**
     * Hiding and then showing the info window again redraws it with the new title.
     */
    public void selectLocale(LfyCatalogItem.LocaleResource localeRes) {
        if (mMarker != null) {
            mMarker.setTitle(localeRes.getTitle());
            mMarker.hideInfoWindow();
            mMarker.showInfoWindow();
        }
    }

    public void onMapReady(GoogleMap googleMap) {

        if (mGuide == null)
            return;

        mMap = googleMap;

        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setInfoWindowAdapter(this);

        // The guide's own pin image is used if its file exists; otherwise a bundled game or tour
        // pin is chosen.
        File pinImage = mGuide.getPinImage();
        BitmapDescriptor pinBitmap = pinImage.exists() ?
            BitmapDescriptorFactory.fromPath(pinImage.getAbsolutePath()) :
            BitmapDescriptorFactory.fromResource(mGuide.isGame() ? R.drawable.pin_game : R.drawable.pin_tour);

        MarkerOptions markerOptions = new MarkerOptions()
            .icon(pinBitmap)
            .anchor(0.5f, 1)
            .draggable(false)
            .position(Utils.toLatLng(mGuide.getCoordinate()))
            .title(mGuide.getDefaultLocale().getTitle());

        Marker marker = googleMap.addMarker(markerOptions);

        marker.showInfoWindow();
        mMarker = marker;

        // A path needs at least two points to draw a line and form bounds. Otherwise the camera is
        // centred on the guide at zoom 15.
        if (mGuide.getPath() != null && mGuide.getPath().size() > 1) {
            List<Coordinate> path = mGuide.getPath();
            PolylineOptions polylineOpts = new PolylineOptions().color(mGuide.getPathColor()).width(3);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Coordinate p : path) {
                polylineOpts.add(Utils.toLatLng(p));
                builder.include(Utils.toLatLng(p));
            }
            CameraUpdate moveCamera = null;
            // view not measured yet: fall back to the screen size for the bounds
            if (getView().getMeasuredWidth() == 0 || getView().getMeasuredHeight() == 0) {
                DisplayMetrics dim = getResources().getDisplayMetrics();
                moveCamera = CameraUpdateFactory.newLatLngBounds(builder.build(), dim.widthPixels,
                    dim.heightPixels, 120);
            } else {
                // This form takes the map view's own size, so it is used only once the view has
                // been measured; 120 is the padding in pixels around the bounds.
                moveCamera = CameraUpdateFactory.newLatLngBounds(builder.build(), 120);
            }
            googleMap.addPolyline(polylineOpts);
            googleMap.moveCamera(moveCamera);
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.toLatLng(mGuide.getCoordinate()), 15));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMarker = null;

        if (mMap != null) {
            // Clearing the map removes the marker and the polyline, and removing the listeners
            // stops the map from calling back into this fragment.
            mMap.clear();
            mMap.setOnInfoWindowClickListener(null);
            mMap.setInfoWindowAdapter(null);
            mMap = null;
        }
    }

    public void onInfoWindowClick(Marker marker) {
        if (getActivity() instanceof GuideDetailMapFrag.GuideDetailMapFragCallback) {
            ((GuideDetailMapFragCallback) getActivity()).onGuideMarkerClicked(mGuide);
        }
    }

    @Override
    public View getInfoWindow(Marker marker) { return null; }

    /**
     * Because getInfoWindow returns null, the default frame is kept and only its contents are
     * replaced: the title, centred, with an arrow drawable on the right.
     */
    public View getInfoContents(Marker marker) {
        TextView tv = new TextView(getActivity());
        tv.setText(marker.getTitle());
        tv.setGravity(Gravity.CENTER);
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_small_right, 0);
        tv.setCompoundDrawablePadding(10);
        return (tv);
    }

    public interface GuideDetailMapFragCallback {
        void onGuideMarkerClicked(final LfyCatalogItem guide);
    }
}
