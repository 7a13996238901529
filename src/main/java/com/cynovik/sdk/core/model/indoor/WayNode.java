/*
 * Holds one node of an indoor routing graph: the floor it belongs to, its id, a position and a
 * radius, read from a JSON object by fromJson. Equality and hashing use the id alone.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.Log;

import com.sromku.polygon.Point;

import java.io.IOException;

public class WayNode {
  private static final String TAG = WayNode.class.getName();

  public final IndoorFloor floor;
  public final long id;
  public final Point point;
  public final double radius;

  public static WayNode fromJson(final JsonReader reader, final IndoorFloor floor)
      throws IOException {
    long id = 0L;
    // point stays null if the JSON has no point key, and radius defaults to 1 when radius is
    // absent.
    Point point = null;
    double radius = 1;

    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("id".equals(name)) {
        id = reader.nextLong();
      } else if ("point".equals(name)) {
        reader.beginArray();
        // Java evaluates arguments left to right, so the first number becomes x and the second y.
        point = new Point((float) reader.nextDouble(), (float) reader.nextDouble());
        reader.endArray();
      } else if ("radius".equals(name)) {
        radius = reader.nextDouble();
      } else {
        Log.e(TAG, "Skip node value: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();

    return new WayNode(floor, id, point, radius);
  }

  public WayNode(IndoorFloor floor, final long id, final Point point, final double radius) {
    this.floor = floor;
    this.id = id;
    this.point = point;
    this.radius = radius;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into 32 bits, matching equals, which compares ids only, so nodes with
    // the same id on different floors are equal.
    return (int) (id ^ (id >>> 32));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof WayNode && this.id == ((WayNode) o).id;
  }
}
