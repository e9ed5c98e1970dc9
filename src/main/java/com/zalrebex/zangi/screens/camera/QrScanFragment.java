/*
 * Opens the camera when the fragment starts, shows its preview, and scans preview frames for a
 * barcode whose text is sent to loginWebDesk. The preview callback copies frames into a one-slot
 * queue, and a Timer thread polls that queue once a second and runs ZXing on the frame it finds.
 * On a decoded result the timer is stopped, the login call runs on the timer thread, and the main
 * thread then goes back or shows an error dialog. The lock guards timerRunning and timer, which
 * the main thread and timer thread share. ScanOverlayView dims the screen except for a rounded
 * square window, and onStop releases the camera and stops the timer.
 */
package com.zalrebex.zangi.screens.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.utils.DefaultValues;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.upcosystems.upco.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QrScanFragment extends BaseScreenFragment implements CameraPreview.PreviewListener {
    static private String TAG = QrScanFragment.class.getCanonicalName();

    private Camera camera;
    private CameraPreview cameraPreview;
    /**
     * Capacity 1 keeps at most one pending frame, so frames that arrive while it is full are
     * dropped and memory stays bounded however slowly decoding runs.
     */
    private BlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<byte[]>(1);
    private Timer timer;
    /**
     * Read and written only inside synchronized(lock), because the timer thread checks it while
     * the main thread starts and stops the timer.
     */
    boolean timerRunning = false;
    private final Object lock = new Object();
    private FrameLayout previewContainer;
    /**
     * Set to NV21 in onCreateView, before onStart, and passed to both CameraPreview and
     * decodeFrame so both agree on the byte layout.
     */
    private int previewFormat;

        // Camera preview callback, send data from RAM to Queue for decode on timer
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
         @Override
         public void onPreviewFrame(byte[] data, Camera camera) {
             Logger.debug(TAG, "onPreviewFrame");
             // The capacity check and offer are not atomic, but offer on a full queue just returns
             // false, so a frame arriving at the wrong moment is simply skipped.
             if (frameQueue.remainingCapacity() > 0) {
                 // Copies the frame so the queued bytes do not share the array the camera passed
                 // into this callback.
                 byte[] s = Arrays.copyOf(data, data.length);
                 frameQueue.offer(s);
             }
         }
     };

    RelativeLayout scanningLayout;

    RelativeLayout gotoTextLayout;

    public QrScanFragment() {
        new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] paramArrayOfByte, Camera paramCamera) {
                if ((paramArrayOfByte == null) || paramArrayOfByte.length == 0)
                    return;
                Logger.debug(TAG, "PICTURE TAKEN" + paramArrayOfByte.length);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                    }
                }).start();
            }

        };
    }

    /**
     * Returns null instead of throwing when Camera.open fails, so every caller must check for
     * null.
     */
    public static Camera openCamera () {
            Camera c = null;
        try {
            c = Camera.open();
            Logger.debug(TAG, "cameraOpened");
        } catch (Exception e) {
                // Camera is not available (in use or does not exist)
        }
        return c;
    }

    private boolean isTimerRunning()
    {
        synchronized(lock) {
            return timerRunning;
        }
    }

    /**
     * Posted to the main handler because decodeFrame calls this from the timer thread, and views
     * may only be touched on the main thread.
     */
    private void hideScanningLayout() {
        MainApplication.Companion.getMainHandler().post(() -> {
            if ((scanningLayout == null)) {
                return;
            }
            if (scanningLayout.getVisibility() == View.VISIBLE) {
                scanningLayout.setVisibility(View.GONE);
            }
        });
    }

    private void showScanningLayout() {
        MainApplication.Companion.getMainHandler().post(() -> {
            if ((scanningLayout == null)) {
                return;
            }
            if (scanningLayout.getVisibility() == View.GONE) {
                scanningLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Order matters: the feature check, opening the camera, building the preview with
     * previewCallback, attaching it, and only then starting the timer that consumes the frames.
     */
    private void startCamera() {
        if (!disableShareActivity(getActivity())) {
            showToast("can't detect camera");
            return;
        }
        camera = openCamera();
        if (camera == null) {
            showToast("can't detect camera");
            return;
        }
        cameraPreview = new CameraPreview(getActivity(), camera, previewCallback, this.previewFormat, this);
        previewContainer.addView(cameraPreview);
        startTimer();
    }

    // Polls the frame queue once a second and decodes the latest frame
    private void startTimer()
    {
        // The timerRunning check under lock keeps repeated calls from creating a second Timer; the
        // first poll comes 1000 ms after scheduling.
        synchronized(lock) {
            if (timerRunning == false) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            byte[] camera_bytes_data = frameQueue.poll();
                            if (camera_bytes_data != null) {
                                // Checked again because stopTimer can run between polls, and a
                                // cancelled Timer does not interrupt a run that has already begun.
                                if (isTimerRunning()) {
                                    Logger.debug(TAG, "DATA FROM QUEUE AVAILABLE");
                                    decodeFrame(camera_bytes_data, previewFormat);
                                }
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            Logger.debug(TAG, e.toString());
                        }
                    }
                }, 1000, 1000);

                timerRunning = true;
                Logger.debug(TAG, "Timer started");
            }
        }
    }

    private void processQrResult(String barcodeValue) {
        if(TextUtils.isEmpty(barcodeValue)) {
            return;
        }

        // Stopped before the login call so no further frames are decoded while this result is
        // being handled.
        stopTimer();

        // Username and password come from stored preferences, and the password falls back to
        // DefaultValues.DEFAULT_PASSWORD when it is not stored.
        String userName = BaseScreenFragment.getPreferences().getStringPrefDefault("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        String number = BaseScreenFragment.getPreferences().getStringPrefDefault("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", DefaultValues.DEFAULT_PASSWORD);
        ServiceResult<String> res = null;
        try {
            res = ContactService.getInstance().loginWebDesk(barcodeValue, userName, number, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An effectively final copy is needed so the anonymous Runnable can read the result.
        ServiceResult<String> finalRes = res;
        MainApplication.Companion.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                // By the time this posted code runs, the fragment may already be detached, and
                // then there is no activity to show a dialog in.
                if(getActivity() == null) return;
                // Both paths leave the screen: success goes back at once, and failure goes back
                // when the dialog's OK button is pressed.
                if(finalRes != null && finalRes.isOk()) goBack();
                else DialogUtils.showAlertDialog(getActivity(), R.string.web_desk_qr_scan_err_title, R.string.web_desk_qr_scan_err_text, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goBack();
                    }
                }, false);
            }
        });
    }

    private void releaseCamera()
    {
        try {
            // The preview callback is cleared first so no more frames are queued once release
            // begins.
            camera.setPreviewCallback(null);
            cameraPreview.getHolder().removeCallback(cameraPreview);
            previewContainer.removeAllViews();
            stopTimer();
            camera.release();
            camera = null;
            Logger.debug(TAG, "cameraReleased");
        } catch (final Exception e) {
        }
    }

    private void stopTimer()
    {
        synchronized(lock) {
            // Safe to call repeatedly: once timerRunning is false, later calls do nothing. cancel
            // stops future runs and purge removes the cancelled task from the timer's queue.
            if (timerRunning) {
                timer.cancel();
                timer.purge();
                timer = null;

                timerRunning = false;
                Logger.debug(TAG, "Timer stopped");
            }
        }
    }

    @Override
    public void onCameraError() {

    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.capture_camera_fragment, container, false);
        previewContainer = (FrameLayout) rootView.findViewById(R.id.camera_preview);
        final RelativeLayout mainView = (RelativeLayout) rootView.findViewById(R.id.main_view);
        scanningLayout = (RelativeLayout) rootView.findViewById(R.id.scanning_layout);
        gotoTextLayout = (RelativeLayout) rootView.findViewById(R.id.goto_text);

        previewFormat = ImageFormat.NV21;

        // A tap requests a single autofocus pass, and returning false leaves the touch event
        // unconsumed.
        previewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (camera != null) {
                    camera.autoFocus(null);
                }
                return false;
            }
        });

        // Posted so the layout has been measured before its height is read; the overlay is
        // inserted at index 1 of mainView's children.
        gotoTextLayout.post(new Runnable() {
            @Override
            public void run() {
                int gotoTextViewHeight = gotoTextLayout.getMeasuredHeight();
                mainView.addView(new ScanOverlayView(getContext(), rootView, gotoTextViewHeight), 1);
                mainView.invalidate();
            }
        });
        return rootView;
    }

    private class ScanOverlayView extends View {
        Canvas overlayCanvas;
        Bitmap overlayBitmap;
        Paint paint;
        PorterDuffXfermode clearXfermode;
        int viewHeight;
        int viewWidth;
        RectF scanRect;
        int bottomOffset;

        public ScanOverlayView(Context context, View rootView, int bottomOffset) {
            super(context);
            clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.bottomOffset = bottomOffset;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            requestLayout();
        }

        /**
         * Draws into its own bitmap so CLEAR mode erases only overlay pixels: fill with
         * translucent black, punch a transparent rounded hole, outline it, then copy the bitmap
         * onto the view.
         */
        @Override
        public void onDraw(Canvas canvas) {
            float rx = ScreenUtils.dpToPx(5);
            float ry = rx;

            overlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            paint.setColor(0x77000000);
            paint.setStyle(Paint.Style.FILL);
            overlayCanvas.drawPaint(paint);

            paint.setXfermode(clearXfermode);

            overlayCanvas.drawRoundRect(scanRect, rx, ry, paint);

            paint.setXfermode(null);
            paint.setColor(0x88FFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ScreenUtils.dpToPx(2));
            overlayCanvas.drawRoundRect(scanRect, rx, ry, paint);

            canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, paint);
        }

        @Override
        protected void onSizeChanged(int width, int height, int w, int h) {
            super.onSizeChanged(width, height, w, h);
            viewHeight = height;
            viewWidth = width;

            overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);

            // Square scan window, two thirds of the width, centered above the bottom text
            int scanRectSize = viewWidth * 2 / 3;
            // Example: width 1080, height 1920, bottomOffset 300 gives size 720, top (1620)/2 -
            // 360 = 450, left 540 - 360 = 180, so the rectangle is (180, 450, 900, 1170).
            int top = (viewHeight - bottomOffset) / 2 - scanRectSize / 2;
            int left = viewWidth / 2 - scanRectSize / 2;
            scanRect = new RectF(left, top, left + scanRectSize, top + scanRectSize);
        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        startCamera();
    }


    @Override
    public void onStop()
    {
        super.onStop();
        releaseCamera();
    }



    /**
     * Returns true only when the device reports FEATURE_CAMERA; startCamera stops and shows a
     * toast otherwise.
     */
    private boolean disableShareActivity(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the timer thread, and it needs an open camera because the NV21 frame size is read
     * from the current preview parameters.
     */
    private void decodeFrame(byte bytes[], int format) {
        if(camera == null) {
            return;
        }
        LuminanceSource createdLuminanceSource = null;
        if(format == ImageFormat.NV21) {
            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;
            // The whole NV21 frame is used with no crop, and its leading width*height bytes are
            // read as the luminance plane.
            createdLuminanceSource = new PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false);
        } else {
            Bitmap frameBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            int boundaryPixelsSize = 512;
            try {
                float calculatedWidth = ((float)frameBitmap.getWidth() / (float)frameBitmap.getHeight() );
                // The other branch decodes a compressed image and scales it to 512 pixels high,
                // keeping the aspect ratio; for example, 1280x720 gives 512*1.777 = 910 pixels
                // wide.
                int convertedWidth = (int) (boundaryPixelsSize * calculatedWidth);
                frameBitmap = Bitmap.createScaledBitmap(frameBitmap, convertedWidth, boundaryPixelsSize, false);
                if(frameBitmap == null) {
                    return;
                }
                int intArray[] = new int[frameBitmap.getWidth() * frameBitmap.getHeight()];
                frameBitmap.getPixels(intArray, 0, frameBitmap.getWidth(), 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
                createdLuminanceSource = new RGBLuminanceSource(frameBitmap.getWidth(), frameBitmap.getHeight(), intArray);
            }
            catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        if (createdLuminanceSource == null) {
            Logger.error(TAG, "Couldnt decode LuminanceSource");
            return;
        }
        HybridBinarizer binarizer = new HybridBinarizer(createdLuminanceSource);
        BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);

        try {
            MultiFormatReader reader = new MultiFormatReader();
            // MultiFormatReader tries every format it supports, not only QR, and throws
            // NotFoundException when the frame has no readable code; the next poll then tries a
            // new frame.
            Result result = reader.decode(binaryBitmap);
            String qrCodeResult = result.getText();
            // Both visibility changes are posted to the main thread around the blocking
            // processQrResult call, so the scanning layout shows while the login runs.
            showScanningLayout();
            processQrResult(qrCodeResult);
            hideScanningLayout();
            Logger.debug(TAG, "QR code decoded");
        } catch (NotFoundException e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }
    }
}
