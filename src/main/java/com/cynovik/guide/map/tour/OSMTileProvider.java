/*
 * Serves map tiles from a SQLite file whose path comes from the guide's tour map URL, opened
 * read-only. The constructor reads the zoom range and tile size from a name/value preferences
 * table, plus the row and column extent of the tiles at the highest zoom. getTile then looks tiles
 * up by zoom, row (the y index) and column (the x index). When the file is missing, no database is
 * opened and isAvailable reports false. In that case each tile request yields NO_TILE, and the
 * zoom range is set to -1 through 100.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.cynovik.sdk.core.model.Guide;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class OSMTileProvider implements TileProvider{
	private int mMinZoom = 0;
	private int mMaxZoom = 0;
	private int mTileSize = 0;
	/**
	 * Extra zoom levels allowed beyond the stored maximum; those levels are served by cutting
	 * parts out of tiles at the maximum zoom.
	 */
	private static final int SCALE_OSM_MAP = 0;
	private static final String TAG = "OSMTileProvider";

	private static final String TABLE_NAME_PREFERENCES = "preferences";
	private static final String COLUMN_VALUE = "value";
	private static final String COLUMN_NAME = "name";
	private static final String PREF_NAME_VALUE_QUERY = COLUMN_NAME + " = ?";
	private static final String PREF_NAME_TILE_SIZE = "map.tileSideLength";
	private static final String PREF_NAME_MAX_ZOOM = "map.maxZoom";
	private static final String PREF_NAME_MIN_ZOOM = "map.minZoom";
	private static final String PREF_NAME_CENTER_LATITUDE = "map.coverage.center.latitude";
	private static final String PREF_NAME_CENTER_LONGITUDE = "map.coverage.center.longitude";
	private static final String PREF_NAME_TOP_LATITUDE = "map.coverage.topLeft.latitude";
	private static final String PREF_NAME_LEFT_LONGITUDE = "map.coverage.topLeft.longitude";
	private static final String PREF_NAME_BOTTOM_LATITUDE = "map.coverage.bottomRight.latitude";
	private static final String PREF_NAME_RIGHT_LONGITUDE = "map.coverage.bottomRight.longitude";
	private static final String TABLE_NAME_TILES = "tiles";
	private static final String COLUMN_ZOOM = "zoom";
	private static final String COLUMN_ROW = "row";
	private static final String COLUMN_COL = "col";
	private static final String COLUMN_IMAGE = "image";
	private static final String IMAGE_QUERY = String.format("%s = ? and %s == ? and %s == ?", COLUMN_ZOOM, COLUMN_ROW, COLUMN_COL);
	private static final String ZOOM_QUERY = COLUMN_ZOOM + " = ?";
	private static final String MIN_QUERY = "MIN(%s)";
	private static final String MAX_QUERY = "MAX(%s)";

	private int mMinRow = 0;
	private int mMaxRow = 0;
	private int mMinCol = 0;
	private int mMaxCol = 0;

	private final SQLiteDatabase mMapTileDb;

	public OSMTileProvider(Guide guide) {
		File localFile = null;
        if (guide.getTourMapUrl() != null){
            localFile = new File(guide.getTourMapUrl());
        }
		if (localFile != null && localFile.exists()) {
			mMapTileDb = SQLiteDatabase.openDatabase(localFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// The zoom settings are read before the coverage queries, because those queries filter
			// on mMaxZoom.
			mMaxZoom = (int)getPrefValue(PREF_NAME_MAX_ZOOM);
			mMinZoom = (int)getPrefValue(PREF_NAME_MIN_ZOOM);
			mTileSize = (int)getPrefValue(PREF_NAME_TILE_SIZE);
			mMinRow = getTileCoverage(MIN_QUERY, COLUMN_ROW);
			mMaxRow = getTileCoverage(MAX_QUERY, COLUMN_ROW);
			mMinCol = getTileCoverage(MIN_QUERY, COLUMN_COL);
			mMaxCol = getTileCoverage(MAX_QUERY, COLUMN_COL);
		}else {
			mMapTileDb = null;
			mMaxZoom = 100;
			mMinZoom = -1;
		}
	}

	private float getPrefValue(String prefName) {
		// Takes the value column of the first row whose name matches; the row has to exist, as the
		// cursor is read right after moveToFirst, and the int casts in the constructor truncate
		// the float.
		Cursor cursor = mMapTileDb.query(TABLE_NAME_PREFERENCES, new String[]{COLUMN_VALUE}, 
				PREF_NAME_VALUE_QUERY, new String[]{prefName}, null, null, null);
		cursor.moveToFirst();
		float result = cursor.getFloat(0);
		cursor.close();
		return result;
	}	
	
	private int getTileCoverage(String ordering, String column) {
		// Runs MIN or MAX over the given column, for example MIN(row), across tiles at mMaxZoom
		// only.
		Cursor cursor = mMapTileDb.query(TABLE_NAME_TILES, new String[]{String.format(ordering, column)}, 
				ZOOM_QUERY, new String[]{String.valueOf(mMaxZoom)}, null, null, null);
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();
		return result;		
	}
	
	public void closeDatabase() {
		if (mMapTileDb != null) {
			mMapTileDb.close();
		}
	}

    /**
     * Cuts the part of a stored tile that covers the requested (x, y, z) tile.
     *
     * @param levelZoom level of zoom on which originally (x,y,z) tile was determined
     */
	private Tile getScaledTile(int x, int y, int z, int levelZoom, int levelX, int levelY, byte[] tileData) {
		// Example with mMaxZoom 16 and a request for x 1003, y 2001 at zoom 18: the parent is x
		// 250, y 500 at zoom 16 and zoomDiff is 2. A stored tile taken as 256 px is split into 4 x
		// 4 pieces of 64 px, and the piece starts at dx (1003 - 1000) * 64 = 192, dy (2001 - 2000)
		// * 64 = 64. The crop is re-encoded as JPEG at quality 100.
		try {
			Bitmap originalTile = BitmapFactory.decodeByteArray(tileData, 0, tileData.length);
			final int zoomDiff = z - levelZoom;
			final int scaleTo = 1<<zoomDiff;
			final int dstSize = 256/scaleTo;
			int dx = (x - (levelX * scaleTo)) * dstSize;
			int dy = (y - (levelY * scaleTo)) * dstSize;
			Bitmap tempTile = Bitmap.createBitmap(originalTile, dx, dy, dstSize, dstSize);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			tempTile.compress(Bitmap.CompressFormat.JPEG, 100, new BufferedOutputStream(bs, 1024));
			byte[] bytes = bs.toByteArray();
			bs.close();
			tempTile.recycle();
			return new Tile(dstSize, dstSize, bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return com.google.android.gms.maps.model.TileProvider.NO_TILE;
	}
	
	@Override
	public Tile getTile(int x, int y, int zoom) {
		// With SCALE_OSM_MAP at 0, no request above mMaxZoom gets past this check, so the loop
		// below only runs when that constant is positive.
		if (zoom > mMaxZoom + SCALE_OSM_MAP) {
			return com.google.android.gms.maps.model.TileProvider.NO_TILE;
		}
        if (null != mMapTileDb) {
            int currentZoom = zoom;
            int currentX = x;
            int currentY = y;
            // Each step halves x and y with integer division to reach the parent tile, until the
            // stored maximum zoom is reached.
            while (currentZoom > mMaxZoom) {
                currentZoom--;
                currentX = currentX / 2;
                currentY = currentY / 2;
            }
            Cursor cursor = null;
            try {
                final String[] tileCoords = {String.valueOf(currentZoom), String.valueOf(currentY), String.valueOf(currentX)};
                cursor = mMapTileDb.query(TABLE_NAME_TILES, new String[]{COLUMN_IMAGE}, IMAGE_QUERY, tileCoords, null, null, null);
                if ((cursor != null) && cursor.moveToFirst()) {
                    byte[] tileData = cursor.getBlob(0);
                    cursor.close();
                    // Cleared after closing so the finally block does not close it a second time.
                    cursor = null;
                    if (tileData != null) {
                        // A tile at a stored zoom is returned as stored; a deeper request gets a
                        // crop of its parent.
                        if (zoom == currentZoom) {
                            return new Tile(256, 256, tileData); //TODO: tileSize???
                        } else {
                            return getScaledTile(x, y, zoom, currentZoom, currentX, currentY, tileData);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    }catch (Exception e){}
                }
            }
        }
        return com.google.android.gms.maps.model.TileProvider.NO_TILE;
	}

	
	@Override
	public int getMinimumZoom() {
		return mMinZoom;
	}

	@Override
	public int getMaximumZoom() {
		return mMaxZoom + SCALE_OSM_MAP;
	}

	@Override
	public float getDefaultZoom(Context context) {
		final int minZoom = 15;
        // Aims for zoom 15, or two above the minimum if that is higher, capped at the maximum: a
        // range of 10 to 18 gives 15, 14 to 16 gives 16, and without a database (-1 to 100) the
        // result is 15.
        return (float) Math.min(getMaximumZoom(), Math.max(getMinimumZoom() + 2, minZoom));
	}
	
	@Override
	public boolean isAvailable() {
		return mMapTileDb != null;
	}
}
