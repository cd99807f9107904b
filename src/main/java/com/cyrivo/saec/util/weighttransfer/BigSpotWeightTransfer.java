/*
 * Line variant of the spot view: it sets 70 px lines of stroke 5 with 18 px text, and on each draw
 * places a red bar with a value label for each of the four bounds whose magnitude exceeds 0.25. A
 * negative x bound is drawn above the center, a positive x below, a positive y to the right and a
 * negative y to the left.
 */
package com.cyrivo.saec.util.weighttransfer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

/**
 * This class represent a line display for move.
 */
public class BigSpotWeightTransfer extends SpotWeightTransfer {

    public BigSpotWeightTransfer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setDefault()
    {
        // These must be set here rather than in the constructor, because the superclass
        // constructor builds the paints right after calling setDefault.
        form = Form.LINE;
        line_size = 70;
        line_stroke = 5;
        text_size = 18;
    }

    @Override
    protected void drawCustom(Canvas canvas)
    {
        // The offset works out to 0.28 × width × |value|: a width of 300 and min_x of -0.5 put the
        // bar about 42 px above center, the int cast truncating. The 0.25 guard also keeps
        // getDivide away from a zero value.
        if (min_x < -0.25)
        {
            int alpha = (int)(getWidth() / getDivide(min_x * 0.84));
            pointMaxX = new Point(center.x - line_size/2, center.y - alpha);
            canvas.drawLine(pointMaxX.x, pointMaxX.y, pointMaxX.x + line_size, pointMaxX.y, linePaintRed);
            // Horizontal bars draw from their left end; this label sits 40 px above the upper bar
            // and the lower bar's label 50 px below it.
            canvas.drawText(df.format(min_x), pointMaxX.x, pointMaxX.y - 40, textPaintRed);
        }
        if (max_x > 0.25)
        {
            int alpha = (int)(getWidth() / getDivide(max_x * 0.84));
            pointMinX = new Point(center.x - line_size/2, center.y + alpha);
            canvas.drawLine(pointMinX.x, pointMinX.y, pointMinX.x + line_size, pointMinX.y, linePaintRed);
            canvas.drawText(df.format(max_x), pointMinX.x, pointMinX.y + 50, textPaintRed);
        }
        if (max_y > 0.25)
        {
            int alpha = (int)(getWidth() / getDivide(max_y * 0.84));
            pointMaxY = new Point(center.x + alpha, center.y - line_size/2);
            canvas.drawLine(pointMaxY.x, pointMaxY.y, pointMaxY.x, pointMaxY.y + line_size, linePaintRed);
            canvas.drawText(df.format(max_y), pointMaxY.x + 10, center.y, textPaintRed);
        }
        if (min_y < -0.25)
        {
            int alpha = (int)(getWidth() / getDivide(min_y * 0.84));
            pointMinY = new Point(center.x - alpha, center.y - line_size/2);
            canvas.drawLine(pointMinY.x, pointMinY.y, pointMinY.x, pointMinY.y + line_size, linePaintRed);
            // The left label starts 120 px left of its bar and the right one 10 px right of its
            // bar, both on the center line.
            canvas.drawText(df.format(min_y), pointMinY.x - 120, center.y, textPaintRed);
        }
    }
}
