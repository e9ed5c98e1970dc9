/*
 * Draws a camera's live preview on a surface and streams its frames to the given callback in the
 * requested format. The preview starts when the surface is created and stops when it is destroyed.
 * The listener hears onCameraError when no camera was given or starting fails, and onCameraClosed
 * whenever the surface goes.
 */
package com.zalrebex.zangi.screens.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalrebex.zangi.core.utils.Logger;

import java.io.IOException;

/**
 * Shows the camera's preview and hands each frame to the preview callback, in the given format
 * (e.g. ImageFormat.NV21). The listener hears when the camera fails or closes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getCanonicalName();

    public interface PreviewListener {
        void onCameraError();

        void onCameraClosed();
    }

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final int previewFormat;
    private final PreviewListener listener;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, int previewFormat, PreviewListener listener) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.previewFormat = previewFormat;
        this.listener = listener;
        // Without this registration the surface callbacks below never run, so the preview never
        // starts.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            listener.onCameraError();
            return;
        }
        try {
            // The format goes into the parameters before startPreview, so frames reach the
            // callback in that format.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(previewFormat);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // setPreviewDisplay throws IOException, and the other Camera calls report failure as
            // RuntimeException; both end in onCameraError.
            Logger.error(TAG, "camera preview failed: " + e.getMessage());
            listener.onCameraError();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            try {
                // The callback is cleared first so no frame reaches it while the preview stops.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException e) {
                Logger.error(TAG, "camera stop failed: " + e.getMessage());
            }
        }
        // Called even with no camera or a failed stop; only the preview stops, and the Camera
        // itself is not released here.
        listener.onCameraClosed();
    }
}
