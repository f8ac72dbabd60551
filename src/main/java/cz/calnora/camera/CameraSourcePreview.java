/*
 * Hosts a full-size SurfaceView and starts the controller's preview on it only once a controller
 * has been passed to start, the surface exists, and the controller already has an open camera.
 * start and surfaceCreated can arrive in either order, so both call startIfReady, and the later of
 * the two starts the preview. Once the preview runs, the overlay is told the upright frame size
 * and its old graphics are dropped.
 */
package cz.calnora.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView. The preview starts once both the controller and the
 * surface are there; the overlay given with the controller lies over it.
 */
public class CameraSourcePreview extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    private CameraController controller;
    private GraphicOverlay overlay;
    /**
     * Set and cleared only by the surface callbacks, so startIfReady never hands over a holder
     * whose surface is gone.
     */
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The controller must already be opened with CameraController.start; otherwise isOpen is false
     * and the preview waits for the next surfaceCreated.
     */
    public void start(CameraController controller, GraphicOverlay overlay) throws IOException {
        this.controller = controller;
        this.overlay = overlay;
        setVisibility(VISIBLE);
        startIfReady();
    }

    /**
     * Frees the camera but keeps the controller reference, unlike release.
     */
    public void stop() {
        if (controller != null) {
            controller.stop();
        }
    }

    public void release() {
        if (controller != null) {
            controller.release();
            controller = null;
        }
    }

    private void startIfReady() throws IOException {
        if (controller != null && surfaceAvailable && controller.isOpen()) {
            controller.startPreview(surfaceView.getHolder());
            if (overlay != null) {
                // The frame size swaps width and height for a 90 or 270 degree rotation, e.g. a
                // 1024x768 preview at 90 gives 768x1024.
                overlay.setFrameSize(controller.getFrameWidth(), controller.getFrameHeight());
                overlay.clear();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException e) {
            // surfaceCreated cannot throw a checked exception, so a failing setPreviewDisplay is
            // only logged.
            android.util.Log.e("CameraSourcePreview", "Preview cannot start", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes; the running preview is not stopped here.
        surfaceAvailable = false;
    }
}
