/*
 * Runs a QR scan screen whose only view is a SurfaceView. Once the surface exists, its holder
 * callback opens the back camera and passes each preview frame to a ZXing QR reader. The activity
 * finishes with the decoded text as its result. The lifecycle methods and the surface callbacks
 * share hasSurface and camera: onResume restarts the camera only when the surface already exists,
 * and onPause releases it. A camera is therefore open only from a created surface until the next
 * pause.
 */
package com.obnetix.bpm.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera's preview and answers the text of the first QR code found in it, in extra
 * "result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceView surfaceView;
    /**
     * True from surfaceCreated until surfaceDestroyed. It lets onResume reopen the camera after a
     * pause without waiting for a new surface, and it stops a repeated surfaceCreated from opening
     * a second camera.
     */
    private boolean hasSurface;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasSurface) {
            startCamera(surfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The frame callback is cleared before stopping and releasing, so no frame arrives
            // mid-release. Setting camera to null makes a later pause skip this block.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startCamera(SurfaceHolder holder) {
        try {
            // Camera.open throws a RuntimeException when no camera can be opened. The error is
            // only logged, and the screen stays up without a preview.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("CaptureActivity", "camera: " + e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is read as NV21, whose first width*height bytes are luminance. The source
        // therefore covers the whole preview, for example 640x480 from offset 0,0, without
        // mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        try {
            // decode throws a ReaderException when the frame holds no readable code, so only a
            // successful decode reaches setResult and finish.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
