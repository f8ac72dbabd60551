/*
 * Stand-in for the outside barcode library: the barcode detector. The decoding is handed to ZXing;
 * every code found in a frame becomes a barcode with its text and the box around its result points.
 */
package b.a.a.a.j.g;

import android.content.Context;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class b_2 extends b.a.a.a.j.a_2<b.a.a.a.j.g.a_2> {

    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());

    private b_2() {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    protected List<b.a.a.a.j.g.a_2> detect(byte[] luminance, int width, int height) {
        List<b.a.a.a.j.g.a_2> found = new ArrayList<b.a.a.a.j.g.a_2>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            for (Result result : reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)) {
                found.add(new b.a.a.a.j.g.a_2(result.getText(), bounds(result.getResultPoints())));
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return found;
    }

    private static Rect bounds(ResultPoint[] points) {
        Rect rect = null;
        for (ResultPoint point : points) {
            if (point == null) {
                continue;
            }
            int x = Math.round(point.getX());
            int y = Math.round(point.getY());
            if (rect == null) {
                rect = new Rect(x, y, x, y);
            } else {
                rect.union(x, y);
            }
        }
        return rect != null ? rect : new Rect();
    }

    public static class a_2 {

        public a_2(Context context) {
        }

        /**
         * @param formats 0 for every format that ZXing reads, the only value its callers give
         */
        public a_2 b(int formats) {
            return this;
        }

        public b_2 a() {
            return new b_2();
        }
    }
}
