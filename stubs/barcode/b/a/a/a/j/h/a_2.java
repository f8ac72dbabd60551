/*
 * Stand-in for the outside barcode library: what gives a graphic its box.
 */
package b.a.a.a.j.h;

import android.graphics.Rect;

public interface a_2 {
    Rect a();
}
