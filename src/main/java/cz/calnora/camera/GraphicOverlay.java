package cz.calnora.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View over the camera preview that draws graphics given in camera frame coordinates. Graphics
 * may be added and cleared from any thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private final List<T> graphics = new ArrayList<T>();
    private int frameWidth;
    private int frameHeight;
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;

    /**
     * One item drawn on the overlay.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Frame x coordinate to view x coordinate.
         */
        public float translateX(float x) {
            return x * overlay.widthScale;
        }

        /**
         * Frame y coordinate to view y coordinate.
         */
        public float translateY(float y) {
            return y * overlay.heightScale;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (graphics) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Size of the frames, upright as the preview shows them.
     */
    void setFrameSize(int width, int height) {
        synchronized (graphics) {
            frameWidth = width;
            frameHeight = height;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (graphics) {
            if (frameWidth > 0 && frameHeight > 0) {
                widthScale = (float) getWidth() / frameWidth;
                heightScale = (float) getHeight() / frameHeight;
            }
            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
