/*
 * Puts a tour location, either a way point or a hint, on the map, with a state that selects its
 * icon. The constructor derives a pin type from the position index and the location's class,
 * starts in the FUTURE state and picks an icon. setPinState later swaps the icon through setIcon,
 * which also updates the marker once it exists. For way points and hints, a popup view with a
 * thumbnail, the title and an arrow is built on first request and then reused.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.tour.MappedLocation;
import com.cynovik.sdk.core.model.tour.WayHints;
import com.cynovik.sdk.core.model.tour.WayPoint;
import com.cynovik.sdk.core.util.ImageUtil;

import java.io.File;

public class CustomMapPin extends PopupOverlay.PinWithPopup{
    public static final int PIN_TYPE_WAYPOINT = 0;
    public static final int PIN_TYPE_TOURSTART_WAYPOINT = 1;
    public static final int PIN_TYPE_HINT = 2;

    private static final String TAG = "CustomMapPin";
    private Context mContext;
    private View mPopupView = null;
    private MappedLocation mAssociatedLocation;
    private int mPinType;
    private MappedLocation.PinState mPinState;
    private int mIndex;

    /**
     * Bundled fallback icons, indexed first by pin type and then by the ordinal of
     * MappedLocation.PinState, so the column order has to follow that enum's declaration order;
     * the row for the tour-start type holds no drawables.
     */
    private static final BitmapDescriptor[][] sDrawables =
        {{
            BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone),
            BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone_used),
            BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone_active),
            BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone_future)},
        {null,
           null,
           null,
           null},
        {BitmapDescriptorFactory.fromResource(R.drawable.pin_hint),
            BitmapDescriptorFactory.fromResource(R.drawable.pin_hint_used),
            BitmapDescriptorFactory.fromResource(R.drawable.pin_hint_active),
            BitmapDescriptorFactory.fromResource(R.drawable.pin_hint_future)}
        };

    public CustomMapPin(Context context, MappedLocation associatedLocation, int index) {
        super(new MarkerOptions()
                .title(associatedLocation.getTitle())
                .icon(BitmapDescriptorFactory.defaultMarker())
                .position(Utils.toLatLng(associatedLocation.getPosition())));
        mContext = context;
        mAssociatedLocation = associatedLocation;
        mIndex = index;
        mPinState = MappedLocation.PinState.FUTURE;
        // Index 0 wins over the location's class, so the first location is the tour start even
        // when it is a hint; if no branch matches, mPinType keeps its default 0, which is
        // PIN_TYPE_WAYPOINT.
        if (index == 0){
            mPinType = PIN_TYPE_TOURSTART_WAYPOINT;
        }else if (mAssociatedLocation instanceof WayPoint){
            mPinType = PIN_TYPE_WAYPOINT;
        }else if (mAssociatedLocation instanceof WayHints){
            mPinType = PIN_TYPE_HINT;
        }
        File icon = associatedLocation.getPinImage(mPinState);
        BitmapDescriptor descriptor;
        // A pin image file stored for the location in this state is preferred; otherwise the
        // bundled icon for this type and state is used.
        if (icon != null && icon.exists()){
            descriptor = BitmapDescriptorFactory.fromPath(icon.getAbsolutePath());
        }else{
            descriptor = sDrawables[mPinType][mPinState.ordinal()];
        }
        setIcon(descriptor);
    }

    public int getPinType(){
        return mPinType;
    }

    public MappedLocation.PinState getPinState(){
        return mPinState;
    }

    public Coordinate getPosition(){
        return mAssociatedLocation.getPosition();
    }

    public int getIndex(){
        return mIndex;
    }

    /**
     * Builds a centred TextView with the title, a thumbnail on the left and an arrow on the right,
     * and tags it with this pin so code handling the view can get back to it.
     */
    private View createPopupView() {
        int margin =Utils.getPixelFromDp(mContext.getResources(), 5);
        TextView textView = new TextView(mContext);
        textView.setGravity(Gravity.CENTER);
        textView.setCompoundDrawablePadding(margin);
        textView.setPadding(0, margin, 0, margin);

        Drawable arrow = ContextCompat.getDrawable(mContext, R.drawable.arrow_small_right);
        Drawable icon = null;
        if (mAssociatedLocation.getLocalImageUrl() != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the bounds are decoded here, which gives the image size without loading its
            // pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mAssociatedLocation.getLocalImageUrl().getAbsolutePath(), opts);
            // A height that is not positive means the file could not be decoded. The thumbnail is
            // then skipped, which also avoids dividing by zero.
            if (opts.outHeight > 0) {
                // The thumbnail is 30 dp on its shorter side, and the other side follows the
                // image's aspect ratio. Say 30 dp is 90 px: a 400 x 200 image gives 180 x 90,
                // while a 200 x 400 image first gives width 45, then takes the portrait branch and
                // becomes 90 x 180.
                int imageHeight = Utils.getPixelFromDp(mContext.getResources(), 30);
                int imageWidth = opts.outWidth * imageHeight / opts.outHeight;
                if (opts.outWidth < opts.outHeight){
                    imageWidth = imageHeight;
                    imageHeight = opts.outHeight * imageWidth / opts.outWidth;
                }
                Bitmap imageBitmap = ImageUtil.getScaledBitmap(mAssociatedLocation.getLocalImageUrl(), imageWidth, imageHeight);
                icon = new BitmapDrawable(mContext.getResources(), imageBitmap);
            }
        }

        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, arrow, null);
        String title = mAssociatedLocation.getTitle();
        textView.setText(title);
        mPopupView = textView;
        mPopupView.setTag(this);
        return mPopupView;
    }

    @Override
    public View getPopupView(Context context, GoogleMap mapView){
        // The view is built once and cached, using the context given at construction; the
        // tour-start type gets no view, so null is returned for it.
        if (mPopupView == null && ((mPinType == PIN_TYPE_HINT) || (mPinType == PIN_TYPE_WAYPOINT))) {
            mPopupView = createPopupView();
        }
        return mPopupView;
    }

    public void setPinState(MappedLocation.PinState pinState){
        // The state is stored first because the fallback lookup below reads it by ordinal; the
        // icon is then chosen the same way as in the constructor.
        mPinState = pinState;
        File icon = mAssociatedLocation.getPinImage(pinState);
        BitmapDescriptor descriptor;
        if (icon != null && icon.exists()){
            descriptor = BitmapDescriptorFactory.fromPath(icon.getAbsolutePath());
        }else{
            descriptor = sDrawables[mPinType][mPinState.ordinal()];
        }
        setIcon(descriptor);
    }
    public MappedLocation getLocation(){
        return mAssociatedLocation;
    }
}
