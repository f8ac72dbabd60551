/*
 * Stand-in for the outside barcode library, which no registry serves: the base of its detectors,
 * under the hidden name its callers use. A frame's luminance goes to detect; what it finds goes
 * to the processor set with e.
 */
package b.a.a.a.j;

import java.util.List;

public abstract class a_2<T> {

    private volatile e<T> processor;

    public void e(e<T> processor) {
        this.processor = processor;
    }

    protected abstract List<T> detect(byte[] luminance, int width, int height);

    void receiveFrame(byte[] luminance, int width, int height) {
        List<T> items = detect(luminance, width, height);
        e<T> target = processor;
        if (target != null) {
            target.receiveDetections(items);
        }
    }
}
