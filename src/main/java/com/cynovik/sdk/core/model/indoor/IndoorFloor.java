/*
 * Builds one floor of an indoor guide from a JSON object and exposes it both as Content and as a
 * BeaconCollection. fromJson walks the object's keys once. It resolves localized strings with the
 * guide's locale, turns media names into files through LfyResource, and hands beacons, regions and
 * way nodes to their own fromJson methods. The beacon list stays mutable for sorting, adding and
 * removing. distanceBetween turns way-node coordinates into floor units using the parsed width and
 * height.
 */
package com.cynovik.sdk.core.model.indoor;

import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IndoorFloor implements Content, BeaconCollection {

    private static final String TAG = "IndoorFloor";
    public static final String NAME_IMAGE = "image";
    public static final String NAME_AUDIO = "audio";
    public static final String NAME_WIDTH = "width";
    public static final String NAME_HEIGHT = "height";
    public static final String NAME_OFFSET = "offset";
    public static final String NAME_MAP_ORIENTATION = "map_orientation";
    public static final String NAME_TITLE = "title";
    public static final String NAME_BEACONS = "beacons";
    public static final String NAME_REGIONS = "regions";
    public static final String NAME_DISPLAY_TYPE = "display_type";
    public static final String NAME_BACKGROUND_AUDIO = "background_audio";
    public static final String NAME_LOOP_BACKGROUND_AUDIO = "loop_background_audio";
    public static final String NAME_WAY_NODES = "way_nodes";
    public static final String NAME_FLOOR_COLOR = "floor_color";

    private File mAudioFile;
    private File mFloorImageFile;
    private boolean mAutoPlayAudio;
    private String mBackgroundAudio;
    /**
     * Defaults to true, so background audio loops unless the JSON sets loop_background_audio to
     * false.
     */
    private boolean mLoopBackgroundAudio = true;
    private String mTitle;
    private String mAudio;
    private double mWidth;
    private double mHeight;
    private double mOffsetLeft;
    private double mOffsetTop;
    private double mOffsetRight;
    private double mOffsetBottom;
    private double mOrientation;
    /**
     * mBeacons is the backing list and mReadOnlyBeacons an unmodifiable view over it, so sorting,
     * adding or removing shows through getBeacons; mActivationBeacons is a separate list holding
     * the beacons that had activate_floor set at parse time.
     */
    private ArrayList<GuideBeacon> mBeacons;
    private List<GuideBeacon> mReadOnlyBeacons;
    private List<GuideBeacon> mActivationBeacons;
    private IndoorRegion[] mRegions;
    private boolean mUseListView;
    private boolean mShowUserLocation;
    private WayNode[] mWayNodes;
    private String mFloorImage;
    /**
     * Stays null when floor_color is absent or cannot be parsed.
     */
    private Integer mFloorColor;

    private IndoorFloor() {
    }

    /**
     * Consumes exactly one floor object; keys may come in any order, and a repeated key overwrites
     * what the earlier one set. The guide supplies the id and locale used to resolve media files
     * and localized strings.
     */
    static IndoorFloor fromJson(final JsonReader reader, final IndoorGuide guide) throws IOException {

        String floorImage;
        IndoorFloor floor = new IndoorFloor();
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if (NAME_IMAGE.equals(name)) {
                // A non-string image value such as null is skipped and leaves the file null; a
                // blank string also yields a null file without a lookup.
                if (reader.peek() == JsonToken.STRING) {
                    floorImage = reader.nextString();
                    floor.mFloorImage = floorImage;
                    floor.mFloorImageFile = StringUtils.isNotBlank(floor.mFloorImage) ? LfyResource.getGuideFiles(guide.getId(), guide.getLocale(),
                            floor.mFloorImage) : null;
                } else {
                    reader.skipValue();
                }
            } else if (NAME_WIDTH.equals(name)) {
                floor.mWidth = reader.nextDouble();
            } else if (NAME_HEIGHT.equals(name)) {
                floor.mHeight = reader.nextDouble();
            } else if (NAME_OFFSET.equals(name)) {
                // The offset must be an array of exactly four numbers in the order left, top,
                // right, bottom, or the reader throws.
                reader.beginArray();
                floor.mOffsetLeft = reader.nextDouble();
                floor.mOffsetTop = reader.nextDouble();
                floor.mOffsetRight = reader.nextDouble();
                floor.mOffsetBottom = reader.nextDouble();
                reader.endArray();
            } else if (NAME_MAP_ORIENTATION.equals(name)) {
                floor.mOrientation = reader.nextDouble();
            } else if (NAME_BEACONS.equals(name)) {
                reader.beginArray();
                // 30 is only a starting capacity, not a limit. Each beacon goes into the full list
                // and, when canActivateFloor is true, also into the activation list, so both lists
                // share the same objects.
                ArrayList<GuideBeacon> beaconList = new ArrayList<GuideBeacon>(30);
                ArrayList<GuideBeacon> activateBeaconList = new ArrayList<GuideBeacon>(30);
                while (reader.hasNext()) {
                    GuideBeacon guideBeacon = GuideBeacon.fromJson(reader);
                    beaconList.add(guideBeacon);
                    if (guideBeacon.canActivateFloor()) {
                        activateBeaconList.add(guideBeacon);
                    }
                }
                reader.endArray();
                floor.mBeacons = beaconList;
                floor.mReadOnlyBeacons = Collections.unmodifiableList(beaconList);
                floor.mActivationBeacons = Collections.unmodifiableList(activateBeaconList);
            } else if (NAME_REGIONS.equals(name)) {
                reader.beginArray();
                ArrayList<IndoorRegion> regionList = new ArrayList<IndoorRegion>(10);
                while (reader.hasNext()) {
                    regionList.add(IndoorRegion.fromJson(reader, guide));
                }
                reader.endArray();
                floor.mRegions = new IndoorRegion[regionList.size()];
                regionList.toArray(floor.mRegions);
                // User location is shown only when there is at least one region and the first
                // region has an activation area; later regions are not checked.
                floor.mShowUserLocation = floor.mRegions.length > 0 && floor.mRegions[0].getActivationArea() != null;
            } else if (NAME_DISPLAY_TYPE.equals(name)) {
                // Case-sensitive: only the exact string LIST selects the list view, and any other
                // value leaves it false.
                floor.mUseListView = "LIST".equals(reader.nextString());
            } else if (NAME_TITLE.equals(name)) {
                floor.mTitle = getString(reader, guide.getLocale());
            } else if (NAME_AUDIO.equals(name)) {
                floor.mAudio = getString(reader, guide.getLocale());
                floor.mAudioFile = LfyResource.getGuideFiles(guide.getId(), guide.getLocale(), floor.mAudio);
            } else if ("auto_play_audio".equals(name)) {
                floor.mAutoPlayAudio = reader.nextBoolean();
            } else if (NAME_BACKGROUND_AUDIO.equals(name)) {
                floor.mBackgroundAudio = getString(reader);
            } else if (NAME_LOOP_BACKGROUND_AUDIO.equals(name)) {
                floor.mLoopBackgroundAudio = reader.nextBoolean();
            } else if (NAME_WAY_NODES.equals(name)) {
                ArrayList<WayNode> wayNodes = new ArrayList<WayNode>(10);
                reader.beginArray();
                while (reader.hasNext()) {
                    // WayNode.fromJson receives the floor while it is still being built, so only
                    // keys that came earlier in the object have been applied to it.
                    wayNodes.add(WayNode.fromJson(reader, floor));
                }
                reader.endArray();
                floor.mWayNodes = new WayNode[wayNodes.size()];
                wayNodes.toArray(floor.mWayNodes);
            } else if (NAME_FLOOR_COLOR.equals(name)) {
                try {
                    // nextString has already consumed the value before parseColor can throw, so
                    // after the error is reported the reader is still in step and parsing goes on
                    // with the next key.
                    floor.mFloorColor = Color.parseColor(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    final LfyMaster lfyMaster = LfyMaster.getInstance();
                    lfyMaster.getErrorHandler().onError("parse floor color error", e);
                }
            } else {
                Log.e(TAG, "Skip floor value for name: " + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return floor;
    }

    public String getTitle() {
        return mTitle;
    }

    public Integer getFloorColor() {
        return mFloorColor;
    }

    public File getAudioFile() {
        return mAudioFile;
    }

    public File getFloorImageFile() {
        return mFloorImageFile;
    }

    public String getBackgroundAudio() {
        return mBackgroundAudio;
    }

    public boolean loopBackgroundAudio() {
        return mLoopBackgroundAudio;
    }

    public boolean autoPlayAudio() {
        return mAutoPlayAudio;

    }

    public double getWidth() {
        return mWidth;
    }

    public double getHeight() {
        return mHeight;
    }

    public double getOffsetLeft() {
        return mOffsetLeft;
    }

    public double getOffsetTop() {
        return mOffsetTop;
    }

    public double getOffsetRight() {
        return mOffsetRight;
    }

    public double getOffsetBottom() {
        return mOffsetBottom;
    }

    public double getOrientation() {
        return mOrientation;
    }

    public List<GuideBeacon> getBeacons() {
        return mReadOnlyBeacons;
    }

    public List<GuideBeacon> getActivationBeacons() {
        return mActivationBeacons;
    }

    /**
     * Orders the backing list by ascending major; because getBeacons returns a view of this list,
     * callers see the new order, while the activation list keeps its parse order.
     */
    public void sortBeacons() {
        Collections.sort(mBeacons, new Comparator<GuideBeacon>() {

            @Override
            public int compare(GuideBeacon lhs, GuideBeacon rhs) {
                return lhs.getMajor() - rhs.getMajor();
            }
        });
    }

    /**
     * Removes only from the backing list; the activation list is left as parsed.
     */
    public void deleteBeacon(GuideBeacon beacon) {
        mBeacons.remove(beacon);
    }

    public void addBeacon(GuideBeacon beacon) {
        mBeacons.add(beacon);
    }

    public IndoorRegion[] getRegions() {
        return mRegions;
    }

    /**
     * Compares by reference, not equals, and returns the position in the parsed array, or -1 when
     * the region is not part of this floor.
     */
    public int indexOfRegion(final IndoorRegion region) {
        for (int i = 0; i < mRegions.length; i++) {
            if (mRegions[i] == region) {
                return i;
            }
        }
        return -1;
    }

    public WayNode[] getWayNodes() {
        return mWayNodes;
    }

    public boolean useListView() {
        return mUseListView;
    }

    public boolean showUserLocation() {
        return mShowUserLocation;
    }

    /**
     * Converts both nodes to floor units by subtracting the left and top offsets and scaling by
     * width and height, then takes the straight-line distance. The offsets cancel in the
     * difference. For example, (0.1, 0.2) and (0.4, 0.6) with width 100 and height 50 give dx -30
     * and dy -20, so the result is sqrt(900 + 400), about 36.06.
     */
    public double distanceBetween(WayNode from, WayNode to) {
        double fromX = from.point.x;
        fromX -= mOffsetLeft;
        fromX *= mWidth;
        double toX = to.point.x;
        toX -= mOffsetLeft;
        toX *= mWidth;
        double fromY = from.point.y;
        fromY -= mOffsetTop;
        fromY *= mHeight;
        double toY = to.point.y;
        toY -= mOffsetTop;
        toY *= mHeight;
        double x = fromX - toX;
        double y = fromY - toY;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Reads an object of locale-keyed strings and keeps the value whose key equals locale, which
     * must not be null, skipping all other keys. For {"en":"Hall","de":"Halle"} and locale de it
     * returns Halle; a missing or blank entry gives null.
     */
    public static String getString(JsonReader reader, String locale) throws IOException {
        reader.beginObject();
        String value = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (locale.equals(name)) {
                value = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return StringUtils.isNotBlank(value) ? value : null;
    }

    /**
     * Accepts only a plain string token; anything else, such as null or an object, is skipped and
     * yields null, as does a blank string.
     */
    public static String getString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.STRING) {
            String value = reader.nextString();
            return StringUtils.isNotBlank(value) ? value : null;
        } else {
            reader.skipValue();
        }
        return null;
    }

    /**
     * From here on the Content methods return fixed values: a floor has no image, JSON, page file
     * or subtitle, never pops up or locks, and always counts as completed.
     */
    @Override
    public File getImageFile() {
        return null;
    }

    @Override
    public boolean autoPopupContent() {
        return false;
    }

    @Override
    public String getJson() {
        return null;
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public File getPageFile() {
        return null;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public String getSubtitle() {
        return null;
    }
}
