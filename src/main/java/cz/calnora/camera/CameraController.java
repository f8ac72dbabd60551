package cz.calnora.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Drives an android.hardware.Camera for scanning: opens it with the requested settings, shows its
 * preview and hands every preview frame (NV21) to the detector on a thread of its own. While the
 * detector is busy, only the newest frame waits.
 */
public class CameraController {

    /**
     * Told once the preview runs with a flash mode set; some cameras take the mode only then.
     */
    public interface FlashCallback {
        void onFlash(boolean on);
    }

    /**
     * Told when an autofocus run has ended.
     */
    public interface FocusCallback {
        void onFocus(boolean success);
    }

    public static class Builder {
        private final CameraController controller;

        public Builder(Context context, b.a.a.a.j.d detector) {
            controller = new CameraController(detector);
        }

        /**
         * @param facing Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT
         */
        public Builder setFacing(int facing) {
            controller.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            controller.requestedWidth = width;
            controller.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            controller.requestedFps = fps;
            return this;
        }

        /**
         * @param mode a Camera.Parameters flash mode, or null to leave the camera's own
         */
        public Builder setFlashMode(String mode) {
            controller.flashMode = mode;
            return this;
        }

        /**
         * @param mode a Camera.Parameters focus mode; one the camera lacks is left out
         */
        public Builder setFocusMode(String mode) {
            controller.focusMode = mode;
            return this;
        }

        public Builder setZoom(float zoom) {
            controller.zoom = zoom;
            return this;
        }

        public CameraController build() {
            return controller;
        }
    }

    private final b.a.a.a.j.d detector;
    private int facing;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 15.0f;
    private String flashMode;
    private String focusMode;
    private float zoom = 1.0f;

    private Camera camera;
    private Activity activity;
    private int previewWidth;
    private int previewHeight;
    private int rotation;

    private final Object frameLock = new Object();
    private byte[] pendingFrame;
    private Thread frameThread;

    private CameraController(b.a.a.a.j.d detector) {
        this.detector = detector;
    }

    /**
     * Opens the camera and applies the settings and focus areas that it supports. The preview
     * itself starts when CameraSourcePreview has its surface.
     */
    public CameraController start(Activity activity, List<Camera.Area> focusAreas) throws IOException {
        if (camera != null) {
            return this;
        }
        this.activity = activity;

        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        if (id < 0) {
            throw new IOException("No camera with facing " + facing);
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            throw new IOException("Camera " + id + " cannot be opened", e);
        }

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        if (isSupported(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (focusAreas != null && parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(focusAreas);
        }
        if (isSupported(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        if (zoom > 1.0f && parameters.isZoomSupported()) {
            parameters.setZoom(closestZoom(parameters.getZoomRatios()));
        }
        camera.setParameters(parameters);
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;

        // The sensor's mounting angle less the display's rotation. Frames are turned
        // by the same angle before detection, so boxes come in upright preview coordinates.
        int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
        rotation = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(rotation);
        return this;
    }

    boolean isOpen() {
        return camera != null;
    }

    /**
     * Width of the frames turned upright.
     */
    int getFrameWidth() {
        return rotation % 180 == 0 ? previewWidth : previewHeight;
    }

    int getFrameHeight() {
        return rotation % 180 == 0 ? previewHeight : previewWidth;
    }

    void startPreview(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                synchronized (frameLock) {
                    pendingFrame = data;
                    frameLock.notifyAll();
                }
            }
        });
        camera.startPreview();
        startFrameThread();

        if (flashMode != null && activity instanceof FlashCallback) {
            ((FlashCallback) activity).onFlash(true);
        }
        if (activity instanceof FocusCallback) {
            enableAutoFocus((FocusCallback) activity);
        }
    }

    private void startFrameThread() {
        final int width = previewWidth;
        final int height = previewHeight;
        final int frameRotation = rotation;
        frameThread = new Thread("CameraFrames") {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        byte[] frame;
                        synchronized (frameLock) {
                            while (pendingFrame == null) {
                                frameLock.wait();
                            }
                            frame = pendingFrame;
                            pendingFrame = null;
                        }
                        detector.receiveFrame(frame, width, height, frameRotation);
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        };
        frameThread.start();
    }

    /**
     * Sets the flash mode now if the camera is open, and for the next start.
     */
    public void setFlashMode(String mode) {
        flashMode = mode;
        applyFlashMode();
    }

    /**
     * Applies the flash mode to the running camera.
     */
    public void enableFlash(FlashCallback callback) {
        applyFlashMode();
    }

    /**
     * Runs one autofocus in the auto and macro modes, which focus only on request; the callback
     * hears when it ends.
     */
    public void enableAutoFocus(final FocusCallback callback) {
        if (camera == null) {
            return;
        }
        String mode = camera.getParameters().getFocusMode();
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    callback.onFocus(success);
                }
            });
        }
    }

    /**
     * Stops the preview and frees the camera; start opens it again.
     */
    public void stop() {
        if (frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        synchronized (frameLock) {
            pendingFrame = null;
        }
    }

    public void release() {
        stop();
        activity = null;
    }

    private void applyFlashMode() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (isSupported(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    private static boolean isSupported(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)
                        < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight)) {
                    best = size;
                }
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        int fps = (int) (requestedFps * 1000.0f);
        int[] best = null;
        if (ranges != null) {
            for (int[] range : ranges) {
                if (best == null || Math.abs(range[0] - fps) + Math.abs(range[1] - fps)
                        < Math.abs(best[0] - fps) + Math.abs(best[1] - fps)) {
                    best = range;
                }
            }
        }
        return best;
    }

    private int closestZoom(List<Integer> ratios) {
        int wanted = (int) (zoom * 100.0f);
        int best = 0;
        for (int i = 0; i < ratios.size(); i++) {
            if (Math.abs(ratios.get(i) - wanted) < Math.abs(ratios.get(best) - wanted)) {
                best = i;
            }
        }
        return best;
    }
}
