/*
 * Wraps a Rect in the b.a.a.a.j.h.a_2 type that BoxGraphic draws; a() returns the held Rect
 * itself.
 */
package cz.valrono.smsticketgate;

import android.graphics.Rect;

public class RectProvider implements b.a.a.a.j.h.a_2
{
    private Rect rect;
    
    
    RectProvider(Rect rect)
    {
        this.rect = rect;
    }
    
    
    @Override
    public Rect a()
    {
        return rect;
    }
}
