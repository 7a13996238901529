/*
 * Shares a tour point's picture and checks the file provider. The test starts tour 1001 with GPS
 * on, walks to the Lookout and opens its points screen. It then creates the app's file provider
 * from the manifest entry found under its authority. Sharing must start a chooser around a SEND
 * intent whose stream URI the new provider answers with the picture's type, name and size.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.guide.testing.CmsRule;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import stubs.play.ShadowLocationServices;
import stubs.play.ShadowMapsInitializer;
import stubs.play.ShadowSupportMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing a tour point's picture through the app's file provider. A class of its own: the SDK
 * keeps the storage folder of the first test in the JVM, the file provider that of the current one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSupportMapFragment.class, ShadowMapsInitializer.class, ShadowLocationServices.class})
public class TourShareTest {
    // Applied once around the class, shared by its one test.
    @ClassRule
    public static final CmsRule CMS = new CmsRule();
    @Rule
    public final TourHost mHost = new TourHost();

    @Test
    public void sharesAPoint() throws Exception {
        TourGuideActivity tour = mHost.startTour("1001", true).get();
        // Reaching the Lookout is what opens the points screen read on the next line.
        mHost.walkTo(TourHost.LOOKOUT);
        TourPointsActivity points = mHost.openedPoints(tour);
        // the system starts the app's file provider as the manifest declares it
        String authority = mHost.mApp.getPackageName() + ".fileprovider";
        // Built from the manifest's provider info for the authority, with GET_META_DATA, so the
        // provider gets the meta-data declared for it. It must exist before the share, because the
        // content resolver calls below go to it.
        Robolectric.buildContentProvider(UploadPictureProvider.class).create(mHost.mApp.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA));

        assertTrue(shadowOf(points).clickMenuItem(R.id.btn_share));
        // The share arrives wrapped: a chooser whose EXTRA_INTENT holds the actual SEND intent.
        Intent chooser = shadowOf(points).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The point's title is sent as the text that goes with the picture.
        assertEquals("Lookout", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must belong to the provider's authority, or the resolver calls below
        // would not reach it.
        assertEquals(authority, image.getAuthority());
        // the provider serves the picture file itself
        File picture = new File(mHost.mTourDir, "images/wp1.png");
        // The type comes from the provider for this URI; the picture is the Lookout's
        // images/wp1.png.
        assertEquals("image/png", mHost.mApp.getContentResolver().getType(image));
        try (Cursor cursor = mHost.mApp.getContentResolver().query(image, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name and size columns must match the file on disk, so the URI resolves
            // to the picture itself and not a copy of a different length.
            assertEquals("wp1.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(picture.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
