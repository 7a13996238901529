package com.cynovik.guide.qrcode;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.cynovik.guide.util.Log;
import com.cynovik.zxing.result.ResultHandler;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Camera preview that looks for QR codes in the preview frames. init() opens the back camera (the
 * caller holds the CAMERA permission) and starts scanning; each frame's luminance plane is decoded
 * with zxing. A found code goes to the listener; once the listener takes it, scanning stops until
 * init() is called again. stopAndRelease() gives the camera back.
 */
@SuppressWarnings("deprecation")
public class QRScanView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "QRScanView";

    public interface OnBarcodeFound {
        /**
         * @return true when the code was used, which stops scanning
         */
        boolean onBarcodeFound(ResultHandler resultHandler);
    }

    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    private boolean mSurfaceReady;
    private boolean mScanning;
    private OnBarcodeFound mListener;

    public QRScanView(Context context) {
        this(context, null);
    }

    public QRScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        mReader.setHints(hints);
    }

    public void setOnBarcodeFoundListener(OnBarcodeFound listener) {
        mListener = listener;
    }

    /**
     * Opens the camera if it is not open yet and (re)starts scanning. Without a usable camera the
     * view stays blank.
     */
    public void init() {
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "camera cannot be opened", e);
            }
            if (mCamera == null) {
                return;
            }
            // The back camera's sensor is landscape; portrait screens turn the preview by 90.
            mCamera.setDisplayOrientation(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        }
        mScanning = true;
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    public void stopAndRelease() {
        mScanning = false;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        // Frames only flow once the preview has a surface to draw on.
        if (mCamera != null && mSurfaceReady) {
            try {
                mCamera.setPreviewDisplay(getHolder());
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "camera preview cannot start", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mScanning || mListener == null || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        ResultHandler result = decode(data, size.width, size.height);
        if (result != null && mListener.onBarcodeFound(result)) {
            mScanning = false;
        }
    }

    /**
     * Preview frames are NV21: the first width * height bytes are the luminance plane zxing reads.
     */
    private ResultHandler decode(byte[] data, int width, int height) {
        if (data.length < width * height) {
            return null;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new ResultHandler(mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))));
        } catch (ReaderException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }
}
