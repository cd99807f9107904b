/*
 * Dot variant of the spot view: circle form with 15 px text, and on each draw a red dot of radius
 * 2 for each bound beyond ±0.25, placed at the same offsets as the line variant, with the value
 * written starting at the dot.
 */
package com.cyrivo.saec.util.weighttransfer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

/**
 * This class represent a circle display for move.
 */
public class SmallSpotWeightTransfer extends SpotWeightTransfer {

    public SmallSpotWeightTransfer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setDefault()
    {
        // Runs inside the superclass constructor ahead of paint creation, so text_size 15 is what
        // the text paint receives.
        form = Form.CIRCLE;
        line_size = 70;
        line_stroke = 5;
        text_size = 15;
    }

    @Override
    protected void drawCustom(Canvas canvas)
    {
        if (min_x < -0.25)
        {
            // The offset is 0.28 × width × |value|; a width of 300 and min_x of -0.5 place the dot
            // about 42 px above center after the int cast truncates.
            int alpha = (int)(getWidth() / getDivide(min_x * 0.84));
            pointMaxX = new Point(center.x, center.y - alpha);
            canvas.drawCircle(pointMaxX.x, pointMaxX.y, 2, linePaintRed);
            // drawText takes the baseline's left end, so the label starts on the dot with its
            // baseline through it.
            canvas.drawText(df.format(min_x), pointMaxX.x, pointMaxX.y, textPaintRed);
        }
        if (max_x > 0.25)
        {
            int alpha = (int)(getWidth() / getDivide(max_x * 0.84));
            pointMinX = new Point(center.x, center.y + alpha);
            canvas.drawCircle(pointMinX.x, pointMinX.y, 2, linePaintRed);
            canvas.drawText(df.format(max_x), pointMinX.x, pointMinX.y, textPaintRed);
        }
        if (max_y > 0.25)
        {
            int alpha = (int)(getWidth() / getDivide(max_y * 0.84));
            pointMaxY = new Point(center.x + alpha, center.y);
            canvas.drawCircle(pointMaxY.x, pointMaxY.y, 2, linePaintRed);
            // The y labels use center.y, which is the dot's own y for the horizontal offsets.
            canvas.drawText(df.format(max_y), pointMaxY.x, center.y, textPaintRed);
        }
        if (min_y < -0.25)
        {
            int alpha = (int)(getWidth() / getDivide(min_y * 0.84));
            pointMinY = new Point(center.x - alpha, center.y);
            canvas.drawCircle(pointMinY.x, pointMinY.y, 2, linePaintRed);
            canvas.drawText(df.format(min_y), pointMinY.x, center.y, textPaintRed);
        }
    }
}
