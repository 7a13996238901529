/*
 * Lets a player photograph a challenge answer and shows that photo as the result. When the hosting
 * ChallengeBase is not read-only, the camera button runs a CAMERA permission check through
 * UploadPicturePermissionsDispatcher, which calls openCamera or one of the denial callbacks.
 * openCamera hands the camera app a content URI to a per-challenge JPEG, and onActivityResult then
 * shows that file and offers SaveToGalleryDialog. In read-only mode the stored photo is shown as
 * soon as the view exists. Every method casts getActivity() to ChallengeBase, so the fragment must
 * be hosted by one.
 */
package com.cynovik.guide.game.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@KeepName
@Keep
public class UploadPicture extends Fragment {
    /**
     * onActivityResult matches this request code to know that the camera returned a photo.
     */
    static final int REQUEST_IMAGE_CAPTURE = 0x01;
    static final int REQUEST_VIDEO_CAPTURE = 0x02;

    /**
     * Asks whether to copy the captured photo to the gallery. Only the positive button does
     * anything: it goes through SaveToGalleryDialogPermissionsDispatcher, which also receives this
     * dialog's permission results.
     */
    public static final class SaveToGalleryDialog extends DialogFragment implements DialogInterface.OnClickListener {
        @Nullable
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(R.string.dialog_title_save_to_gallery)
                    .setPositiveButton(R.string.save, this)
                    .setNegativeButton(R.string.no, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                SaveToGalleryDialogPermissionsDispatcher.saveCouponImageWithPermissionCheck(SaveToGalleryDialog.this);
            }
        }

        @Override
        @SuppressLint("NeedOnRequestPermissionsResult")
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            SaveToGalleryDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        }

        /**
         * Uses the challenge param as both title and description text. force is true, so the photo
         * path is created if it is absent.
         */
        void saveCouponImage() {
            String topText = ((ChallengeBase) getActivity()).getParam();
            SaveToGalleryService.saveToGallery(getActivity(), getImageFile(SaveToGalleryDialog.this, true).getAbsolutePath(), topText, topText);
        }
    }

    /**
     * Maps the host activity's game instance id and challenge id to one file under the storage
     * root. For example, ids g1 and c7 with ext jpg give upload/g1/c7.jpg, so a challenge's photo
     * and video share a folder.
     */
    private static File getChallengeFile(final Fragment fragment, final String ext, boolean force) {
        ChallengeBase activity = (ChallengeBase) fragment.getActivity();

        final File file = new File(LfyResource.getStorageRootPath(), String.format("upload/%s/%s.%s",
                activity.mGameInstanceId,
                activity.mChallengeId, ext));

        // With force, the file is created if missing and always returned, even when creation
        // failed and only a stack trace was printed. Without force, a path that is not an existing
        // regular file yields null.
        if (force) {
            try {
                FileUtils.createFileIfNotExists(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        } else {
            if (!file.isFile())
                return null;
            return file;
        }
    }

    static File getImageFile(final Fragment fragment, boolean force) {
        return getChallengeFile(fragment, "jpg", force);
    }

    static File getVideoFile(final Fragment fragment, boolean force) {
        return getChallengeFile(fragment, "mp4", force);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_upload_picture, container, false);

        // Read-only hosts get no click listener, so the camera button does nothing for them.
        if (!((ChallengeBase) getActivity()).isReadonly()) {
            view.findViewById(R.id.btn_open_camera).setOnClickListener(v -> UploadPicturePermissionsDispatcher.openCameraWithPermissionCheck(this));
        }

        String hintText = ((ChallengeBase) getActivity()).getParam();
        ((TextView) view.findViewById(R.id.upload_picture_hint)).setText(hintText);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs here rather than in onCreateView because showResult reads getView(), which is
        // set only once onCreateView has returned.
        if (((ChallengeBase) getActivity()).isReadonly()) {
            showResult();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The intent data is ignored, because the camera wrote the photo straight into the
        // EXTRA_OUTPUT file, so a success code is enough. Any other result leaves the screen
        // unchanged.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

            showResult();

            // Offered after each successful capture, once the photo is already on screen.
            new SaveToGalleryDialog().show(this.getFragmentManager(), "save_to_gallery_dialog");

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UploadPicturePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void openCamera() {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A hint for camera apps that read this extra to open the back camera.
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
        // Creates the target JPEG first so that the provider under the package name plus
        // .fileprovider can issue a content URI for the camera app to write into.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, UploadPictureProvider.getUriForFile(getContext(), LfyMaster.getInstance().getPackageName() + ".fileprovider", getImageFile(this, true)));
        // If no app handles image capture, nothing happens and no feedback is shown.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    void onPermissionDenied() {
        showCameraPermissionDialog(false);
    }

    void onNeverAskAgain() {
        showCameraPermissionDialog(true);
    }

    /**
     * Explains why the camera is needed. OK either opens this app's system settings page, where a
     * permanently denied permission can be granted, or repeats the permission check.
     */
    void showCameraPermissionDialog(boolean neverAskAgain) {
        final MaterialDialog dialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.setAutoDismissEnabled$core(true);
        dialog.title(R.string.dialog_title_permission_required, null)
                .message(R.string.dialog_message_camera_needed, null, null)
                .positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog materialDialog) {
                        if (neverAskAgain) {
                            final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null));
                            startActivity(intent);
                        } else {
                            UploadPicturePermissionsDispatcher.openCameraWithPermissionCheck(UploadPicture.this);
                        }
                        return null;
                    }
                });
        dialog.show();
    }

    /**
     * Requires the fragment's view to exist, since it edits child views and their layout params.
     */
    private void showResult() {
        final View view = getView();

        // Zero weight and wrap-content height shrink the hint to its text, so the result image
        // gets the remaining space. The params are edited in place, hence the requestLayout below.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.findViewById(R.id.upload_picture_hint).getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.weight = 0;

        view.findViewById(R.id.upload_picture_result).setVisibility(View.VISIBLE);
        // force is true, so in read-only mode a file is created if none exists before it is shown.
        File file = getImageFile(this, true);
        ((SimpleDraweeView) view.findViewById(R.id.upload_picture_result)).setImageURI(Uri.fromFile(file));

        view.findViewById(R.id.btn_open_camera).setVisibility(View.GONE);

        view.requestLayout();

        ((ChallengeBase) getActivity()).showResult(true, getString(R.string.color_game_success), file, null, ((ChallengeBase) getActivity()).getParam(), false, true, null);
    }
}
