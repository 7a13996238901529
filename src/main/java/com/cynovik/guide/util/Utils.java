/*
 * Static helpers for the guide screens. They cover Web Mercator tile and world-pixel math on
 * 256-pixel tiles, conversion between map LatLng and SDK Coordinate, and URL encoding. They also
 * pick the fragment that shows a mapped location, format durations from string resources, turn
 * strings into linked text or HTML, and judge whether an image is dark. The helpers share nothing
 * but two constants, and each one can be called on its own.
 */
package com.cynovik.guide.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.TypedValue;

import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.tour.MappedLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Utils {
    /**
     * Entry z is 2^z, the number of tiles per axis at zoom z, for z from 0 to 25. The helpers that
     * take an int zoom index this array directly, so a zoom outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_TILES[] = new int[]{1, 2, 4, 8, 16, 32, 64,
        128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
        1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    /**
     * Matches anything shaped like a tag, such as <b> or <br/>, to tell HTML from plain text.
     */
    private static final Pattern htmlTagPattern = Pattern.compile("<[^>]+>");

    /**
     * Form-encodes with URLEncoder, so a space becomes +. Every JVM must support UTF-8, so the
     * unchecked rethrow is not expected to run.
     */
    public static String encodeWithoutExceptions(String s) {
        String encode = s;
        try {
            encode = URLEncoder.encode(encode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("encode params with utf8 failed: " + encode);
        }
        return encode;
    }

    public static int getTileX(LatLng pos, int zoom) {
        // Longitude maps linearly to a tile column, clamped to the grid. Example at zoom 1:
        // longitude 0 gives 180/360*2 = 1, and longitude 180 gives 2, which is clamped to 1.
        int xtile = Math.min(MAX_TILES[zoom] - 1,
                Math.max(0, (int) Math.floor((pos.longitude + 180) / 360 * MAX_TILES[zoom])));
        return xtile;
    }

    public static int getTileY(LatLng pos, int zoom) {
        double lat_rad = Math.toRadians(pos.latitude);
        // Mercator row: (1 - ln(tan φ + sec φ)/π)/2 times the tile count, clamped so that
        // latitudes past the projection's limit land on the first or last row. Example: the
        // equator at zoom 1 gives 0.5*2 = row 1.
        int ytile = Math.min(MAX_TILES[zoom] - 1,
                Math.max(0, (int) Math.floor((1 - Math.log(Math.tan(lat_rad) + 1 / Math.cos(lat_rad)) / Math.PI) / 2 * MAX_TILES[zoom])));
        return ytile;
    }

    public static int getPointX(LatLng pos, int zoom) {
        // Global pixel position at 256 px per tile, not clamped and truncated toward zero;
        // longitude 0 at zoom 1 gives 256.
        return (int) (256.0 * ((pos.longitude + 180) / 360) * MAX_TILES[zoom]);
    }

    public static int getPointY(LatLng pos, int zoom) {
        double lat_rad = Math.toRadians(pos.latitude);
        return (int) (256.0 * ((1 - Math.log(Math.tan(lat_rad) + 1 / Math.cos(lat_rad)) /Math.PI) / 2 * MAX_TILES[zoom]));
    }

    /**
     * The same projection for a fractional zoom, with 2^zoom computed by Math.pow and the result
     * left unrounded.
     */
    public static double getPointX(LatLng pos, float zoom) {
        return 256.0 * ((pos.longitude + 180) / 360) * Math.pow(2,zoom);
    }

    public static double getPointY(LatLng pos, float zoom) {
        double lat_rad = Math.toRadians(pos.latitude);
        return 256.0 * ((1 - Math.log(Math.tan(lat_rad) + 1 / Math.cos(lat_rad)) /Math.PI) / 2 * Math.pow(2,zoom));
    }

    public static double tile2lon(int x, int z) {
        // Inverse of getTileX: the longitude of a tile's west edge, so x = 1 at z = 1 gives 0.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    public static double tile2lat(int y, int z) {
        // Inverse Mercator for a tile's north edge: y = 0 gives about 85.0511 degrees, the top of
        // the projection, and y = 2^z gives its negative.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static int getPixelFromDp(Resources res, int dp) {
        // The int cast drops fractional pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    public static LatLng toLatLng(Coordinate coordinate) {
        return new LatLng(coordinate.latitude, coordinate.longitude);
    }

    public static Coordinate toCoordinate(LatLng latLng) {
        return new Coordinate(latLng.latitude, latLng.longitude);
    }

    public static Fragment getLocationFragment(MappedLocation mappedLocation,
                                               int defaultThumbnail,
                                               boolean showTitle,
                                               int bottomPadding) {
        // A local page takes priority; otherwise the title is passed only when showTitle is set.
        if (mappedLocation.getLocalPageUrl() != null) {
            return SimpleWebViewFragment.newInstance(
                    mappedLocation.getTitle(),
                    mappedLocation.getLocalPageUrl(),
                    false,
                    bottomPadding
            );
        } else {
            return ContentFragment.newInstance(
                    showTitle ? mappedLocation.getTitle() : null,
                    mappedLocation.getSubtitle(),
                    0,
                    mappedLocation.getLocalImageUrl(),
                    defaultThumbnail,
                    mappedLocation.getLocalAudioUrl(),
                    bottomPadding
            );
        }
    }

    public static String toReadableTime(Resources res, int seconds) {
        // Each unit is what remains after the larger units are taken out. Example: 90061 s gives 1
        // day, 25-24 = 1 hour and 1501-1500 = 1 minute, and the last second is dropped; 125 s
        // gives only 2 minutes.
        int days = (int) TimeUnit.SECONDS.toDays(seconds);
        int hours = (int) (TimeUnit.SECONDS.toHours(seconds) - days * 24);
        int minutes = (int) (TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS.toHours(seconds) * 60);
        StringBuilder sb = new StringBuilder();
        if (days != 0) {
            sb.append(res.getString(R.string.days, String.valueOf(days)));
        }
        if (hours != 0) {
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(res.getString(R.string.hours, String.valueOf(hours)));
        }
        if (minutes != 0) {
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(res.getString(R.string.minutes, String.valueOf(minutes)));
        }
        // The raw second count is shown only when days, hours and minutes are all zero, that is,
        // under 60 s.
        if (sb.length() == 0) {
            return res.getString(R.string.seconds, String.valueOf(seconds));
        }
        return sb.toString();
    }

    /**
     * Converts a plain text into a linked text or an html into linked html
     */
    public static CharSequence getTextOrHtml(String str) {
        // Null, empty and whitespace-only input all give an empty string.
        if (StringUtils.isBlank(str)) {
            return "";
        }

        // One tag-like match is enough to treat the whole string as HTML, and bare URLs are not
        // linkified on that path.
        if (htmlTagPattern.matcher(str).find()) {
            return HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_LEGACY);
        } else {
            Spannable spannable = new SpannableString(str);
            LinkifyCompat.addLinks(spannable, Linkify.WEB_URLS);
            return spannable;
        }
    }

    /**
     * Checks to see if the image is dark or not.
     * The image will consider dark if 45% or more of its pixels are dark.
     *
     * @param drawable is the image the check
     * @return True if the image is dark or false otherwise.
     */
    public static boolean isImageDark(Drawable drawable) {
        int WIDTH = drawable.getIntrinsicWidth();
        int HEIGHT = drawable.getIntrinsicHeight();

        // Fall back to 1x1 when the drawable has no intrinsic size
        if (WIDTH <= 0 || HEIGHT <= 0) {
            WIDTH = 1;
            HEIGHT = 1;
        }

        Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, WIDTH, HEIGHT);
        drawable.draw(canvas);

        int count = 0;
        for (int x = 0; x < WIDTH; x++) {
            for (int y = 0; y < HEIGHT; y++) {
                // A fully transparent pixel reads as 0, and its RGB parts are all zero, so it
                // counts as dark.
                int color = bmp.getPixel(x, y);
                if (isColorDark(color)) {
                    count++;
                }
            }
        }

        // Change this threshold to make dark/bright more/less sensitive
        double threshold = 0.45;
        // Example: a 10x10 image needs at least 45 dark pixels to count as dark.
        if (count >= WIDTH * HEIGHT * threshold) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isColorDark(int color) {
        // The weights are the ITU-R BT.601 luma coefficients; alpha is ignored.
        double darkness = 1 - (0.299 * Color.red(color)
                + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        // Dark means a luma of at most 127.5 out of 255. Gray 127 gives a darkness of 0.502 and is
        // dark, while 128 gives 0.498 and is not.
        return darkness >= 0.5;
    }
}
