/*
 * Copies an image into the device gallery on a background worker. Callers use saveToGallery, which
 * packs the image path, title and description into an intent and starts the service. The
 * IntentService then hands each intent to onHandleIntent on its own worker thread, one at a time,
 * and only the save action is acted on.
 */
package com.cynovik.guide.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileNotFoundException;

public class SaveToGalleryService extends IntentService {

    /**
     * The only action this service handles; intents carrying any other action are ignored.
     */
    private static final String ACTION_SAVE = "com.cynovik.guide.manager.action.SAVE_TO_GALLERY";

    private static final String EXTRA_PARAM_IMAGE_URI = "com.cynovik.guide.manager.extra.IMAGE_URI";
    private static final String EXTRA_PARAM_IMAGE_TITLE = "com.cynovik.guide.manager.extra.IMAGE_TITLE";
    private static final String EXTRA_PARAM_IMAGE_SUBTITLE = "com.cynovik.guide.manager.extra.IMAGE_SUBTITLE";


    public SaveToGalleryService() {
        super("SaveToGalleryService");
    }

    /**
     * Does no work itself; it only queues the intent, so the caller returns before the image is
     * saved.
     */
    public static void saveToGallery(Context context,
                                     String imageUri,
                                     String title,
                                     String description) {

        Intent intent = new Intent(context, SaveToGalleryService.class);
        intent.setAction(ACTION_SAVE);
        intent.putExtra(EXTRA_PARAM_IMAGE_URI, imageUri);
        intent.putExtra(EXTRA_PARAM_IMAGE_TITLE, title);
        intent.putExtra(EXTRA_PARAM_IMAGE_SUBTITLE, description);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SAVE.equals(action)) {
                final String imageUri = intent.getStringExtra(EXTRA_PARAM_IMAGE_URI);
                final String title = intent.getStringExtra(EXTRA_PARAM_IMAGE_TITLE);
                final String subtitle = intent.getStringExtra(EXTRA_PARAM_IMAGE_SUBTITLE);
                handleSaveToGallery(imageUri, title, subtitle);
            }
        }
    }

    private void handleSaveToGallery(String imageUri, String title, String subtitle) {
        try {
            // The string is passed to MediaStore as a file path, and the title gets the current
            // time in milliseconds appended, e.g. "Title: <millis>", so repeated saves get
            // distinct names; a null title becomes "null: <millis>".
            MediaStore.Images.Media.insertImage(getContentResolver(), imageUri, title + ": " + System.currentTimeMillis(), subtitle);
        } catch (FileNotFoundException e) {
            // A missing file is only printed, while the cases below are also sent to Crashlytics.
            e.printStackTrace();

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (NullPointerException ex){
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);

        } catch (SecurityException ex){
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
