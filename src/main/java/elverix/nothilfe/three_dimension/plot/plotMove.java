/*
 * Renders a line chart of paired x and y samples. The constructor stores the arrays and computes
 * each axis's minimum, maximum and crossing position. onDraw maps values into the band from 10% to
 * 90% of the view size and flips y, because canvas y grows downward. It then draws a red polyline,
 * black axes and, when enabled, five tick labels per axis plus the maxima.
 */
package elverix.nothilfe.three_dimension.plot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class plotMove extends View {

    private int vectorLength;
    private float[] xvalues;
    private float[] yvalues;
    private Paint paint;
    private float maxx;
    private float maxy;
    private float minx;
    private float miny;
    /**
     * Any nonzero value turns on the tick labels and the axis caption.
     */
    private int axes = 1;
    /**
     * locxAxis is the y value where the horizontal axis is drawn, and locyAxis is the x value
     * where the vertical axis is drawn.
     */
    private float locxAxis;
    private float locyAxis;

    public plotMove(Context context, float[] xArray,
                      float[] yArray, int axesOn) {
        super(context);
        xvalues = xArray;
        yvalues = yArray;
        axes = axesOn;
        // The count comes from xArray alone, and yArray is indexed with the same count, so yArray
        // must be at least as long.
        vectorLength = xArray.length;
        paint = new Paint();
        getAxes(xArray,yArray);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        float viewHeight = getHeight();
        float viewWidth = getWidth();
        int xvector[] = toPixel(viewWidth, minx, maxx, xvalues);
        int yvector[] = toPixel(viewHeight, miny, maxy, yvalues);
        int xpaxis = toPixelInt(viewHeight, miny, maxy, locxAxis);
        int ypaxis = toPixelInt(viewWidth, minx, maxx, locyAxis);
        paint.setStrokeWidth(2);

        canvas.drawARGB(255, 255, 255, 255);
        // n points give n-1 segments, so a single point draws no line.
        for (int v = 0; v < vectorLength - 1; v++) {
            paint.setColor(Color.RED);
            canvas.drawLine(xvector[v], viewHeight - yvector[v], xvector[v + 1], viewHeight - yvector[v + 1], paint);
        }
        paint.setColor(Color.BLACK);
        canvas.drawLine(0, viewHeight - xpaxis, viewWidth, viewHeight - xpaxis, paint);
        canvas.drawLine(ypaxis, 0, ypaxis, viewHeight, paint);
        if (axes != 0) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(20);
            for (int i = 1; i <= 5; i++) {
                // Tick i sits at (i-1)/5 of the range, rounded to one decimal. With minx 0 and
                // maxx 7, i=2 gives 1.4. The loop stops at 80%, and the maximum is labelled
                // separately below.
                float x = (float) (Math.round((minx + (i - 1) * (maxx - minx) / 5) * 10)) / 10;
                canvas.drawText("" + x, toPixelInt(viewWidth, minx, maxx, x), viewHeight - xpaxis + 20, paint);
                float y = (float) (Math.round((miny + (i - 1) * (maxy - miny) / 5) * 10)) / 10;
                canvas.drawText("" + y, ypaxis + 20, viewHeight - toPixelInt(viewHeight, miny, maxy, y), paint);
            }
            canvas.drawText("" + maxx, toPixelInt(viewWidth, minx, maxx, maxx), viewHeight - xpaxis + 20, paint);
            canvas.drawText("" + maxy, ypaxis + 20, viewHeight - toPixelInt(viewHeight, miny, maxy, maxy), paint);
            canvas.drawText("y-axis", ypaxis - 40, (viewHeight / 2), paint);
        }
    }


    private int[] toPixel(float max_pixel, float min_value, float max_value, float[] values) {
        double[] values_double = new double[values.length];
        int[] pixel_int = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Example: width 500, range 0 to 10, value 5 gives 5/10*0.8*500 = 200, plus a 50-pixel
            // margin, which is 250. If all values are equal, 0/0 yields NaN, which the int cast
            // turns into 0.
            values_double[i] = (values[i] - min_value) / (max_value - min_value) * 0.8 * max_pixel;
            values_double[i] = values_double[i] + 0.1 * max_pixel;
            pixel_int[i] = (int) values_double[i];
        }
        return pixel_int;
    }

    private void getAxes(float[] xvalues, float[] yvalues) {
        minx = getMin(xvalues);
        miny = getMin(yvalues);
        maxx = getMax(xvalues);
        maxy = getMax(yvalues);
        // With every x nonnegative the vertical axis sits at minx. If the range crosses zero it
        // sits at 0, and if every x is negative it sits at maxx. For x in [-3, 5] it sits at 0.
        if (minx >= 0) {
            locyAxis = minx;
        } else if (minx < 0 && maxx >= 0) {
            locyAxis = 0;
        } else {
            locyAxis = maxx;
        }
        if (miny >= 0) {
            locxAxis = miny;
        } else if (miny < 0 && maxy >= 0) {
            locxAxis = 0;
        } else {
            locxAxis = maxy;
        }

    }


    /**
     * Seeded with v[0], so an empty array throws ArrayIndexOutOfBoundsException. getMin behaves
     * the same way.
     */
    private float getMax(float[] v) {
        float max = v[0];
        for (int i = 0; i < v.length; i++) {
            if (v[i] > max) {
                max = v[i];
            }

        }
        return max;
    }

    private float getMin(float[] v) {
        float min = v[0];
        for (int i = 0; i < v.length; i++) {
            if (v[i] < min) {
                min = v[i];
            }

        }
        return min;
    }

    /**
     * Single-value form of toPixel, with the same 80% span and 10% offset.
     */
    private int toPixelInt(float max_pixel, float min_value, float max_value, float values) {
        double values_double = (values - min_value) / (max_value - min_value) * 0.8 * max_pixel;
        values_double = values_double + 0.1 * max_pixel;
        return (int) values_double;
    }
}
