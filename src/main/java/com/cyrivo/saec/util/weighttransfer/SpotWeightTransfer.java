/*
 * ImageView base that overlays red markers for the extremes of a two-axis reading. The setters
 * store the four bounds without calling invalidate, so new values appear on the next redraw.
 * onDraw recomputes the center from the current size and hands off to drawCustom, which subclasses
 * override along with setDefault; they use getDivide to turn a value into a pixel offset from that
 * center. The constructor calls setDefault before building the paints, so sizes chosen there reach
 * the paints.
 */
package com.cyrivo.saec.util.weighttransfer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.text.DecimalFormat;

/**
 * This class represent the move transfer.
 */
public class SpotWeightTransfer extends ImageView {

    // =========================================
    // Constants
    // =========================================
    public enum Form {
        CIRCLE, LINE
    }

    // =========================================
    // Fields
    // =========================================
    protected Paint linePaintRed;
    protected Paint textPaintRed;
    protected Point center;
    protected Point pointMinX;
    protected Point pointMaxX;
    protected Point pointMinY;
    protected Point pointMaxY;
    protected int line_size;
    protected Form form;
	protected int line_stroke;
    protected int text_size;
    /**
     * Bounds start at 0, which draws no markers in either subclass, since each needs a magnitude
     * above 0.25.
     */
    protected double min_x, max_x;
    protected double min_y, max_y;
    /**
     * Always two decimals: -0.5 formats as -0.50 where the locale uses a dot.
     */
    DecimalFormat df = new DecimalFormat("0.00");

    public void setMaxX(double max_x){ this.max_x = max_x;};
    public void setMinX(double min_x){ this.min_x = min_x;};
    public void setMaxY(double max_y){ this.max_y = max_y;};
    public void setMinY(double min_y){ this.min_y = min_y;};

    // =========================================
    // Constructors
    // =========================================
    public SpotWeightTransfer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Order matters: initialize reads line_stroke and text_size, so running it before
        // setDefault would build paints with size 0. Because setDefault runs inside this
        // constructor, an override must not rely on fields declared in its own subclass.
        setDefault();
        initialize();
    }

    // =========================================
    // Methods
    // =========================================
    protected void setDefault()
    {

    }

    private void initialize() {
        linePaintRed = setNewPaintLine();
        textPaintRed = setNewPaintText();

        // Overrides the black set in setNewPaintText, so both paints end up red.
        linePaintRed.setColor(Color.RED);
        textPaintRed.setColor(Color.RED);
    }

    protected Paint setNewPaintText()
    {
        Paint t = new Paint();
        t.setStyle(Paint.Style.FILL);
        t.setColor(Color.BLACK);
        t.setTextSize(text_size);
        return t;
    }

    protected Paint setNewPaintLine()
    {
        Paint p = new Paint();
        p.setDither(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(line_stroke);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Taken on every draw so the center follows size changes.
        center = new Point(getWidth() / 2, getHeight() / 2);
        drawCustom(canvas);
    }

    protected void drawCustom(Canvas canvas)
    {

    }

    protected double getDivide(double val) {
        // For a nonzero width this reduces to 3 / |val|; val 0.42 gives about 7.14, so a width of
        // 300 divided by it is about 42. A val of 0 makes the result infinite, or NaN when the
        // width is also 0.
        return getWidth() / ((getWidth() * Math.abs(val)) / 3);
    }
}
