/*
 * Holds one edge of an indoor routing graph: its two endpoints by node id, a weight, a direction
 * and whether it is a floor path or a staircase. fromJson reads one JSON object into the final
 * fields; keys absent from the JSON leave ids and weight at 0, direction TWO_WAY and type NORMAL.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;

public class WayEdge {
  private static final String TAG = WayEdge.class.getName();

  public enum EdgeDirection {
    /**
     * One way node can move from node A to node B
     */
    ONE_WAY,
    /**
     * Two ways node can move from node A to node B and from node B to node A
     */
    TWO_WAY
  }

  public enum EdgeType {
    /**
     * Edge is normal path on one floor
     */
    NORMAL,
    /**
     * Edge is stair case to move between floors
     */
    STAIR
  }

  public final long id;
  public final long fromNodeId;
  public final long toNodeId;
  public final double weight;
  public final EdgeDirection direction;
  public final EdgeType edgeType;

  /**
   * The reader must be at the edge object's start. Strings are matched exactly, so any other text,
   * such as "one_way" or "stair", falls back to TWO_WAY or NORMAL.
   */
  public static WayEdge fromJson(final JsonReader reader) throws IOException {
    long id = 0L, fromNodeId = 0L, toNodeId = 0L;
    double weight = 0;
    EdgeDirection direction = EdgeDirection.TWO_WAY;
    EdgeType edgeType = EdgeType.NORMAL;

    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("id".equals(name)) {
        id = reader.nextLong();
      } else if ("from_node".equals(name)) {
        fromNodeId = reader.nextLong();
      } else if ("to_node".equals(name)) {
        toNodeId = reader.nextLong();
      } else if ("weight".equals(name)) {
        weight = reader.nextDouble();
      } else if ("direction".equals(name)) {
        final String value = reader.nextString();
        if ("ONE_WAY".equals(value)) {
          direction = EdgeDirection.ONE_WAY;
        } else {
          direction = EdgeDirection.TWO_WAY;
        }
      } else if ("edge_type".equals(name)) {
        final String value = reader.nextString();
        if ("STAIR".equals(value)) {
          edgeType = EdgeType.STAIR;
        } else {
          edgeType = EdgeType.NORMAL;
        }
      } else {
        // Skipping unknown values keeps the reader on the next name.
        Log.e(TAG, "Skip node value: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();

    return new WayEdge(id, fromNodeId, toNodeId, weight, direction, edgeType);
  }

  /**
   * Stores values as given, with no checks that the ids are nonzero or the weight is positive.
   */
  public WayEdge(final long id, final long fromNodeId, final long toNodeId, final double weight,
                 final EdgeDirection direction, final EdgeType edgeType) {
    this.id = id;
    this.fromNodeId = fromNodeId;
    this.toNodeId = toNodeId;
    this.weight = weight;
    this.direction = direction;
    this.edgeType = edgeType;
  }
}
