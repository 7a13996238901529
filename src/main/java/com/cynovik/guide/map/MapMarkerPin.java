/*
 * Builds a map pin for a MapMarker, using the marker's title and subtitle and an icon bitmap from
 * MarkerManager, plus a popup view that the caller supplies. The popup's child views are looked up
 * once, in the constructor. Each getPopupView call refills them from the marker, so the same view
 * object is reused and returned every time.
 */
package com.cynovik.guide.map;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.util.ImageUtil;

import java.io.File;

public class MapMarkerPin extends PopupOverlay.PinWithPopup {
    private static final String TAG = "MapMarkerPin";
    private final MapMarker mMapMarker;

    private final View mPopupView;

    private final ImageView mImageView;

    private final TextView mTitleView;

    private final TextView mSubtitleView;

    private final View mLinkView;

    /**
     * popupView must contain views with the comm_image, comm_title, comm_subtitle and comm_link
     * ids, and its context is also used to render the marker icon.
     */
    public MapMarkerPin(MapMarker mapMarker, View popupView) {
        super(new MarkerOptions()
                .position(Utils.toLatLng(mapMarker.getPosition()))
                .title(mapMarker.getTitle())
                .snippet(mapMarker.getSubtitle())
                .icon(BitmapDescriptorFactory.fromBitmap(MarkerManager.getMarkerLogo(mapMarker, popupView.getContext()))));

        mMapMarker = mapMarker;
        mPopupView = popupView;
        mImageView = popupView.findViewById(R.id.comm_image);
        mTitleView = popupView.findViewById(R.id.comm_title);
        mSubtitleView = popupView.findViewById(R.id.comm_subtitle);
        mLinkView = popupView.findViewById(R.id.comm_link);
    }

    private void preparePopupView() {
        if (mMapMarker.getThumbUri() == null) {
            mImageView.setVisibility(View.GONE);
        } else {
            mImageView.setVisibility(View.VISIBLE);
            // The thumbnail keeps the layout's fixed height and gets a width that matches its
            // aspect ratio. For example, a height of 120 with a 400x300 thumbnail gives
            // 400*120/300 = 160. A zero width or height gives a square, and the integer division
            // truncates.
            int height = mImageView.getLayoutParams().height;
            if (mMapMarker.getThumbWidth() == 0 || mMapMarker.getThumbHeight() == 0) {
                mImageView.getLayoutParams().width = height;
            } else {
                mImageView.getLayoutParams().width = mMapMarker.getThumbWidth() * height / mMapMarker.getThumbHeight();
            }
            // The file at the thumbnail URI's path is loaded through ImageUtil.getScaledBitmap at
            // the width and height computed above.
            mImageView.setImageBitmap(ImageUtil.getScaledBitmap(new File(mMapMarker.getThumbUri().getPath()),
                    mImageView.getLayoutParams().width, height));
        }
        mTitleView.setText(mMapMarker.getTitle());
        String subtitle = mMapMarker.getSubtitle();
        // Only a null or empty subtitle hides the view; a whitespace-only subtitle is still shown.
        if (subtitle == null || subtitle.length() == 0) {
            mSubtitleView.setVisibility(View.GONE);
        } else {
            mSubtitleView.setVisibility(View.VISIBLE);
            mSubtitleView.setText(subtitle);
        }

        // The link indicator appears only for markers that have an index page.
        if (mMapMarker.getIndexPage() != null) {
            mLinkView.setVisibility(View.VISIBLE);
        } else {
            mLinkView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getPopupView(Context context, GoogleMap googleMap) {
        preparePopupView();
        return mPopupView;
    }

    public MapMarker getMapMarker() {
        return mMapMarker;
    }
}
