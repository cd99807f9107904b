/*
 * Draws the two weight-transfer views in Robolectric's legacy graphics mode, where the shadow
 * canvas records each line, circle and text instead of drawing pixels; this mode is also what lets
 * the shadow be cast to ShadowLegacyCanvas. draw sets the same four limits on either view, lays it
 * out at 300 by 300 px and returns that record. Each test then checks the count and position of
 * what was drawn.
 */
package com.cyrivo.saec.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.util.AttributeSet;

import com.cyrivo.saec.util.weighttransfer.BigSpotWeightTransfer;
import com.cyrivo.saec.util.weighttransfer.SmallSpotWeightTransfer;
import com.cyrivo.saec.util.weighttransfer.SpotWeightTransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WeightTransferTest {

    /**
     * A fixed 300 px square puts the centre at 150,150, so positions can be checked in pixels.
     */
    private final AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.layout_width, "300px")
            .addAttribute(android.R.attr.layout_height, "300px").build();

    /** Limits -0.5 on x and 0.75 on y are drawn; 0.2 and -0.1 are within ±0.25 and are not. */
    private ShadowLegacyCanvas draw(SpotWeightTransfer view) {
        view.setMinX(-0.5);
        view.setMaxX(0.2);
        view.setMaxY(0.75);
        view.setMinY(-0.1);
        // Laid out before drawing so the view has its 300 px size.
        view.layout(0, 0, 300, 300);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    @Test
    public void bigSpotDrawsALinePerLimitBeyondAQuarter() {
        ShadowLegacyCanvas canvas = draw(new BigSpotWeightTransfer(RuntimeEnvironment.getApplication(), attrs));
        // Only the two limits beyond 0.25 get a line.
        assertEquals(2, canvas.getLinePaintHistoryCount());
        // min_x above the centre at 300 * 0.5 * 0.84 / 3 = 42 px, 70 px wide
        ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(0);
        // The 70 px line is centred: 150 - 35 = 115 to 150 + 35 = 185, at y 150 - 42 = 108.
        assertEquals(115f, line.startX, 0.5f);
        assertEquals(108f, line.startY, 0.5f);
        assertEquals(185f, line.stopX, 0.5f);
        // max_y right of the centre at 63 px, upright
        line = canvas.getDrawnLine(1);
        // 150 + 63 = 213.
        assertEquals(213f, line.startX, 0.5f);
        assertEquals(line.startX, line.stopX, 0f);
        // Labels show the limit with two decimals.
        assertEquals("-0.50", canvas.getDrawnTextEvent(0).text);
    }

    @Test
    public void smallSpotDrawsADotPerLimitBeyondAQuarter() {
        ShadowLegacyCanvas canvas = draw(new SmallSpotWeightTransfer(RuntimeEnvironment.getApplication(), attrs));
        assertEquals(2, canvas.getCirclePaintHistoryCount());
        // The min_x dot uses the same 42 px offset above the centre, and the max_y dot the same 63
        // px to its right.
        assertEquals(150f, canvas.getDrawnCircle(0).centerX, 0.5f);
        assertEquals(108f, canvas.getDrawnCircle(0).centerY, 0.5f);
        assertEquals(213f, canvas.getDrawnCircle(1).centerX, 0.5f);
        assertEquals("0.75", canvas.getDrawnTextEvent(1).text);
    }
}
