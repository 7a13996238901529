/*
 * Builds one map marker from a plist dictionary. At construction it resolves the marker's pin
 * image, thumbnail and index page to files under the map resources, and picks its texts from one
 * locale. Custom serialization writes a fixed sequence of fields, and readObject must read them
 * back in exactly that order. Markers sort by title, and they count as reached when a location
 * lies within their activation radius.
 */
package com.cynovik.sdk.core.model;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListReal;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.MarkerManager;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class MapMarker implements Serializable, Comparable<MapMarker> {
    private static final String TAG = MapMarker.class.getName();
    private static final long serialVersionUID = -8182334105064680132L;

    private String mId;
    private Coordinate mPosition;
    private String mImagePath;
    private String mType;
    private int mCategoryId;
    private int mTourCategoryId;
    private String mTitle;
    private String mSubtitle;
    private String mIndexPage;
    private String mUrl;
    private float mActivationRadius;
    private boolean mFullWidth;
    private String mThumbPath;
    private int mThumbWidth;
    private int mThumbHeight;

    /**
     * Only these fields are written. Altitude, the thumbnail path and the thumbnail size are not,
     * so a deserialized marker has a null thumbnail and thumbnail sizes of 0. Any change here must
     * be mirrored in readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mId);
        out.writeDouble(mPosition.latitude);
        out.writeDouble(mPosition.longitude);
        out.writeObject(mImagePath);
        out.writeObject(mType);
        out.writeInt(mCategoryId);
        out.writeInt(mTourCategoryId);
        out.writeObject(mTitle);
        out.writeObject(mSubtitle);
        out.writeObject(mIndexPage);
        out.writeObject(mUrl);
        out.writeFloat(mActivationRadius);
        out.writeBoolean(mFullWidth);
    }

    /**
     * Java evaluates the constructor arguments left to right, so latitude is read before
     * longitude, matching the write order. Altitude comes back as 0.0.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mId = (String) in.readObject();
        mPosition = new Coordinate(in.readDouble(), in.readDouble());
        mImagePath = (String) in.readObject();
        mType = (String) in.readObject();
        mCategoryId = in.readInt();
        mTourCategoryId = in.readInt();
        mTitle = (String) in.readObject();
        mSubtitle = (String) in.readObject();
        mIndexPage = (String) in.readObject();
        mUrl = (String) in.readObject();
        mActivationRadius = in.readFloat();
        mFullWidth = in.readBoolean();
    }

    public MapMarker(String languajeCode, PListDict plistMarker){
        // The id is required and is stored as text; getId parses it back into a long.
        mId = String.valueOf(plistMarker.getConfigurationInteger("id").getValue());
        mCategoryId = PListUtils.getIntWithDefault(plistMarker, "category", 0);
        mTourCategoryId = PListUtils.getIntWithDefault(plistMarker, "tour_category", 0);
        // Both coordinates pass through floatValue, so they keep only float precision before being
        // widened to double.
        mPosition  = new Coordinate(
                ((PListReal) plistMarker.getConfigurationObject("latitude")).getValue().floatValue(),
                ((PListReal) plistMarker.getConfigurationObject("longitude")).getValue().floatValue()
        );
        mType = plistMarker.getConfiguration("type").getValue();
        // A missing activation_radius, or one that is not a real number, leaves the radius at 0.
        // isArrived then only holds at distance 0.
        if(plistMarker.getConfigurationObject("activation_radius") instanceof PListReal){
            mActivationRadius = ((PListReal) plistMarker.getConfigurationObject("activation_radius")).getValue();
        }
        mFullWidth = PListUtils.getBooleanWithDefault(plistMarker, "full_width", false);

        mImagePath =  PListUtils.getStringOrNull(plistMarker, "custom_image");
        if (mImagePath != null && mImagePath.length() != 0) {
            final int dotIndex = mImagePath.lastIndexOf('.');
            final String hdImagePath = dotIndex < 0 ? mImagePath + "@2x" : mImagePath.substring(0, dotIndex) + "@2x" + mImagePath.substring(dotIndex);
            final File hdFile = LfyResource.getMapResourceFor(hdImagePath);
            if (hdFile.exists() && hdFile.isFile()) {
                mImagePath = hdFile.getAbsolutePath();
            } else {
                mImagePath = LfyResource.getMapResourceFor(mImagePath).getAbsolutePath();
            }
        }
        // A path that is empty or names no existing file ends up null, so getMarkerPinPath returns
        // either null or an existing path.
        if (mImagePath == null || mImagePath.length() == 0 || !(new File(mImagePath).exists())) {
            mImagePath = null;
        }

        mThumbPath = PListUtils.getStringOrNull(plistMarker, "thumb_image");
        if(StringUtils.isNotBlank(mThumbPath)) {
            File thumbFile = LfyResource.getMapResourceFor(mId + "/" + mThumbPath);
            mThumbPath = "file://" + thumbFile.getAbsolutePath();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);
            mThumbWidth = opts.outWidth;
            mThumbHeight = opts.outHeight;
        } else {
            mThumbPath = null;
        }

        // Locale choice: if there is only one locale it is always used, whatever languajeCode is;
        // otherwise the entry for languajeCode is taken if it exists.
        PListDict locales = (PListDict) plistMarker.getConfigurationObject("locales");
        PListDict defaultLocale = null;
        if (locales.size() == 1) {
            defaultLocale = (PListDict) locales.values().iterator().next();
        } else if (locales.containsKey(languajeCode)) {
            defaultLocale = (PListDict) locales.getConfigurationObject(languajeCode);
        }

        if (defaultLocale == null
                || defaultLocale.getConfiguration("title") == null
                || defaultLocale.getConfiguration("title").getValue().length() == 0) {

            // Fall back to the first locale with a non-empty title, else the first locale
            PListDict titledLocale = null;
            // defaultLocale is overwritten on every pass, so titledLocale is what carries a match
            // out of the loop.
            for (PListObject testLocale : locales.values()) {
                defaultLocale = (PListDict) testLocale;
                if ((defaultLocale.getConfiguration("title") != null)
                        && !(defaultLocale.getConfiguration("title").getValue().length() == 0)) {
                    titledLocale = defaultLocale;
                    break;
                }

            }
            defaultLocale = titledLocale;
            if (defaultLocale == null)
                defaultLocale = (PListDict) locales.values().iterator().next();
        }
        // title, subtitle, url and index_page are all read from the chosen locale with no
        // fallback.
        mTitle = defaultLocale.getConfiguration("title").getValue();
        mSubtitle = defaultLocale.getConfiguration("subtitle").getValue();
        mUrl = defaultLocale.getConfiguration("url").getValue();
        if (mUrl != null && mUrl.length() == 0)
            mUrl = null;
        if(mUrl != null && !mUrl.contains("://"))
            mUrl = "http://" + mUrl;
        mIndexPage = defaultLocale.getConfiguration("index_page").getValue();
        // The index page is resolved to an absolute path inside the marker's id folder.
        mIndexPage = LfyResource.getMapResourceFor(mId+"/"+mIndexPage).getAbsolutePath();
    }

    public String getMarkerPinPath() {
        return mImagePath;
    }

    public long getId() {
        return Long.parseLong(mId);
    }

    public String getType() {
        return mType;
    }

    public Coordinate getPosition() {
        return mPosition;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getSubtitle(){
        return mSubtitle;
    }

    public String getIndexPage() {
        return mIndexPage;
    }

    public String getUrl(){
        return mUrl;
    }

    public Uri getThumbUri(){
        return mThumbPath != null ? Uri.parse(mThumbPath) : null;
    }

    public String getThumbUri(int width, int height){
        return mThumbPath;
    }

    public int getThumbWidth() {
        return mThumbWidth;
    }

    public int getThumbHeight() {
        return mThumbHeight;
    }

    public boolean isFullWidth() {
        return mFullWidth;
    }

    public float getActivationRadius() {
        return mActivationRadius;
    }

    public boolean isArrived(Location location){
        return isArrived(location.getLatitude(), location.getLongitude());
    }

    /**
     * Location.distanceBetween writes the distance in meters into results[0]. The radius check
     * includes its boundary, so 30 m with a 50 m radius counts as arrived.
     */
    public boolean isArrived(double latitude, double longitude){
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, mPosition.latitude, mPosition.longitude, results);
        return results[0] <= mActivationRadius;
    }

    /**
     * Not stored on the marker: each call looks the category up by mCategoryId through the
     * LfyMaster singleton's marker manager.
     */
    public MarkerCategory getCategory() {
        return ((MarkerManager) LfyMaster.getInstance().getMarkerManager()).getCategory(mCategoryId);
    }

    public int getTourCategoryId() {
        return mTourCategoryId;
    }

    /**
     * Orders by title with String.compareTo, which is case-sensitive, so uppercase titles sort
     * before lowercase ones.
     */
    @Override
    public int compareTo(final MapMarker another) {
        return mTitle.compareTo(another.mTitle);
    }

}
