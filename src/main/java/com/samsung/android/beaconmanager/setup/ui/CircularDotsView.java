/*
 * Draws four small dots at the top, right, bottom and left edges of the view and can paint one of
 * them in a second colour. highlightIndex chooses that dot and highlightColorIndex chooses its
 * colour from colors, and onDraw reads both on each redraw. The constructor posts a TaskRunnable
 * built with this view to run 200 ms later.
 */
package com.samsung.android.beaconmanager.setup.ui;

import common.TaskRunnable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircularDotsView extends View {
    public final Paint paint;
    public final int[] colors = new int[] {-16776961, -16711936};
    public int highlightIndex = 0;
    public int highlightColorIndex = 0;

    public CircularDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        postDelayed(
                new TaskRunnable(
                        6, this),
                200L);
    }

    public final void drawDot(Canvas canvas, float x, float y, Paint paint, int index) {
        // With highlightColorIndex 0, the highlighted dot gets colors[0] like the others.
        if (index == highlightIndex) {
            paint.setColor(colors[highlightColorIndex]);
        } else {
            paint.setColor(colors[0]);
        }

        canvas.drawCircle(x, y, 7.0f, paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int w2 = width / 2;
        int h2 = height / 2;
        // The 7-pixel inset equals the dot radius, so each dot touches its edge; for a 100x60 view
        // the centres are (50,7), (93,30), (50,53) and (7,30).
        drawDot(canvas, (float) w2, 7.0f, this.paint, 0);
        drawDot(canvas, (float) (width - 7), (float) h2, this.paint, 1);
        drawDot(canvas, (float) w2, (float) (height - 7), this.paint, 2);
        drawDot(canvas, 7.0f, (float) h2, this.paint, 3);
    }
}
