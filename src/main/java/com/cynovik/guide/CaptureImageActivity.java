/*
 * Opens the camera in onResume and releases it in onPause. The preview starts once both the camera
 * and the surface exist, whichever of onResume and surfaceCreated comes last. The capture button
 * is enabled only while a preview runs, and the JPEG callback of takePicture writes the bytes and
 * finishes with the result.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.guide.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Takes one photo with the back camera and writes it as JPEG to the file named by
 * EXTRA_FILE_PATH; answers RESULT_OK once the file is written, RESULT_CANCELED otherwise.
 * The caller holds the CAMERA permission.
 */
@SuppressWarnings("deprecation")
public class CaptureImageActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String TAG = "CaptureImageActivity";
    public static final String EXTRA_FILE_PATH = "CaptureImageActivity_extra_file_path";

    /**
     * Held only between onResume and onPause, and null at other times.
     */
    private Camera mCamera;
    /**
     * Set between surfaceCreated and surfaceDestroyed; both this and mCamera must be set before
     * the preview can start.
     */
    private SurfaceHolder mHolder;
    private File mFile;
    private View mCaptureButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
        // Without a target path there is nothing to write, so the screen closes before any layout
        // or camera setup.
        if (path == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        mFile = new File(path);
        setContentView(R.layout.activity_capture_image);
        mCaptureButton = findViewById(R.id.btn_capture);
        // Disabled until startPreview succeeds, so a tap can reach takePicture only while a camera
        // is in preview.
        mCaptureButton.setEnabled(false);
        mCaptureButton.setOnClickListener(v -> takePicture());
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open opens the first back-facing camera; it throws when the camera is in use
            // or cannot be reached, and returns null when there is no back camera.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera not available", e);
        }
        if (mCamera == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // The surface may already exist; otherwise surfaceCreated starts the preview when the
        // surface arrives.
        if (mHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disabled first, so no tap reaches takePicture with a released camera.
        mCaptureButton.setEnabled(false);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            // If this throws, the button stays disabled, so no photo can be taken until a later
            // startPreview succeeds.
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            mCaptureButton.setEnabled(true);
        } catch (IOException e) {
            Log.e(TAG, "camera preview failed", e);
        }
    }

    private void takePicture() {
        // Disabled at once, so a second tap cannot start another capture while this one is
        // pending.
        mCaptureButton.setEnabled(false);
        // The third argument is the JPEG callback; a missing or empty image and a failed write
        // both end with RESULT_CANCELED.
        mCamera.takePicture(null, null, (data, camera) -> {
            boolean saved = false;
            if (data != null && data.length > 0) {
                try {
                    FileUtils.writeByteArrayToFile(mFile, data);
                    saved = true;
                } catch (IOException e) {
                    Log.e(TAG, "could not write " + mFile, e);
                }
            }
            setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }
}
