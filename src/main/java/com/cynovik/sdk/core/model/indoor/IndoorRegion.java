/*
 * Parses one region of an indoor guide from a streaming JSON reader into a model that serves both
 * as a challenge station and as displayable content. fromJson reads each key of the object once.
 * Asset names are turned into files through the guide's id and locale, image rectangles are read
 * by getArea, the activation polygon by the nested RegionBounds, and challenges by
 * createChallenges. After parsing, the only field the shown code changes is the completed flag,
 * through setCompleted. getJson writes a subset of the raw fields back out as JSON text.
 */
package com.cynovik.sdk.core.model.indoor;

import android.graphics.RectF;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.util.LfyResource;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IndoorRegion implements ChallengeStation, Content {
  private static final String TAG = "IndoorRegion";
  /**
   * Kept as an int: getId returns it as a decimal string, and getIdLong widens it to long.
   */
  private int mId;
  private String mTitle;
  private String mDescription;
  /**
   * Stays null unless the JSON has a related_beacons key.
   */
  private int[] mRelatedBeacons;

  /**
   * Each image state keeps the raw name from the JSON, the file resolved for the guide and locale,
   * and a rectangle from getArea; each stays null when its key is absent.
   */
  private String mInactiveImage;
  private File mInactiveImageFile;
  private RectF mInactiveArea;
  private String mActiveImage;
  private File mActiveImageFile;
  private RectF mActiveArea;
  private String mCompletedImage;
  private File mCompletedImageFile;
  private RectF mCompletedArea;

  private String mArAsset;
  /**
   * Defaults to 1 and is replaced only when ar_asset_scale holds a JSON number.
   */
  private double mArAssetScale = 1;
  private File mArAssetFile;

  private String mAudio;
  private File mAudioFile;

  private String mPage;
  private File mPageFile;

  private int mScore;
  private boolean mLocked;
  private boolean mCompleted;

  /**
   * Boxed so that null means no number pad; a value that is not a number is skipped and also
   * leaves it null.
   */
  private Integer mNumberPad;
  private boolean mAutoPlayAudio = true;
  private boolean mAutoPopupContent = false;
  /**
   * Null when activation_area is absent or explicitly null.
   */
  private RegionBounds mActivationArea;

  private Challenge[] mChallenges;

  private IndoorRegion() {
  }

  /**
   * Expects the reader to be at the start of the region object and leaves it just past the
   * object's end; keys may come in any order.
   */
  public static IndoorRegion fromJson(final JsonReader reader, final IndoorGuide guide)
      throws IOException {
    final IndoorRegion region = new IndoorRegion();
    // Set before the loop so that a per-region auto_popup_content key, read later, overrides the
    // global default.
    region.mAutoPopupContent = LfyMaster.getInstance().autoPopupIndoorDetail();
    reader.beginObject();
    while (reader.hasNext()) {
      final String name = reader.nextName();
      if ("id".equals(name)) {
        region.mId = reader.nextInt();
      } else if ("activation_area".equals(name)) {
        // An explicit null must be consumed with nextNull; otherwise the reader would still be on
        // the value when the next nextName is called.
        if (reader.peek() != JsonToken.NULL) {
          region.mActivationArea = RegionBounds.fromJson(reader);
        } else {
          reader.nextNull();
        }
      } else if ("title".equals(name)) {
        region.mTitle = IndoorFloor.getString(reader, guide.getLocale());
      } else if ("description".equals(name)) {
        region.mDescription = IndoorFloor.getString(reader, guide.getLocale());
      } else if ("audio".equals(name)) {
        region.mAudio = IndoorFloor.getString(reader, guide.getLocale());
        region.mAudioFile =
            LfyResource.getGuideFiles(guide.getId(), guide.getLocale(), region.mAudio);
      } else if ("page".equals(name)) {
        region.mPage = IndoorFloor.getString(reader, guide.getLocale());
        region.mPageFile =
            LfyResource.getGuideFiles(guide.getId(), guide.getLocale(), region.mPage);
      } else if ("auto_play_audio".equals(name)) {
        region.mAutoPlayAudio = reader.nextBoolean();
      } else if ("auto_popup_content".equals(name)) {
        region.mAutoPopupContent = reader.nextBoolean();
      } else if ("related_beacons".equals(name)) {
        // The array length is unknown until the array is read, so ids are collected in a list
        // first; for example [3, 7] becomes int[]{3, 7}.
        List<Integer> ids = new ArrayList<>(10);
        reader.beginArray();
        while (reader.hasNext()) {
          ids.add(reader.nextInt());
        }
        reader.endArray();
        region.mRelatedBeacons = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
          region.mRelatedBeacons[i] = ids.get(i);
        }
      } else if ("active_image".equals(name)) {
        // Image and AR asset names use the getString overload without a locale, while title,
        // description, audio and page use the locale-aware one.
        region.mActiveImage = IndoorFloor.getString(reader);
        region.mActiveImageFile =
            LfyResource.getGuideFiles(guide.getId(), guide.getLocale(), region.mActiveImage);
      } else if ("inactive_image".equals(name)) {
        region.mInactiveImage = IndoorFloor.getString(reader);
        region.mInactiveImageFile =
            LfyResource.getGuideFiles(guide.getId(), guide.getLocale(), region.mInactiveImage);
      } else if ("completed_image".equals(name)) {
        region.mCompletedImage = IndoorFloor.getString(reader);
        region.mCompletedImageFile = LfyResource
            .getGuideFiles(guide.getId(), guide.getLocale(), region.mCompletedImage);
      } else if ("ar_asset".equals(name)) {
        region.mArAsset = IndoorFloor.getString(reader);
        region.mArAssetFile =
            LfyResource.getGuideFiles(guide.getId(), guide.getLocale(), region.mArAsset);
      } else if ("ar_asset_scale".equals(name) && reader.peek() == JsonToken.NUMBER) {
        region.mArAssetScale = reader.nextDouble();
      } else if ("active_image_area".equals(name)) {
        region.mActiveArea = getArea(reader);
      } else if ("inactive_image_area".equals(name)) {
        region.mInactiveArea = getArea(reader);
      } else if ("completed_image_area".equals(name)) {
        region.mCompletedArea = getArea(reader);
      } else if ("locked".equals(name)) {
        region.mLocked = reader.nextBoolean();
      } else if ("score".equals(name)) {
        region.mScore = reader.nextInt();
      } else if ("number_pad".equals(name)) {
        if (reader.peek() == JsonToken.NUMBER) {
          region.mNumberPad = reader.nextInt();
        } else {
          reader.skipValue();
        }
      } else if ("challenges".equals(name)) {
        region.createChallenges(guide.getLocale(), reader);
      } else {
        // Skipping unknown values keeps the reader aligned on the next name.
        Log.e(TAG, "Skip region value for name: " + name);
        reader.skipValue();
      }
    }

    // A completed image equal to the inactive one is not kept as a separate image
    if (StringUtils.equals(region.mInactiveImage, region.mCompletedImage)) {
      // Because getJson uses putOpt, which leaves out null values, completed_image is then missing
      // from its output; mCompletedImageFile keeps its resolved file.
      region.mCompletedImage = null;
    }

    reader.endObject();
    return region;
  }

  /**
   * Reads [[left, top], [right, bottom]]; for example [[10, 20], [110, 80]] gives a rectangle 100
   * wide and 60 high. An empty array [] returns a rectangle with all sides 0 rather than null.
   */
  private static RectF getArea(JsonReader reader) throws IOException {
    final RectF area = new RectF();
    reader.beginArray();
    if (reader.hasNext()) {
      reader.beginArray();
      area.left = (float) reader.nextDouble();
      area.top = (float) reader.nextDouble();
      reader.endArray();

      reader.beginArray();
      area.right = (float) reader.nextDouble();
      area.bottom = (float) reader.nextDouble();
      reader.endArray();
    }
    reader.endArray();
    return area;
  }

  /**
   * Each Challenge constructor consumes one array element from the reader. An empty array gives a
   * zero-length array, and an absent key leaves mChallenges null.
   */
  private void createChallenges(String locale, JsonReader reader) throws IOException {
    reader.beginArray();
    List<Challenge> list = new ArrayList<>();
    while (reader.hasNext()) {
      list.add(new Challenge(locale, reader));
    }
    mChallenges = new Challenge[list.size()];
    list.toArray(mChallenges);
    reader.endArray();
  }

  public RegionBounds getActivationArea() {
    return mActivationArea;
  }

  public int[] getRelatedBeacons() {
    return mRelatedBeacons;
  }

  public File getActiveImageFile() {
    return mActiveImageFile;
  }

  public RectF getActiveArea() {
    return mActiveArea;
  }

  public File getInactiveImageFile() {
    return mInactiveImageFile;
  }

  public RectF getInactiveArea() {
    return mInactiveArea;
  }

  public File getCompletedImageFile() {
    return mCompletedImageFile;
  }

  public File getArAssetFile() {
    return mArAssetFile;
  }

  public double getArAssetScale() {
    return mArAssetScale;
  }

  public RectF getCompletedArea() {
    // Falls back to the inactive rectangle when no completed_image_area was given.
    return mCompletedArea == null ? mInactiveArea : mCompletedArea;
  }

  public Integer getNumberPad() {
    return mNumberPad;
  }

  @Override
  public String getId() {
    return String.valueOf(mId);
  }

  public long getIdLong() {
    return mId;
  }

  @Override
  public Challenge[] getChallenges() {
    return mChallenges;
  }

  @Override
  public void setCompleted(boolean completed) {
    mCompleted = completed;
  }

  @Override
  public boolean isCompleted() {
    return mCompleted;
  }

  @Override
  public boolean isLocked() {
    return mLocked;
  }

  @Override
  public int getScore() {
    return mScore;
  }

  @Override
  public String getTitle() {
    return mTitle;
  }

  @Override
  public String getSubtitle() {
    return mDescription;
  }

  @Override
  public File getImageFile() {
    // The inactive image is the one offered as the region's image to Content users.
    return mInactiveImageFile;
  }

  @Override
  public File getAudioFile() {
    return mAudioFile;
  }

  @Override
  public boolean autoPlayAudio() {
    return mAutoPlayAudio;
  }

  @Override
  public File getPageFile() {
    return mPageFile;
  }

  @Override
  public boolean autoPopupContent() {
    return mAutoPopupContent;
  }

  /**
   * Only the listed raw fields are written: files, areas, beacons, AR data, page, number pad,
   * challenges and the completed flag are left out. Null strings are omitted by putOpt. If a
   * JSONException occurs, the trace is printed and whatever was added so far is returned.
   */
  @Override
  public String getJson() {
    final JSONObject obj = new JSONObject();
    try {
      obj.putOpt("id", mId);
      obj.putOpt("title", mTitle);
      obj.putOpt("description", mDescription);
      obj.putOpt("active_image", mActiveImage);
      obj.putOpt("inactive_image", mInactiveImage);
      obj.putOpt("completed_image", mCompletedImage);
      obj.putOpt("audio", mAudio);
      obj.putOpt("auto_play_audio", mAutoPlayAudio);
      obj.putOpt("auto_popup_content", mAutoPopupContent);
      obj.putOpt("score", mScore);
      obj.putOpt("locked", mLocked);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj.toString();
  }

  @Override
  public String toString() {
    return "IndoorRegion(" +
        "id=" + mId +
        ", title=" + mTitle +
        ')';
  }

  /**
   * Keeps the activation area's vertices both in a Polygon, used for point tests, and as an array
   * in input order, returned by getPoints.
   */
  public static class RegionBounds {
    private Polygon mPolygon;
    private Point[] mPoints;

    /**
     * Reads [[x, y], ...] and adds each vertex in order; for example [[0, 0], [10, 0], [10, 10]]
     * describes a triangle.
     */
    static RegionBounds fromJson(JsonReader reader) throws IOException {
      Polygon.Builder builder = new Polygon.Builder();
      List<Point> list = new ArrayList<>(10);
      reader.beginArray();
      while (reader.hasNext()) {
        reader.beginArray();
        float x = (float) reader.nextDouble();
        float y = (float) reader.nextDouble();
        Point point = new Point(x, y);
        list.add(point);
        builder.addVertex(point);
        reader.endArray();
      }
      reader.endArray();
      Point[] points = new Point[list.size()];
      list.toArray(points);
      return new RegionBounds(builder.build(), points);
    }

    private RegionBounds(Polygon polygon, Point[] points) {
      mPolygon = polygon;
      mPoints = points;
    }

    public boolean contains(double x, double y) {
      // Coordinates are narrowed to float to match Point.
      return mPolygon.contains(new Point((float) x, (float) y));
    }

    public Point[] getPoints() {
      return mPoints;
    }
  }
}
