/*
 * Stand-in for the outside barcode library: the detector that the camera hands its frames to.
 * It turns each NV21 frame's luminance upright and passes it to the detectors it was built with.
 */
package b.a.a.a.j;

import java.util.ArrayList;
import java.util.List;

public class d {

    private final List<b.a.a.a.j.a_2<?>> detectors;

    private d(List<b.a.a.a.j.a_2<?>> detectors) {
        this.detectors = detectors;
    }

    /**
     * @param nv21     a camera preview frame
     * @param rotation clockwise degrees (0, 90, 180, 270) that turn the frame upright
     */
    public void receiveFrame(byte[] nv21, int width, int height, int rotation) {
        boolean turned = rotation == 90 || rotation == 270;
        byte[] upright = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int to;
                if (rotation == 90) {
                    to = x * height + (height - 1 - y);
                } else if (rotation == 180) {
                    to = (height - 1 - y) * width + (width - 1 - x);
                } else if (rotation == 270) {
                    to = (width - 1 - x) * height + y;
                } else {
                    to = y * width + x;
                }
                upright[to] = nv21[y * width + x];
            }
        }
        for (b.a.a.a.j.a_2<?> detector : detectors) {
            detector.receiveFrame(upright, turned ? height : width, turned ? width : height);
        }
    }

    public static class a_2 {
        private final List<b.a.a.a.j.a_2<?>> detectors = new ArrayList<b.a.a.a.j.a_2<?>>();

        public a_2 a(b.a.a.a.j.a_2<?> detector) {
            detectors.add(detector);
            return this;
        }

        public d b() {
            return new d(detectors);
        }
    }
}
