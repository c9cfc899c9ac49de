/*
 * Accumulates a stroked path from scaled points and draws it with y flipped so the origin is at
 * the bottom left. Callers set units with SetScale, begin with startDraw, append segments with
 * drawLine and call draw to repaint. reset clears the path.
 */
package elverix.nothilfe.three_dimension.plot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class plotSensorData extends View {

    /**
     * ARGB stroke color, applied once in the constructor.
     */
    private int paintColor = 0xFF660000;

    private Path drawPath;

    private Paint drawPaint;

    private int width = 200;

    private int height = 100;

    private float scaleX = 1.0f;

    private float scaleY = 1.0f;

    private float currentBrushSize;

    private float lastBrushSize;

    public plotSensorData(Context context) {
        super(context);
        currentBrushSize = 2;
        lastBrushSize = currentBrushSize;

        drawPath = new Path();
        drawPaint = new Paint();

        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(currentBrushSize);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        GetDisplay(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Translating by the height and then scaling y by -1 maps each point y to height - y, so
        // larger values draw higher.
        canvas.translate(0, canvas.getHeight());
        canvas.scale(1, -1);

        canvas.drawPath(drawPath, drawPaint);
    }

    public void reset() {
        drawPath.reset();
    }

    /**
     * Width and height come from the display metrics in pixels, which is the whole screen rather
     * than this view's size.
     */
    private void GetDisplay(Context context) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(displaymetrics);

        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
    }

    /**
     * Pixels per unit: a 1080-pixel width with scale_X 20 gives 54. Both factors stay 1 until this
     * is called.
     */
    public void SetScale(float scale_X, float scale_Y) {
        scaleX = width / scale_X;
        scaleY = height / scale_Y;
    }

    public void startDraw(float x, float y) {

        // startDraw and drawLine must use the same scale so that segments join the starting point.
        x = x * scaleX;
        y = y * scaleY;
        drawPath.moveTo(x, y);
    }

    public void drawLine(float x, float y, int color) {
        x = x * scaleX;
        y = y * scaleY;
        // Appends a segment from the previous path point. Nothing appears until draw is called.
        drawPath.lineTo(x, y);
    }

    public void draw() {
        this.invalidate();
    }

}
