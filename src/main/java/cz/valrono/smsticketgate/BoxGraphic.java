/*
 * Draws one rectangle outline on a camera GraphicOverlay. The rectangle comes from the a() method
 * of the object it is given, and its corners are mapped through translateX and translateY before
 * drawing.
 */
package cz.valrono.smsticketgate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import cz.calnora.camera.GraphicOverlay;

public class BoxGraphic extends GraphicOverlay.Graphic
{
    private final b.a.a.a.j.h.a_2 box;
    private final int color;
    private static Paint paint;
    
    
    BoxGraphic(GraphicOverlay overlay, b.a.a.a.j.h.a_2 box, int color)
    {
        super(overlay);
        this.box = box;
        this.color = color;
        
        // The Paint is static. Only the first instance sets it up; each box sets its own color
        // when it is drawn.
        if (BoxGraphic.paint == null)
        {
            BoxGraphic.paint = new Paint();
            BoxGraphic.paint.setStyle(Paint.Style.STROKE);
            BoxGraphic.paint.setColor(color);
        }
        
        if (overlay != null)
            this.postInvalidate();
    }
    
    
    @Override
    public void draw(Canvas canvas)
    {
        // A null box draws nothing.
        if (box == null)
            return;
        
        RectF rect = new RectF(box.a());
        
        rect.left = this.translateX(rect.left);
        rect.top = this.translateY(rect.top);
        rect.right = this.translateX(rect.right);
        rect.bottom = this.translateY(rect.bottom);
        
        // Set on each draw because every instance shares the one static Paint, which otherwise
        // keeps the color of whichever box drew last.
        paint.setColor(color);
        canvas.drawRect(rect, paint);
    }
}
