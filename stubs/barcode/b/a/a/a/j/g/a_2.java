/*
 * Stand-in for the outside barcode library: one detected barcode. c is its text, b() its bounding
 * box in the upright frame. Two barcodes with the same text are the same code.
 */
package b.a.a.a.j.g;

import android.graphics.Rect;

public class a_2 {

    public final String c;
    private final Rect box;

    public a_2(String text, Rect box) {
        this.c = text;
        this.box = box;
    }

    public Rect b() {
        return box;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof a_2 && c.equals(((a_2) other).c);
    }

    @Override
    public int hashCode() {
        return c.hashCode();
    }
}
