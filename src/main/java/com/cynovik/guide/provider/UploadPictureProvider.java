package com.cynovik.guide.provider;

import androidx.core.content.FileProvider;

/**
 * Hands out content URIs for files under the app's external storage (guide images to share,
 * challenge photos and videos for the camera app). The authority is "<package>.fileprovider" and
 * the shared folders are listed in res/xml/upload_picture_paths.xml; callers use the inherited
 * static getUriForFile(Context, String, File).
 */
public class UploadPictureProvider extends FileProvider {
}
